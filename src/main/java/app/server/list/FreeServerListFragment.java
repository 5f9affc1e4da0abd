/*
 * A server list page inheriting everything, with vip left false.
 */
package app.server.list;

public class FreeServerListFragment extends ServerListFragment {
}
