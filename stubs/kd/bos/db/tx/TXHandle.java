// Plain stand-in for the platform class TXHandle: a transaction on the stand-in DB's connection,
// committed on close.
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    TXHandle() {
        try {
            DB.getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        try {
            DB.getConnection().commit();
            DB.getConnection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
