// Stand-in for the platform's data set row.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public Long getLong(String field) {
        return row.getLong(field);
    }
}
