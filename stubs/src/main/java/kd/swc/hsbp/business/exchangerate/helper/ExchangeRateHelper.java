// Stand-in for the payroll base library's exchange rate lookup: reads a rate row of the store.
package kd.swc.hsbp.business.exchangerate.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ExchangeRateHelper {

    /** The rate of the table from one currency to another valid on the date, or null. */
    public static ExchangeRateInfo getExchangeRateInfo(Long oriCurId, Long targetCurId, Long exrateTableId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and("orgcur", "=", oriCurId);
        filter.and("cur", "=", targetCurId);
        filter.and("effectdate", "<=", date);
        filter.and(new QFilter("expirydate", ">=", date).or(QFilter.isNull("expirydate")));
        DynamicObject[] rates = new SWCDataServiceHelper("bd_exrate_tree").query("excval", filter.toArray(),
                "effectdate desc");
        if (rates.length == 0) {
            return null;
        }
        ExchangeRateInfo info = new ExchangeRateInfo();
        info.setExchangeRate(rates[0].getBigDecimal("excval"));
        return info;
    }
}
