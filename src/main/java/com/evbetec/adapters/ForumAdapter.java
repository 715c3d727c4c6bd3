/*
 * Fills a forum topic list from eleven parallel String arrays indexed by row position; getCount
 * follows tpctitle, so every other array must be at least that long. getView inflates a fresh
 * list_forumcategories row on each call, hides the three category-only views and fills the rest.
 * It also stores each topic, sender and last-sender link as the tag of the matching TextView.
 * getTopicLink, getTopicName, getSenderLink and getLastSenderLink read the same arrays back by
 * position.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tht.mobil.R;

public class ForumAdapter extends BaseAdapter {
    private Context context;
    private String[] tpctitle, tpcsender, tpctime, tpclastsender, tpcanswers,tpcview,tpclink,tpcsenderlink,tpclastsenderlink,tpcstate,tpci;
    private LayoutInflater inflater;
    /**
     * These view fields are shared by the whole adapter and rebound by init on every getView call,
     * so they only refer to the row currently being built.
     */
    private TextView txvTpcTitle,txvFrmOnlineCount, txvTpcSender,txvTpcTime,txvTpcLastSender,txvTpcAnswersAndView,txvFrmSubCatList,txvFrmSubCat;
    private ImageView imgTopic;

    private void init(View view){
        txvTpcTitle = (TextView)view.findViewById(R.id.txvFrmCatTitle);
        txvFrmOnlineCount = (TextView)view.findViewById(R.id.txvFrmOnlineCount);
        txvTpcSender = (TextView)view.findViewById(R.id.txvFrmInfo);
        txvTpcTime = (TextView)view.findViewById(R.id.txvFrmFirstTopic);
        txvTpcLastSender = (TextView)view.findViewById(R.id.txvFrmFTTime);
        txvTpcAnswersAndView = (TextView)view.findViewById(R.id.txvFrmFTLastPost);
        txvFrmSubCatList = (TextView)view.findViewById(R.id.txvFrmSubCatList);
        txvFrmSubCat = (TextView)view.findViewById(R.id.txvFrmSubCat);
        imgTopic = (ImageView)view.findViewById(R.id.imgFrmCat);
    }

    public ForumAdapter(Context context, String[] tpctitle, String[] tpcsender, String[] tpctime, String[] tpclastsender, String[] tpcanswers, String[] tpcview,String[] tpclink,String[] tpcsenderlink,String[] tpclastsenderlink,String[] tpcstate,String[] tpci) {
        this.context = context;
        this.tpctitle = tpctitle;
        this.tpcsender = tpcsender;
        this.tpctime = tpctime;
        this.tpclastsender = tpclastsender;
        this.tpcanswers = tpcanswers;
        this.tpcview = tpcview;
        this.tpclink = tpclink;
        this.tpcsenderlink = tpcsenderlink;
        this.tpclastsenderlink = tpclastsenderlink;
        this.tpcstate = tpcstate;
        this.tpci = tpci;
    }

    @Override
    public int getCount() {
        return tpctitle.length;
    }

    @Override
    public Object getItem(int i) {
        return tpctitle[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public String getTopicLink(int position){
        return this.tpclink[position];
    }

    public String getTopicName(int position){
        return this.tpctitle[position];
    }
    public String getSenderLink(int position){
        return this.tpcsenderlink[position];
    }
    public String getLastSenderLink(int position){
        return this.tpclastsenderlink[position];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused; each call inflates a new row, so a setting such as the red
        // title colour can't carry over from an earlier position.
        view = inflater.inflate(R.layout.list_forumcategories,viewGroup,false);
        init(view);
        // Any exception, such as a short array or a null tpcstate, is logged and stops filling at
        // that point; later views keep their layout defaults and the row is still returned.
        try {
            txvFrmOnlineCount.setVisibility(View.GONE);
            txvFrmSubCatList.setVisibility(View.GONE);
            txvFrmSubCat.setVisibility(View.GONE);
            txvTpcTime.setTextSize(12);
            txvTpcTime.setTypeface(txvTpcTime.getTypeface(), Typeface.ITALIC);
            txvTpcLastSender.setTextSize(13);
            txvTpcLastSender.setTypeface(txvTpcLastSender.getTypeface(), Typeface.BOLD);
            imgTopic.setImageResource(topicStateHandle(tpcstate[position]));
            // The title turns red when tpci holds any of the three marker strings; otherwise it
            // keeps the layout's colour.
            if(tpci[position].contains("\u00d6nemli")||     tpci[position].contains("Ouml;nemli") || tpci[position].contains("\u2502<font color=\"red\"><u>\ufffdnemli</u></font>\u2502")) {
                txvTpcTitle.setTextColor(Color.parseColor("#DF0101"));
            }
            txvTpcTitle.setText(tpctitle[position]);
            txvTpcTitle.setTag(tpclink[position]);
            txvTpcSender.setText(tpcsender[position]);
            txvTpcSender.setTag(tpcsenderlink[position]);
            txvTpcTime.setText(tpctime[position]);
            txvTpcLastSender.setText(tpclastsender[position]);
            txvTpcLastSender.setTag(tpclastsenderlink[position]);
            // Answer and view counts are joined into one line in that fixed order.
            txvTpcAnswersAndView.setText("Cevaplar: "+tpcanswers[position]+" G\u00f6r\u00fcnt\u00fclenme: "+tpcview[position]);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * None of the three file names contains another, so the order of the checks doesn't change the
     * result; "thread_hot_lock.gif" fails the first test because "thread_hot_" is not
     * "thread_hot.". Any other state, such as "thread_lock.gif", falls back to thread1.
     */
    private int topicStateHandle(String cstate) { // topic state işleme
        int images = R.drawable.thread1;
        if (cstate.contains("thread_hot.gif")) {
            images = R.drawable.thread_hot2;
        } else if (cstate.contains("thread_dot_hot.gif")) {
            images = R.drawable.thread_dot_hot2;
        } else if (cstate.contains("thread_hot_lock.gif")) {
            images = R.drawable.thread_hot_lock2;
        }
        return images;
    }
}
