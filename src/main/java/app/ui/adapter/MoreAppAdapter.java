/*
 * Binds a list of app entries to RecyclerView rows, showing each entry's name as text and loading
 * its icon with Glide. Each bind attaches a MoreAppClickListener built from this adapter and that
 * row's entry, so a recycled row always acts on the item it currently shows. data is used directly
 * and must be non-null, because getItemCount calls size on it.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syterex.secure.vpn.R;
import com.syterex.secure.vpn.secure.MoreApp.AppList;

import java.util.List;

public class MoreAppAdapter extends RecyclerView.Adapter {
    public List<AppList.DATum> data;
    public Context context;

    public MoreAppAdapter(Context context, List<AppList.DATum> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MoreAppViewHolder holder = (MoreAppViewHolder) viewHolder;

        AppList.DATum listData = data.get(position);
        // Selecting the TextView is what lets a marquee ellipsize in the layout scroll the name.
        holder.textView.setSelected(true);
        holder.textView.setText(listData.getName());
        Log.e("kkkkkkkkkkkkkkk", "listData.getName().................: " + listData.getName());
        // Glide ties the request to the context's lifecycle, and loading into a recycled ImageView
        // replaces the load that view had before.
        Glide.with(context).load(listData.getIcon()).into(holder.imageView);

        // A new listener on each bind keeps the click tied to the current position's entry rather
        // than to an earlier one.
        holder.layout.setOnClickListener(new MoreAppClickListener(this, listData));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false so RecyclerView attaches the row itself while the parent still
        // supplies its layout parameters.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.back_moreapp_list_item, viewGroup, false);
        return new MoreAppViewHolder(v);
    }

    public class MoreAppViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public RelativeLayout layout;

        public MoreAppViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.rrelll);
            imageView = itemView.findViewById(R.id.rv_imageView);
            textView = itemView.findViewById(R.id.rv_textView);

            RelativeLayout layout = itemView.findViewById(R.id.relativeLayout);

        }
    }
}
