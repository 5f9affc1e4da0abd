/*
 * Abstract list adapter that draws one row per ServerInfo: a flag found by drawable name, the
 * country name from Locale, an optional area line, a signal icon chosen from a computed score, and
 * a highlighted background for the row that matches the connected server. servers starts empty and
 * every row method reads it directly. Recycled rows are rebound in full, so each visual state is
 * set in both directions.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syterex.secure.vpn.R;

import app.ads.NetUtils;
import app.server.list.ServerPickerListener;
import app.vpn.VpnManager;
import app.vpn.model.ServerInfo;
import app.vpn.model.ServerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ServerListAdapter extends BaseAdapter {
    /**
     * Captured once at construction; a later change to VpnManager.instance does not reach this
     * adapter.
     */
    public VpnManager vpnManager = VpnManager.instance;

    public Context context;
    public LayoutInflater inflater;

    /**
     * 0 means unset; the first getView replaces it with a fixed constant that is then passed to
     * computeScore.
     */
    public long referenceTime;
    public AdapterCallback callback;
    public List<ServerInfo> servers;

    public interface AdapterCallback {

    }

    public ServerListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        servers = new ArrayList<>();
    }


    @Override
    public int getCount() {
        Log.e("kkkkkkkkkkkkkkk","..............FreeServersAdapter.....servers.....111......" + servers.size());


        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ServerViewHolder holder;
        View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.server_item, parent, false);
            holder = new ServerViewHolder();
            holder.layout = (RelativeLayout) v.findViewById(R.id.item_layout);
            holder.flagView = (ImageView) v.findViewById(R.id.img_country);
            holder.countryName = (TextView) v.findViewById(R.id.tv_country);
            holder.areaName = (TextView) v.findViewById(R.id.tv_area);
            holder.signalView = (ImageView) v.findViewById(R.id.img_signal);
            holder.vipView = (TextView) v.findViewById(R.id.tv_vip);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ServerViewHolder) v.getTag();
        }

        ServerInfo server = servers.get(position);

        String countryCode = server.countryCode;

        // flag
        String resName = "flag_" + countryCode.toLowerCase(Locale.US);
        // getIdentifier returns 0 when no drawable with that name exists.
        int resid = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        holder.flagView.setImageResource(resid);

        // area
        String areaName = server.areaName;
        // The area view is both hidden and shown here because a recycled row may still carry the
        // previous server's state.
        if (TextUtils.isEmpty(areaName)) {
            NetUtils.hideView(holder.areaName);
        } else {
            holder.areaName.setText(areaName);
            NetUtils.showView(holder.areaName);
        }

        // country name
        try {
            Locale loc = new Locale("", countryCode);
            holder.countryName.setText(loc.getDisplayCountry());
        } catch (Throwable e) {
            holder.countryName.setText(countryCode);
        }


        if (referenceTime == 0) {
            referenceTime = 1512259200220L;
        }



        // signal
        ImageView signalView = holder.signalView;
        // Buckets: (0,170] gives signal05, (170,300] signal04, (300,570] signal03, (570,1450]
        // signal03, and 0 or less or above 1450 signal04. A NaN score fails every comparison
        // except the fourth test, so it gets signal03. Example: 250 shows signal04.
        float score = NetUtils.computeScore(server.signal, server.tier, referenceTime);

        if (score > 0 && score <= 170) {
            signalView.setImageResource(R.drawable.img_signal05);
        } else if (score > 170 && score <= 300) {
            signalView.setImageResource(R.drawable.img_signal04);
        } else if (score > 300 && score <= 570) {
            signalView.setImageResource(R.drawable.img_signal03);
        } else if (!(score <= 570) && !(score > 1450)) {
            signalView.setImageResource(R.drawable.img_signal03);
        } else {
            signalView.setImageResource(R.drawable.img_signal04);
        }

        // highlight the server matching the current one
        boolean selected = false;
        View layout = holder.layout;
        // A row is highlighted only when the current server is non-VIP, selectMode is non-zero,
        // the country codes match and the row is also non-VIP. Areas must match when the current
        // one has an area, otherwise the row must have none; current DE/Frankfurt matches
        // DE/Frankfurt but not DE with no area.
        ServerItem current = vpnManager.currentServer;
        if (current != null) {
            ServerInfo currentInfo = current.info;
            if (currentInfo != null && !currentInfo.vip && vpnManager.selectMode != 0
                    && TextUtils.equals(currentInfo.countryCode, server.countryCode)) {
                if (currentInfo.vip == server.vip
                        && (!TextUtils.isEmpty(currentInfo.areaName)
                                ? TextUtils.equals(currentInfo.areaName, server.areaName)
                                : TextUtils.isEmpty(server.areaName))) {
                    selected = true;
                }
            }
        }
        if (selected) {
            layout.setBackgroundResource(R.drawable.couuntry_bg_selected);
            if (callback != null) {
                ServerPickerListener pickerListener = (ServerPickerListener) callback;
            }
        } else {
            // Resetting the background is needed because a recycled view may still show the
            // selected drawable.
            layout.setBackgroundResource(R.drawable.rectangle_country_bg);
        }

        return v;
    }



    public class ServerViewHolder {
        public RelativeLayout layout;
        public ImageView flagView;
        public ImageView signalView;

        public TextView countryName;
        public TextView areaName;

        public TextView vipView;
    }

}
