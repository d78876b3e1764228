/*
 * Operation plugin that runs the weight upgrade from a business operation. At the start of the
 * operation transaction it calls CalWeightUpgradeServiceImpl with null arguments, which that
 * method does not read, and logs the elapsed milliseconds.
 */
package kd.fi.cal.upgradeservice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成本计算-权重-升级改造
 */
public class CalWeightUpgradeOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CalWeightUpgradeOp.class);
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	    logger.info("CalWeightUpgradeOp-beginOperationTransaction begin");
        Long begincurrtime = System.currentTimeMillis();

		CalWeightUpgradeServiceImpl ser = new CalWeightUpgradeServiceImpl();
	    //执行权重字段升级
		ser.beforeExecuteSqlWithResult(null, null, null, null);
        Long endcurrtime = System.currentTimeMillis();
	    logger.info("CalWeightUpgradeOp-beginOperationTransaction end："+(endcurrtime - begincurrtime));
	}

}
