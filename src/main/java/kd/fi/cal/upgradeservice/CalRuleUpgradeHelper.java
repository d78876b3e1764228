/*
 * Loads bill rules and bill group settings of the cal database by number, so that upgrade code can
 * read their stored filter strings and write edited strings back by fid. Rows come back as
 * DynamicObjects keyed by number, holding fid and the text columns asked for. The filter search
 * methods work on an already parsed FilterCondition or value list and touch no database. The class
 * keeps no instance state, and every statement goes through the one static route.
 */
package kd.fi.cal.upgradeservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * @Description 单据规则及组配置升级公共方法
 **/
public class CalRuleUpgradeHelper {

    /**
     * Every query and batch update in this class uses this route.
     */
    private static final DBRoute route = new DBRoute("cal");

    /**
     * 按编码查询单据规则
     */
    public Map<String, DynamicObject> getNumBillRuleDycMap(List<String> numbers) {
        return getNumDycMap("t_cal_calbillrule", numbers, "ffilter_tag");
    }

    /**
     * 按编码查询组配置
     */
    public Map<String, DynamicObject> getNumGroupSettingDycMap(List<String> numbers) {
        // Both the forward and the reverse filter strings are loaded, matching the two strings
        // that updateGroup writes.
        return getNumDycMap("t_cal_billgroupsetting", numbers, "fbillfilterstr_tag", "frbillfilterstr_tag");
    }

    /**
     * The table's rows whose fnumber is one of numbers, keyed by number, each holding fid and the
     * given text fields.
     */
    private Map<String, DynamicObject> getNumDycMap(String table, List<String> numbers, String... fields) {
        // With fields {a, b} and three numbers this builds SELECT fid, fnumber, a, b FROM table
        // WHERE fnumber IN (?, ?, ?); the numbers are bound as parameters, one placeholder each,
        // while table and field names go into the text and come only from the two callers above.
        String sql = String.format("SELECT fid, fnumber, %s FROM %s WHERE fnumber IN (%s)", String.join(", ", fields),
            table, String.join(", ", Collections.nCopies(numbers.size(), "?")));
        Map<String, DynamicObject> numDycMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(CalRuleUpgradeHelper.class.getName(), route, sql, numbers.toArray())) {
            for (Row row : ds) {
                DynamicObject dyc = new DynamicObject();
                // fid is kept as a Long so it can be passed back unchanged as the last parameter
                // of updateBillRule or updateGroup.
                dyc.set("fid", row.getLong("fid"));
                for (String field : fields) {
                    dyc.set(field, row.getString(field));
                }
                // fnumber is only the map key, not a value in the object; if two rows share a
                // number, the row read later replaces the earlier one.
                numDycMap.put(row.getString("fnumber"), dyc);
            }
        }
        return numDycMap;
    }

    /**
     * 过滤条件中指定字段的第一行，没有时返回null
     */
    public SimpleFilterRow getSimpleFilterRow(FilterCondition filterCondition, String fieldName) {
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            // fieldName must not be null; a row whose own field name is null does not match.
            if (fieldName.equals(filterRow.getFieldName())) {
                return filterRow;
            }
        }
        return null;
    }

    /**
     * 过滤值中是否已有该值
     */
    public boolean isContainValue(List<FilterValue> values, String value) {
        for (FilterValue filterValue : values) {
            // String.valueOf compares by text, so a stored number 316 matches "316", and a null
            // value matches only the text "null".
            if (value.equals(String.valueOf(filterValue.getValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 批量更新单据规则过滤条件，参数为{过滤条件, fid}
     */
    public void updateBillRule(List<Object[]> sqlParams) {
        // Each parameter array is {filter string, fid}, in that order, matching the two
        // placeholders.
        DB.executeBatch(route, "UPDATE t_cal_calbillrule SET ffilter_tag = ? WHERE fid = ?", sqlParams);
    }

    /**
     * 批量更新组配置过滤条件，参数为{过滤条件, 反向过滤条件, fid}
     */
    public void updateGroup(List<Object[]> sqlParams) {
        DB.executeBatch(route,
            "UPDATE t_cal_billgroupsetting SET fbillfilterstr_tag = ?, frbillfilterstr_tag = ? WHERE fid = ?",
            sqlParams);
    }
}
