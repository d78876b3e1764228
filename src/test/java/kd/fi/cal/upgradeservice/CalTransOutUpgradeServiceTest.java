/*
 * Runs CalTransOutUpgradeService on fresh tables and checks the filters it edits. Bill rule
 * SOUT-CAL-002 gains a keepertype condition, and group settings gain transfer bills and inventory
 * scheme numbers. Stored filters are parsed back into FilterCondition and searched with
 * CalRuleUpgradeHelper, so most checks are about values rather than text layout. Filters that are
 * not JSON, or that already hold what is added, stay as they were. A second run adds nothing
 * twice.
 */
package kd.fi.cal.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

class CalTransOutUpgradeServiceTest {

    private static final DBRoute route = new DBRoute("cal");

    /**
     * A one-row filter, bizentityobject.number IN im_purinbill, with the same entry in value and
     * baseDataIds; replace turns the single quotes into JSON double quotes.
     */
    private static final String BIZ_FILTER = ("{'filterRow':[{'fieldName':'bizentityobject.number','compareType':'IN',"
        + "'value':[{'value':'im_purinbill'}],'baseDataIds':[{'value':'im_purinbill'}]}]}").replace('\'', '"');

    @BeforeEach
    void createTables() {
        DB.execute(route, "DROP ALL OBJECTS");
        DB.execute(route, "RUNSCRIPT FROM 'classpath:/schema.sql'");
    }

    private static boolean upgrade() {
        return new CalTransOutUpgradeService().beforeExecuteSqlWithResult(null, null, null, null).isSuccess();
    }

    private static String filter(String table, String column, String number) {
        // The column name goes into the SQL text and the number is bound; next() throws if no row
        // has that number.
        return DB.queryDataSet("test", route, "SELECT " + column + " FROM " + table + " WHERE fnumber = ?",
            new Object[] {number}).iterator().next().getString(column);
    }

    private static SimpleFilterRow filterRow(String filter, String fieldName) {
        FilterCondition condition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        // Gives null when the filter has no row for the field, so a missing row fails the calling
        // assertion with a NullPointerException.
        return new CalRuleUpgradeHelper().getSimpleFilterRow(condition, fieldName);
    }

    private static List<Object> values(List<FilterValue> filterValues) {
        return filterValues.stream().map(FilterValue::getValue).collect(Collectors.toList());
    }

    private static void insertGroup(long fid, String number, String filter, String rfilter) {
        DB.execute(route, "INSERT INTO t_cal_billgroupsetting VALUES (?, ?, ?, ?)",
            new Object[] {fid, number, filter, rfilter});
    }

    @Test
    void addsKeepertypeToBillRule() {
        DB.execute(route, "INSERT INTO t_cal_calbillrule VALUES (1, 'SOUT-CAL-002', ?)", new Object[] {BIZ_FILTER});
        assertTrue(upgrade());
        String filter = filter("t_cal_calbillrule", "ffilter_tag", "SOUT-CAL-002");
        // The existing bill-type row keeps its one value; keepertype is added as a separate row
        // whose only value is bd_customer.
        assertEquals(Arrays.asList("im_purinbill"), values(filterRow(filter, "bizentityobject.number").getValue()));
        assertEquals(Arrays.asList("bd_customer"), values(filterRow(filter, "keepertype").getValue()));
        // The stub filter row has no getter for compareType, so the compare type is checked in the
        // raw JSON text.
        assertTrue(filter.contains("\"compareType\":\"CHECKBOXEQUAL\""));
    }

    @Test
    void leavesBillRuleWithKeepertypeOrNotJson() {
        String keeperFilter = BIZ_FILTER.replace("bizentityobject.number", "keepertype");
        DB.execute(route, "INSERT INTO t_cal_calbillrule VALUES (1, 'SOUT-CAL-002', ?)", new Object[] {keeperFilter});
        assertTrue(upgrade());
        // A filter that already has a keepertype row is returned unchanged.
        assertEquals(keeperFilter, filter("t_cal_calbillrule", "ffilter_tag", "SOUT-CAL-002"));

        DB.execute(route, "UPDATE t_cal_calbillrule SET ffilter_tag = 'keepertype'");
        // A filter string that is not JSON is left as it is, and the upgrade still reports
        // success.
        assertTrue(upgrade());
        assertEquals("keepertype", filter("t_cal_calbillrule", "ffilter_tag", "SOUT-CAL-002"));
    }

    @Test
    void addsTransferBillsAndSchemesToGroupSettings() {
        insertGroup(1, "CZ-YS-001", BIZ_FILTER, BIZ_FILTER);
        insertGroup(2, "CZ-YS-002", "{\"filterRow\":[]}", "{\"filterRow\":[]}");
        assertTrue(upgrade());
        // The two transfer bills are placed before the value already there, and value and
        // baseDataIds get the same three entries in both filter columns.
        List<Object> bills = Arrays.asList("im_transoutbill", "im_transinbill", "im_purinbill");
        for (String column : new String[] {"fbillfilterstr_tag", "frbillfilterstr_tag"}) {
            SimpleFilterRow row = filterRow(filter("t_cal_billgroupsetting", column, "CZ-YS-001"), "bizentityobject.number");
            assertEquals(bills, values(row.getValue()));
            assertEquals(bills, values(row.getBaseDataIds()));
        }
        String filter = filter("t_cal_billgroupsetting", "fbillfilterstr_tag", "CZ-YS-002");
        // An empty forward filter gains an invscheme.number row with compare type NOTIN, whose
        // values and ids line up in the same order.
        SimpleFilterRow row = filterRow(filter, "invscheme.number");
        assertTrue(filter.contains("\"compareType\":\"NOTIN\""));
        assertEquals(Arrays.asList("3161", "316"), values(row.getValue()));
        assertEquals(Arrays.asList("1492629060147230720", "1083856826895747072"), values(row.getBaseDataIds()));
        // The reverse filter of CZ-YS-002 gets no scheme row and stays empty.
        assertEquals("{\"filterRow\":[]}", filter("t_cal_billgroupsetting", "frbillfilterstr_tag", "CZ-YS-002"));
    }

    @Test
    void addsSchemesOnceAndLeavesFiltersThatAreNotJson() {
        // A filter on invscheme.number IN 316, whose baseDataIds also hold 316.
        String schemeFilter = BIZ_FILTER.replace("bizentityobject.number", "invscheme.number")
            .replace("im_purinbill", "316");
        insertGroup(5, "CZ-YS-005", schemeFilter, "{\"filterRow\":[]}");
        insertGroup(12, "CZ-YS-012", "invscheme.number", "{\"filterRow\":[]}");
        assertTrue(upgrade());
        // Run twice to show that the added schemes are not duplicated.
        assertTrue(upgrade());
        SimpleFilterRow row = filterRow(filter("t_cal_billgroupsetting", "fbillfilterstr_tag", "CZ-YS-005"),
            "invscheme.number");
        // The added schemes depend on the group: CZ-YS-005 gets 3161 and 1221 before the old 316,
        // whereas CZ-YS-002 got 3161 and 316; the old id entry 316 stays last in baseDataIds.
        assertEquals(Arrays.asList("3161", "1221", "316"), values(row.getValue()));
        assertEquals(Arrays.asList("1492629060147230720", "1563815186807141376", "316"), values(row.getBaseDataIds()));
        // A forward filter that is not JSON is left as it is, even though it names
        // invscheme.number.
        assertEquals("invscheme.number", filter("t_cal_billgroupsetting", "fbillfilterstr_tag", "CZ-YS-012"));
    }
}
