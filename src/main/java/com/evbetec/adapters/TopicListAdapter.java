/*
 * Turns two parallel string arrays, topic titles and their links, into list rows inflated from
 * list_topics. A view holder kept in each row's tag saves the view lookups when the list hands
 * back a used row. getView writes the title text and stores the matching link as the title view's
 * tag, so code reading a tapped row can get the link from the view; getTopic and getLink return
 * the same values by position.
 */
package com.evbetec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tht.mobil.R;

/**
 * Topic listesinin adaptörü
 */

public class TopicListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private String[] topics,links;

    public TopicListAdapter(Context context, String[] topics, String[] links) {
        this.context = context;
        this.topics=topics;
        this.links=links;
    }
    @Override
    public int getCount() {
        // The row count comes from topics alone, so links is read at positions up to topics.length
        // - 1.
        return topics.length;
    }
    @Override
    public Object getItem(int position) {
        return topics[position];
    }
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }
    public String getTopic(int position)
    {
        return topics[position];
    }
    public String getLink(int position)
    {
        return links[position];
    }
    // View Holder
    static class ViewHolder {
        private ImageView imgTopic;
        private TextView txvTopic;
    }
    private void init(View convertView,ViewHolder holder) {
        holder.imgTopic = (ImageView) convertView.findViewById(R.id.imgKonu);
        holder.txvTopic = (TextView) convertView.findViewById(R.id.txvKonuBaslik);
    }
    @Override
    public View getView(int position, View conView, ViewGroup viewGroup) {
        try
        {
            ViewHolder viewHolder;

            // A new row is inflated and its views looked up only when the list has no row to
            // reuse; otherwise the holder saved in the tag is read back.
            if (conView == null) {
                inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                conView = inflater.inflate(R.layout.list_topics, viewGroup, false);
                viewHolder = new ViewHolder();
                init(conView,viewHolder);
                conView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) conView.getTag();
            }
            viewHolder.txvTopic.setText(topics[position]);
            try
            {
                // If links is shorter than topics, the index error is caught and printed, and the
                // title's tag keeps whatever a reused row last held there.
                viewHolder.txvTopic.setTag(links[position]);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return conView;
    }
}
