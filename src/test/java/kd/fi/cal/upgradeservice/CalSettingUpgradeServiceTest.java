/*
 * Runs CalSettingUpgradeService on freshly built tables and checks how it extends the
 * comma-separated dimension list in t_cal_setting. Missing default dimensions are appended, each
 * followed by a comma. Dimensions already present are not repeated. Only the row with fid
 * 683799445774680063 is changed, and when that row is absent nothing is changed or inserted.
 */
package kd.fi.cal.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class CalSettingUpgradeServiceTest {

    private static final DBRoute route = new DBRoute("cal");

    @BeforeEach
    void createTables() {
        // Each test starts from an empty schema rebuilt from schema.sql, so rows left by one test
        // never reach the next.
        DB.execute(route, "DROP ALL OBJECTS");
        DB.execute(route, "RUNSCRIPT FROM 'classpath:/schema.sql'");
    }

    private static boolean upgrade() {
        // All four arguments are null, so the service must work without them.
        return new CalSettingUpgradeService().beforeExecuteSqlWithResult(null, null, null, null).isSuccess();
    }

    private static String dimensions(long fid) {
        return DB.queryDataSet("test", route, "SELECT fcaldimension FROM t_cal_setting WHERE fid = ?",
            new Object[] {fid}).iterator().next().getString("fcaldimension");
    }

    @Test
    void appendsDefaultDimensions() {
        DB.execute(route, "INSERT INTO t_cal_setting VALUES (683799445774680063, 'a,b')");
        assertTrue(upgrade());
        // 'a,b' gets project, configuredcode and tracknumber appended, each with its own trailing
        // comma.
        assertEquals("a,b,project,configuredcode,tracknumber,", dimensions(683799445774680063L));
    }

    @Test
    void appendsOnlyMissingDimensionsAndNeedsTheRow() {
        DB.execute(route, "INSERT INTO t_cal_setting VALUES (683799445774680063, 'tracknumber,project,')");
        DB.execute(route, "INSERT INTO t_cal_setting VALUES (1, 'a')");
        assertTrue(upgrade());
        // tracknumber and project keep their places; only the missing configuredcode is appended.
        assertEquals("tracknumber,project,configuredcode,", dimensions(683799445774680063L));

        DB.execute(route, "DELETE FROM t_cal_setting WHERE fid = 683799445774680063");
        assertTrue(upgrade());
        assertEquals("a", dimensions(1L));
        // Without the target row, the upgrade still succeeds but neither inserts that row nor
        // edits row 1.
        assertTrue(DB.queryDataSet("test", route, "SELECT fid FROM t_cal_setting WHERE fid <> 1").isEmpty());
    }
}
