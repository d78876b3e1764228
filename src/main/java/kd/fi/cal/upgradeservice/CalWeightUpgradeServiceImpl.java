/*
 * Adds a weight field mapping beside each baseqty mapping in t_cal_calfieldmap, then backfills
 * FWEIGHT from FBASEQTY in three cost entry tables, all inside one new transaction. The mapping
 * insert is skipped when any weight mapping already exists. The backfill runs every time but
 * touches only rows whose weight is still zero. The route, result and servicename fields and the
 * helpers getExecSqlParams and executeSplitSql come from the base class.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cal.common.helper.IDGenerator;

/**
 * @Description: 成本计算权重字段兼容
 * */
public class CalWeightUpgradeServiceImpl extends BaseCalCostrecordUpgradeServiceImpl {

    /**
     * Source rows for the new mappings: every baseqty mapping except the one record excluded by
     * its fid.
     */
    public final static String CALFIELDMAP_SELECT = "select fid, fsourcefieldname, fsourcefield from t_cal_calfieldmap "
        + "where fcalfield  =  'baseqty' and fid <> 950878686008183808";

    public final static String CALFIELDMAP_EXIST_SELECT =
        "select fid from t_cal_calfieldmap " + "where fcalfield  =  'weight'";

    /**
     * Counts rows per fid, so that a new mapping can be numbered after the existing ones of the
     * same fid.
     */
    public final static String CALFIELDMAP_SELECTGROUP =
        "select FID,COUNT(1) SEQ from t_cal_calfieldmap " + "GROUP BY FID";

    private String singleUpdateSql =
        "UPDATE %s tccs SET FWEIGHT = FBASEQTY WHERE FWEIGHT = 0";

    /**
     * The two placeholders bound a half-open fentryid range, lower bound included and upper bound
     * excluded, so adjacent ranges do not overlap.
     */
    private String splitUpdateSql =
        "UPDATE %s tccs SET FWEIGHT = FBASEQTY WHERE tccs.fentryid >= ? AND tccs.fentryid < ? AND  FWEIGHT = 0";

    private String[] tables =
        new String[] {"t_cal_calcostrecordentry", "t_cal_incalentry", "t_cal_outcalentry"};

    /**
     * Placeholder order matches the arrays built below: fid, new entry id, seq, display name, the
     * calc field "weight", the copied source field name and field, and the extend flag "0".
     */
    private static final String INSERT_SQL =
        "INSERT INTO " + "t_cal_calfieldmap(" + "fid, " + "fentryid, " + "fseq, " + "fcalfieldname, " + "fcalfield, "
            + "fsourcefieldname, " + "fsourcefield, " + "fisextendfield" + ")" + "VALUES(" + "?, " + "?, " + "?, "
            + "?, " + "?, " + "?, " + "?, " + "?" + ")";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {// 开启编程式事务
            // These inherited fields must be set before the table loop, because excuteSingleSql
            // reads route.
            result = new UpgradeResult();
            route = new DBRoute("cal");
            servicename = CalWeightUpgradeServiceImpl.class.getName();

            // 是否已经执行过
            boolean weightExists;
            try (DataSet existDS = DB.queryDataSet(this.getClass().getName(), route, CALFIELDMAP_EXIST_SELECT)) {
                weightExists = !existDS.isEmpty();
            }
            if (!weightExists) {
                Map<Long, Integer> seqMap = new HashMap<>(16);
                try (DataSet groupDs = DB.queryDataSet(this.getClass().getName(), route, CALFIELDMAP_SELECTGROUP)) {
                    for (Row row : groupDs) {
                        Long fid = row.getLong("fid");
                        Integer seq = row.getInteger("seq");
                        seqMap.put(fid, seq);
                    }
                }

                IDGenerator idGenerator = new IDGenerator("t_cal_calfieldmap");
                List<Object[]> insertParams = new ArrayList<>(16);
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), route, CALFIELDMAP_SELECT)) {
                    for (Row row : ds) {
                        Long fid = row.getLong("fid");
                        String fsourcefieldname = row.getString("fsourcefieldname");
                        String fsourcefield = row.getString("fsourcefield");

                        // For example, a fid with 5 mapping rows gets seq 6, and a fid missing
                        // from the counts gets 0.
                        Integer seq = seqMap.get(fid);
                        if (seq == null) {
                            seq = 0;
                        } else {
                            seq = seq + 1;
                        }
                        // Loads the localized column title, with the Chinese text as its default.
                        String name = ResManager.loadKDString("单据体.权重", "CalWeightUpgradeServiceImpl_0",
                            "fi-cal-upgradeservice", new Object[0]);
                        insertParams.add(new Object[] {fid, idGenerator.getId(), seq, name, "weight",
                            fsourcefieldname, fsourcefield, "0"});
                    }
                }

                if (!insertParams.isEmpty()) {
                    DB.executeBatch(route, INSERT_SQL, insertParams);
                }
            }

            boolean execResult = true;
            for (String table : tables) {
                // A single range entry means the table is updated in one statement, and several
                // entries mean it is updated range by range. A null or empty result skips the
                // table.
                Map<Integer, Object[]> params = this.getExecSqlParams(table, "fentryid");
                if (params == null || params.isEmpty()) {
                    continue;
                }
                if (params.size() == 1) {
                    String sql = String.format(singleUpdateSql, table);
                    this.excuteSingleSql(sql);
                } else {
                    String sql = String.format(splitUpdateSql, table);
                    // Success means every table's update succeeded: a failed table keeps
                    // execResult false while the later tables still run.
                    execResult &= this.executeSplitSql(sql, params);
                }
            }
            result.setSuccess(execResult);
            return result;
        }
    }

    /**
     * 整表执行更新sql
     */
    private void excuteSingleSql(String sql) {
        DB.execute(route, sql);
    }

}
