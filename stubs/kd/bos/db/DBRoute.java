// Plain stand-in for the platform class DBRoute: names a database; the stand-in DB has only one.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
