/*
 * Turns a row tap into a ServerItem for that row's server, sets select mode 1 and hands the item
 * to the hosting ServerActivity.
 */
package app.server.list;

import android.view.View;
import android.widget.AdapterView;

import com.syterex.secure.vpn.secure.activity.ServerActivity;

import app.ui.adapter.ServerListAdapter;
import app.vpn.VpnManager;
import app.vpn.model.ServerItem;

/**
 * A tapped row becomes the chosen server (manual mode) of the server screen.
 */
public class ServerPickerListener implements ServerListAdapter.AdapterCallback, AdapterView.OnItemClickListener {
    public final ServerListFragment fragment;

    public ServerPickerListener(ServerListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ServerItem item = new ServerItem();
        // The position indexes adapter.servers, so that list must match what the rows show when
        // the tap happens.
        item.info = fragment.adapter.servers.get(position);
        // Set before onServerSelected so the activity already sees mode 1 when it handles the
        // item.
        VpnManager.instance.selectMode = 1;
        ((ServerActivity) fragment.getActivity()).onServerSelected(item);
    }
}
