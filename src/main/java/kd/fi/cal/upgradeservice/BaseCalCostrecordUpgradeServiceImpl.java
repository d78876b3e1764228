package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description: 成本记录相关表升级基类，按分录id分块执行更新
 * */
public abstract class BaseCalCostrecordUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BaseCalCostrecordUpgradeServiceImpl.class);

    /**
     * 每块的行数
     */
    protected static final int BLOCK_SIZE = 10000;

    /**
     * Not set in this class; getExecSqlParams and executeSplitSql read route and servicename, so a
     * subclass sets them before calling either.
     */
    protected UpgradeResult result;

    protected DBRoute route;

    protected String servicename;

    /**
     * Splits the table's rows by the entry id column into blocks of BLOCK_SIZE rows, keyed by block
     * number; each block is {start, end} for ">= ? AND < ?", the end being the next block's start,
     * or the highest id + 1 for the last block. An empty table gives an empty map.
     */
    protected Map<Integer, Object[]> getExecSqlParams(String table, String entryIdField) {
        // Table and column names go into the SQL text because identifiers cannot be bound as
        // parameters.
        String sql = String.format("SELECT %s FROM %s ORDER BY %s", entryIdField, table, entryIdField);
        List<Long> starts = new ArrayList<>(16);
        long lastId = 0;
        try (DataSet ds = DB.queryDataSet(servicename, route, sql)) {
            int count = 0;
            for (Row row : ds) {
                lastId = row.getLong(entryIdField);
                // Takes the 1st, 10001st, 20001st... id as block starts; ids 1..25001 give blocks
                // [1,10001), [10001,20001) and [20001,25002).
                if (count++ % BLOCK_SIZE == 0) {
                    starts.add(lastId);
                }
            }
        }
        Map<Integer, Object[]> params = new HashMap<>(16);
        for (int i = 0; i < starts.size(); i++) {
            Object end = i + 1 < starts.size() ? starts.get(i + 1) : lastId + 1;
            params.put(i, new Object[] {starts.get(i), end});
        }
        return params;
    }

    /**
     * 分块执行更新sql，任一块失败时返回false
     */
    protected boolean executeSplitSql(String sql, Map<Integer, Object[]> params) {
        // Blocks run in HashMap order, not by block number; an empty map returns true. On the
        // first failure the rest are skipped, and blocks already run are not undone here.
        for (Object[] blockParams : params.values()) {
            try {
                DB.execute(route, sql, blockParams);
            } catch (RuntimeException e) {
                logger.error(servicename + " split update failed: " + sql, e);
                return false;
            }
        }
        return true;
    }
}
