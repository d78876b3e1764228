// Plays the platform's part, and no more: creates each class named in the arguments and starts it
// as the platform does, an upgrade service by beforeExecuteSqlWithResult and an operation plug-in
// by beginOperationTransaction, against the database that the db.url setting names.
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.service.upgrade.IUpgradeService;

public class UpgradeHost {

    public static void main(String[] args) throws Exception {
        for (String className : args) {
            Object plugIn = Class.forName(className).getDeclaredConstructor().newInstance();
            if (plugIn instanceof IUpgradeService) {
                boolean success = ((IUpgradeService) plugIn).beforeExecuteSqlWithResult(null, null, null, null).isSuccess();
                System.out.println(className + " success=" + success);
            } else {
                ((AbstractOperationServicePlugIn) plugIn).beginOperationTransaction(new BeginOperationTransactionArgs());
                System.out.println(className + " done");
            }
        }
    }
}
