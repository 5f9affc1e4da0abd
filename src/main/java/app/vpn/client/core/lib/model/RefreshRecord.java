/*
 * Plain holder of whether one refresh succeeded and when.
 */
package app.vpn.client.core.lib.model;

public class RefreshRecord {
    public boolean success;
    public long refreshTime;
}
