/*
 * Shows poll options as rows built from three parallel arrays by position: option text, percentage
 * and whether the option can be picked. getView inflates a fresh list_poll row per call, so the
 * visibility and size changes it makes never reach another row.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tht.mobil.R;

public class PollAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private String[] text, perc;
    private Boolean[] isSelectable;
    private ImageView imgPollSelect;
    private TextView txvPollOptText,txvPollPerc;

    private void init(View view){
        imgPollSelect = (ImageView)view.findViewById(R.id.cbxPollSelect);
        txvPollOptText = (TextView)view.findViewById(R.id.txvPollOptText);
        txvPollPerc = (TextView)view.findViewById(R.id.txvPollPerc);
    }
    public PollAdapter(Context context, Boolean[] isSelectable, String[] text,String[] perc) {
        super();
        this.context = context;
        this.isSelectable = isSelectable;
        this.text = text;
        this.perc = perc;
    }

    @Override
    public int getCount() {
        return text.length;
    }

    @Override
    public Object getItem(int i) {
        return text[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View polll = inflater.inflate(R.layout.list_poll, viewGroup, false);
        init(polll);
        txvPollOptText.setText(text[position]);
        txvPollPerc.setText(perc[position]);
        // Selectable options show the select image and hide the percentage; a null entry throws
        // NullPointerException when unboxed.
        if(isSelectable[position]) {
            imgPollSelect.setVisibility(View.VISIBLE);
            txvPollPerc.setVisibility(View.GONE);
        }
        else{
            // Read-only options give the image a 0 by 0 size instead, so it takes no room and the
            // percentage stays visible.
            imgPollSelect.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
        }
        return polll;
    }
}
