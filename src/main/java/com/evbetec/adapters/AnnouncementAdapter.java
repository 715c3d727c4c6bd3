/*
 * Backs a list of announcements with parallel string arrays indexed by row position. getView
 * inflates a list_ann row only when no recycled view is given, caches its text views in a
 * ViewHolder stored as the row's tag, and then fills in the title, the time and a preview of the
 * message. The message's HTML is converted to text before it is measured, so long messages are cut
 * and the "more" view is shown. getHtml and getMoreLink hand callers the same per-row HTML and
 * link strings.
 */
package com.evbetec.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tht.mobil.R;

public class AnnouncementAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Parallel arrays: index i of each one describes the same announcement.
     */
    private String[] annTitle, annTime, annMsg, annHtml, annMsgLink;

    private void init(View rowView, ViewHolder v) {
        v.txvAnnTitle = (TextView) rowView.findViewById(R.id.txvAnnTitle);
        v.txvAnnTime = (TextView) rowView.findViewById(R.id.txvAnnTime);
        v.txvAnnMsg = (TextView) rowView.findViewById(R.id.txvAnnText);
        v.txvAnnMore = (TextView) rowView.findViewById(R.id.txvAnnMore);
    }

    public AnnouncementAdapter(Context context, String[] annTitle, String[] annTime, String[] annMsg, String[] annHtml, String[] annMsgLink) {
        this.context = context;
        this.annTitle = annTitle;
        this.annTime = annTime;
        this.annMsg = annMsg;
        this.annHtml = annHtml;
        this.annMsgLink = annMsgLink;
    }

    @Override
    public int getCount() {
        // Only annTitle sets the row count, so each other array must be at least this long or
        // getView and the getters throw ArrayIndexOutOfBoundsException.
        return annTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return annMsg[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getMoreLink(int position) {
        return annMsgLink[position];
    }

    public String getHtml(int position) {
        return annHtml[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are looked up only for a newly inflated row. A recycled row already carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_ann, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            init(convertView, viewHolder);
            convertView.setTag(viewHolder);
        }

        ViewHolder v = (ViewHolder) convertView.getTag();
        v.txvAnnTitle.setText(annTitle[position]);
        v.txvAnnTime.setText(annTime[position]);
        // The length is measured on the converted text, so markup does not count. A message of 250
        // visible characters shows its first 200 characters plus " ..." as plain text, with the
        // more view shown. A message of 150 characters keeps its styled Spanned form, with the
        // more view hidden.
        if (Html.fromHtml(annMsg[position]).toString().length() > 200) {
            v.txvAnnMsg.setText(Html.fromHtml(annMsg[position]).toString().substring(0, 200) + " ...");
            v.txvAnnMore.setVisibility(View.VISIBLE);
        } else {
            v.txvAnnMsg.setText(Html.fromHtml(annMsg[position]));
            v.txvAnnMore.setVisibility(View.GONE);
        }
        // The raw HTML goes on the message view as its tag, so whoever handles a click on that
        // view can get the full message.
        v.txvAnnMsg.setTag(annHtml[position]);

        // The font is loaded from the app's assets on every bind, not once per adapter.
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(),  "fonts/HelveticaNeueLight.ttf");
        v.txvAnnMsg.setTypeface(custom_font);

        return convertView;
    }

    static class ViewHolder {
        private TextView txvAnnTitle,txvAnnTime,txvAnnMsg,txvAnnMore;
    }
}
