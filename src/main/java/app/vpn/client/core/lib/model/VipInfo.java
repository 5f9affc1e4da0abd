/*
 * Plain holder of a single int, type, with no logic.
 */
package app.vpn.client.core.lib.model;

public class VipInfo {
    public int type;
}
