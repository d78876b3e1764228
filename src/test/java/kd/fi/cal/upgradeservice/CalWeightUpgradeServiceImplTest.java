/*
 * Runs CalWeightUpgradeServiceImpl, and the CalWeightUpgradeOp plug-in that starts the same
 * upgrade, on fresh tables. It checks that one weight field mapping is added to t_cal_calfieldmap,
 * with its source copied from the base-quantity mapping. It also checks that fweight in the entry
 * tables is filled from the row's middle column only where fweight is 0, across several id blocks.
 * A failing table makes the upgrade report failure, but later tables are still filled.
 */
package kd.fi.cal.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

class CalWeightUpgradeServiceImplTest {

    private static final DBRoute route = new DBRoute("cal");

    private static final String WEIGHT_SELECT = "SELECT * FROM t_cal_calfieldmap WHERE fcalfield = 'weight'";

    @BeforeEach
    void createTables() {
        DB.execute(route, "DROP ALL OBJECTS");
        DB.execute(route, "RUNSCRIPT FROM 'classpath:/schema.sql'");
    }

    private static boolean upgrade() {
        return new CalWeightUpgradeServiceImpl().beforeExecuteSqlWithResult(null, null, null, null).isSuccess();
    }

    private static long count(String sql) {
        // Wraps any query in a subquery and counts its rows under the alias c.
        return DB.queryDataSet("test", route, "SELECT COUNT(1) c FROM (" + sql + ")").iterator().next().getLong("c");
    }

    @Test
    void insertsWeightMappingsOnce() {
        // Columns in order: fid, fentryid, fseq, field name, field, source field name, source
        // field, extend flag; fid 950878686008183808 also has a baseqty row.
        DB.execute(route, "INSERT INTO t_cal_calfieldmap VALUES (1, 11, 1, '单据体.基本数量', 'baseqty', "
            + "'单据体.数量', 'qty', '0'), (1, 12, 2, '单据体.金额', 'amount', '单据体.金额', 'amount', '0'), "
            + "(950878686008183808, 13, 1, '单据体.基本数量', 'baseqty', '单据体.数量', 'qty', '0')");
        assertTrue(upgrade());
        Iterator<Row> rows = DB.queryDataSet("test", route, WEIGHT_SELECT).iterator();
        Row row = rows.next();
        // Only one weight row appears, for fid 1, although the other fid also has a baseqty
        // mapping.
        assertFalse(rows.hasNext());
        assertEquals(1L, row.getLong("fid"));
        assertNotNull(row.getLong("fentryid"));
        // fseq is 3, one past the highest existing seq (2) for fid 1.
        assertEquals(3, row.getInteger("fseq"));
        assertEquals("单据体.权重", row.getString("fcalfieldname"));
        // The source name and field are taken from the baseqty mapping's source (qty).
        assertEquals("单据体.数量", row.getString("fsourcefieldname"));
        assertEquals("qty", row.getString("fsourcefield"));
        assertEquals("0", row.getString("fisextendfield"));

        assertTrue(upgrade());
        // A second run finds the weight row and adds no other.
        assertEquals(1, count(WEIGHT_SELECT));
    }

    @Test
    void fillsWeightOnlyWhereZeroAcrossBlocks() {
        // Ids 1 to 25001 with BLOCK_SIZE 10000 give blocks starting at 1, 10001 and 20001, the
        // last ending at 25002, so id 25001 is covered; every row but id 7 has fweight 0 and gets
        // 2.
        DB.execute(route, "INSERT INTO t_cal_incalentry SELECT x, 2, CASE WHEN x = 7 THEN 5 ELSE 0 END "
            + "FROM SYSTEM_RANGE(1, 25001)");
        // Row 1 has fweight 0 and takes 3; row 2 already has 4 and keeps it.
        DB.execute(route, "INSERT INTO t_cal_outcalentry VALUES (1, 3, 0), (2, 3, 4)");
        assertTrue(upgrade());
        assertEquals(25000, count("SELECT * FROM t_cal_incalentry WHERE fweight = 2"));
        assertEquals(1, count("SELECT * FROM t_cal_incalentry WHERE fentryid = 7 AND fweight = 5"));
        assertEquals(1, count("SELECT * FROM t_cal_outcalentry WHERE fweight = 3"));
        assertEquals(1, count("SELECT * FROM t_cal_outcalentry WHERE fweight = 4"));
    }

    @Test
    void reportsFailureOfAnEarlierTable() {
        DB.execute(route, "INSERT INTO t_cal_calcostrecordentry SELECT x, 2, 0 FROM SYSTEM_RANGE(1, 10001)");
        // The check constraint makes any nonzero fweight fail, so updating the 10001 rows of this
        // earlier table fails.
        DB.execute(route, "ALTER TABLE t_cal_calcostrecordentry ADD CHECK (fweight = 0)");
        DB.execute(route, "INSERT INTO t_cal_outcalentry VALUES (1, 3, 0)");
        assertFalse(upgrade());
        // The later table is still filled even though the upgrade returns false.
        assertEquals(1, count("SELECT * FROM t_cal_outcalentry WHERE fweight = 3"));
    }

    @Test
    void operationRunsTheWeightUpgrade() {
        DB.execute(route, "INSERT INTO t_cal_calfieldmap VALUES (1, 11, 1, '单据体.基本数量', 'baseqty', "
            + "'单据体.数量', 'qty', '0')");
        DB.execute(route, "INSERT INTO t_cal_outcalentry VALUES (1, 3, 0)");
        // The operation plug-in gets empty arguments, yet both the mapping and the weights are
        // written.
        new CalWeightUpgradeOp().beginOperationTransaction(new BeginOperationTransactionArgs());
        assertEquals(1, count(WEIGHT_SELECT));
        assertEquals(1, count("SELECT * FROM t_cal_outcalentry WHERE fweight = 3"));
    }
}
