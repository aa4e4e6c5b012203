/*
 * Feeds channel rows, each a title and an image loaded with Picasso, to the grid. Row views are
 * reused through a ViewHolder stored in each view's tag. setChannels swaps in a new list and
 * notifies the grid, which then rebuilds its rows through getCount and getView.
 */
package ru.elbedex.tv;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    Context context;
    Activity activity;
    LayoutInflater inflater;

    private List<Channel> channels;

    static class ViewHolder {
        ImageView imageView;
        TextView titleView;
    }

    /**
     * Starts with an empty list, so the grid shows zero items until setChannels is called.
     */
    public ChannelAdapter(Activity parentActivity) {

        inflater = parentActivity.getLayoutInflater();
        context = parentActivity.getApplicationContext();
        activity = parentActivity;
        channels = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when the grid has none to recycle; its views are cached in the
        // tag so reused rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.channel_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
            holder.titleView = (TextView)convertView.findViewById(R.id.titleText);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.titleView.setText(channels.get(position).title);
        // Clearing first keeps a recycled row from showing the previous channel's picture while
        // Picasso loads the new one.
        holder.imageView.setImageResource(0); // clear image
        Picasso.with(context)
                .load(channels.get(position).imageUrl)
                .into(holder.imageView);

        return convertView;
    }

    /**
     * Keeps the caller's list object itself rather than a copy.
     */
    public void setChannels(List<Channel> newChannels) {
        channels = newChannels;
        notifyDataSetChanged();
    }
}
