/*
 * Holds a base and a query string, each with a getter.
 */
package app.net;

public class RequestUrl {
    public String base;
    public String query;

    public String getBase() {
        return base;
    }

    public String getQuery() {
        return query;
    }
}
