/*
 * Lists topics from parallel string arrays in the forum-categories row layout, hiding four views
 * of that layout that topic rows do not use. getView inflates a new row on every call, init points
 * the shared view fields at it, and then each field is filled. The icon is picked by
 * topicStateHandle from the image source string, important titles turn red, and link strings are
 * kept as view tags. getTpcLink, getFrmLink and getMainMsgLink return the same links by position.
 */
package com.evbetec.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tht.mobil.R;

/**
 * mesaj listesi adaptoru
 */

public class UserMsgsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private String[]
            imgsrc,tpctitle,tpclink,tpcfrm,tpcfrmlink,tpcinfo,tpcmainmsg,tpcmainmsglink,tpci;

    /**
     * These view fields are shared by all rows and only point at the row inflated by the latest
     * getView call.
     */
    private ImageView img;

    private TextView txvFrmTpcTitle,txvFrmTopicForum,txvFrmTpcInfo,txvFrmTpcMainMsg,txvFrmFTTime,txvFrmSubCatList,txvFrmSubCat,txvFrmOnlineCount;

    public UserMsgsAdapter(Context context, String[] imgsrc, String[] tpctitle, String[] tpclink, String[] tpcfrm,
                           String[] tpcfrmlink, String[] tpcinfo, String[] tpcmainmsg, String[] tpcmainmsglink, String[] tpci) {
        this.context = context;
        this.imgsrc=imgsrc;
        this.tpctitle=tpctitle;
        this.tpclink=tpclink;
        this.tpcfrm=tpcfrm;
        this.tpcfrmlink=tpcfrmlink;
        this.tpcinfo=tpcinfo;
        this.tpcmainmsg=tpcmainmsg;
        this.tpcmainmsglink=tpcmainmsglink;
        this.tpci=tpci;
    }

    @Override
    public int getCount() {
        // The count comes from tpctitle, so every other array getView reads must be at least as
        // long.
        return tpctitle.length;
    }

    @Override
    public Object getItem(int position) {
        return tpctitle[position];
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    public String getTpcLink(int position)
    {
        return tpclink[position];
    }
    public String getFrmLink(int position)
    {
        return tpcfrmlink[position];
    }
    public String getMainMsgLink(int position)
    {
        return tpcmainmsglink[position];
    }

    private void init(View convertView) {

        txvFrmTpcTitle = (TextView) convertView.findViewById(R.id.txvFrmCatTitle);
        txvFrmTpcInfo = (TextView) convertView.findViewById(R.id.txvFrmFTLastPost);
        txvFrmTopicForum = (TextView) convertView.findViewById(R.id.txvFrmInfo);
        txvFrmTpcMainMsg = (TextView) convertView.findViewById(R.id.txvFrmFirstTopic);
        img = (ImageView) convertView.findViewById(R.id.imgFrmCat);
        txvFrmFTTime = (TextView) convertView.findViewById(R.id.txvFrmFTTime);
        txvFrmSubCatList = (TextView) convertView.findViewById(R.id.txvFrmSubCatList);
        txvFrmSubCat = (TextView) convertView.findViewById(R.id.txvFrmSubCat);
        txvFrmOnlineCount = (TextView) convertView.findViewById(R.id.txvFrmOnlineCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh inflation on each call means the red colour set on an important title never
        // carries over to another row.
        convertView = inflater.inflate(R.layout.list_forumcategories, viewGroup, false);
        init(convertView);

        // INVISIBLE keeps the space of these layout views while leaving them blank.
        txvFrmFTTime.setVisibility(View.INVISIBLE);
        txvFrmSubCatList.setVisibility(View.INVISIBLE);
        txvFrmSubCat.setVisibility(View.INVISIBLE);
        txvFrmOnlineCount.setVisibility(View.INVISIBLE);

        img.setImageResource(topicStateHandle(imgsrc[position]));
        // Both the plain word and its entity-escaped spelling mark a topic as important, so the
        // title turns red in either case.
        if (tpci[position].contains("Önemli") || tpci[position].contains("Ouml;nemli"))
        {
            txvFrmTpcTitle.setTextColor(Color.parseColor("#DF0101"));
        }
        txvFrmTpcTitle.setText(tpctitle[position]);
        txvFrmTpcTitle.setTag(tpclink[position]);
        txvFrmTopicForum.setText(tpcfrm[position]);
        txvFrmTopicForum.setTag(tpcfrmlink[position]);
        txvFrmTpcInfo.setText(tpcinfo[position]);
        txvFrmTpcMainMsg.setText(tpcmainmsg[position]);
        txvFrmTpcMainMsg.setTag(tpcmainmsglink[position]);

        return convertView;
    }

    /**
     * The checks run in order and the first match wins, falling back to thread1 when none match.
     * For example, a source ending in thread_hot_lock.gif skips the first two checks, because
     * neither pattern is a substring of it, and returns thread_hot_lock2. A source ending in
     * thread_new.gif matches nothing and returns thread1.
     */
    private int topicStateHandle(String state)
    {
        int result = R.drawable.thread1;
        if(state.contains("thread_hot.gif"))
        {
            result=R.drawable.thread_hot2;
        }
        else if(state.contains("thread_dot_hot.gif"))
        {
            result=R.drawable.thread_dot_hot2;
        }
        else if(state.contains("thread_hot_lock.gif"))
        {
            result=R.drawable.thread_hot_lock2;
        }
        else if(state.contains("thread.gif"))
        {
            result=R.drawable.thread1;
        }
        return result;
    }
}
