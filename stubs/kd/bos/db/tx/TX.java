// Plain stand-in for the platform class TX: opens a transaction on the stand-in DB's connection.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
