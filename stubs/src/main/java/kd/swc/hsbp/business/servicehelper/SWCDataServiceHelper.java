// Stand-in for the payroll base library's data service: a thin wrapper over the in-memory store
// (kd.bos.orm.Store) for one entity. The select-field string is accepted and not used.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject queryOne(Object id) {
        return queryOne("", id);
    }

    public DynamicObject queryOne(String selectFields, Object id) {
        return queryOne(selectFields, new QFilter("id", "=", id).toArray());
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object id) {
        return queryOne(selectFields, id);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entityName, filters, orderBy));
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(Store.query(entityName, filters, orderBy));
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public int count(QFilter[] filters) {
        return Store.query(entityName, filters, null).size();
    }

    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject row = new DynamicObject();
        row.set("id", 0L);
        return row;
    }

    /** Saves the row, giving it a new id where it has none, and returns it. */
    public DynamicObject saveOne(DynamicObject row) {
        return Store.save(entityName, row);
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
