package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syterex.secure.vpn.R;

import app.model.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Adapter listing apps with a switch image per row. A package that is in excludedPackages is shown
 * with the switch off. The listener is told after every toggle.
 */
public class AppListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<AppInfo> apps = new ArrayList<>();
    /**
     * Must be set before any switch is tapped. getView treats null as "nothing excluded", but the
     * click handler writes into the set.
     */
    public Set<String> excludedPackages;
    public SelectionListener listener;

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public AppListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps == null ? null : apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppViewHolder holder;
        View v;
        // Rows are recycled. The holder is built once per inflated view and kept as its tag, so a
        // recycled row skips the findViewById lookups.
        if (convertView == null) {
            v = inflater.inflate(R.layout.server_list_item, parent, false);
            holder = new AppViewHolder();
            holder.layout = (RelativeLayout) v.findViewById(R.id.app_view_layout);
            holder.icon = (ImageView) v.findViewById(R.id.app_icon);
            holder.name = (TextView) v.findViewById(R.id.app_name);
            holder.switchView = (ImageView) v.findViewById(R.id.app_switch);

            v.setTag(holder);
        } else {
            v = convertView;
            holder = (AppViewHolder) v.getTag();
        }

        final AppInfo app = apps == null ? null : apps.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.name.setText(app.name);

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The flag is captured for this bind only. A tap adds the package when it is absent and
        // removes it when it is present.
        final boolean excluded = excludedPackages != null && excludedPackages.contains(app.packageName);
        // packages in the set are shown with the switch turned off
        holder.switchView.setImageResource(excluded ? R.drawable.img_notification_switch_off : R.drawable.img_notification_switch_on);
        holder.switchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean newFlag = !excluded;
                if (newFlag) {
                    excludedPackages.add(app.packageName);
                } else {
                    excludedPackages.remove(app.packageName);
                }

                if (listener != null) {
                    listener.onSelectionChanged();
                }

                // Rebinding every row refreshes the switch image and recaptures the flag from
                // the updated set.
                notifyDataSetChanged();
            }
        });

        return v;
    }

    public class AppViewHolder {
        public RelativeLayout layout;
        public ImageView icon, switchView;
        public TextView name;
    }
}
