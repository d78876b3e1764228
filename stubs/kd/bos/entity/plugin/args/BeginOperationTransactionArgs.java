// Plain stand-in for the platform class BeginOperationTransactionArgs.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
