/*
 * Appends the project, configuredcode and tracknumber dimensions to the cost calculation setting's
 * dimension list when they are missing, as a database upgrade step. It reads the comma-separated
 * fcaldimension of the one t_cal_setting record selected by fid, builds the new string and writes
 * it back to the same record.
 */
package kd.fi.cal.upgradeservice;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 成本计算平台核算维度添加默认维度
 **/
public class CalSettingUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        DBRoute route = new DBRoute("cal");
        String sql = "SELECT fcaldimension FROM t_cal_setting WHERE fid = 683799445774680063";
        String newDimStr = null;
        try (DataSet dataSet = DB.queryDataSet(CalSettingUpgradeService.class.getName(), route, sql)) {
            for (Row row : dataSet) {
                String calDimension = row.getString("fcaldimension");
                StringBuilder newDimBuilder = new StringBuilder();
                newDimBuilder.append(calDimension);
                // Ensures a separator before any appended name. For example, "a,b" becomes "a,b,"
                // and, with all three names missing, finally
                // "a,b,project,configuredcode,tracknumber,".
                if(!calDimension.endsWith(",")){
                    newDimBuilder.append(',');
                }
                // contains is a substring test, so any existing entry whose text includes
                // "project" counts as present.
                if(!calDimension.contains("project")){
                    newDimBuilder.append("project,");
                }
                if(!calDimension.contains("configuredcode")){
                    newDimBuilder.append("configuredcode,");
                }
                if(!calDimension.contains("tracknumber")){
                    newDimBuilder.append("tracknumber,");
                }
                newDimStr = newDimBuilder.toString();
            }
        }
        // newStr stays null only when the query returned no row, and then nothing is updated.
        if(newDimStr != null){
            DB.execute(route, "update t_cal_setting set fcaldimension = ? where fid = 683799445774680063",
                    new Object[]{newDimStr});
        }
        return result;
    }

}
