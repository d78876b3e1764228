/*
 * Gives new row ids for the one table named at construction, each by DB.genLongId.
 */
package kd.fi.cal.common.helper;

import kd.bos.db.DB;

/**
 * @Description: 表行id生成器
 * */
public class IDGenerator {

    private final String tableName;

    public IDGenerator(String tableName) {
        this.tableName = tableName;
    }

    public long getId() {
        return DB.genLongId(tableName);
    }
}
