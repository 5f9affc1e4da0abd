/*
 * Builds a ListView page whose adapter callback and row clicks both go to one
 * ServerPickerListener. It fills the list from VpnManager's current config when the view is made,
 * and updateServers refills it later.
 */
package app.server.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.ads.NetUtils;
import app.config.ServerConfig;
import app.ui.adapter.ServerListAdapter;
import app.vpn.VpnManager;

/**
 * One page of the server list: the best server of each location, free or VIP.
 */
public class ServerListFragment extends Fragment {
    public boolean vip = false;
    public ListView serverList;
    public ServerListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        serverList = new ListView(getContext());
        adapter = new ServerListAdapter(getContext()) {
        };
        // One listener object serves as both the adapter callback and the row click handler.
        ServerPickerListener picker = new ServerPickerListener(this);
        adapter.callback = picker;
        serverList.setAdapter(adapter);
        serverList.setOnItemClickListener(picker);
        updateServers(VpnManager.instance.serverConfig);
        return serverList;
    }

    public void updateServers(ServerConfig config) {
        // Before onCreateView the adapter is null, so an earlier update is dropped; the view picks
        // up the config when it is made.
        if (adapter == null || config == null) {
            return;
        }
        long elapsed = NetUtils.getElapsedSeconds();
        // Both branches use the same elapsed seconds from NetUtils; the free page passes
        // config.servers with false.
        adapter.servers = vip ? NetUtils.getVipServers(config, elapsed) : NetUtils.selectBestServers(config.servers, elapsed, false);
        adapter.notifyDataSetChanged();
    }
}
