/*
 * Builds one row per post of a topic from about twenty parallel string arrays, all read at the
 * same position. getView inflates a new list_curtopic row on every call, lets init point the
 * shared view fields at that row, then fills them. It hides the thank button and thankers line
 * when their value is "-" and shows the edit button only for a longer edit URL. Signature and body
 * HTML go to HtmlMethodsHandler for rendering, and a more-info button toggles extra user details.
 * The public getters return the raw strings by position so click handlers can act on a row.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tht.mobil.R;
import com.evbetec.handlers.HtmlMethodsHandler;

/**
 * adapter for current topic
 */

public class TopicMsgsAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    private Handler handler;
    private LayoutInflater inflater;

    private String[]
            username,onlinestate,rank,regdate,msgcount,topiccount,thnk1,signature,topicmain,userpic,thankers,thankid,replylink,senddate,userlink,reporturl,editurl,thnk2;

    private String[]
            topicsalt,sigsalt;

    /**
     * These view fields are shared by all rows, and init overwrites them on every getView call.
     * The more-info listener copies its row's views into locals, so it toggles its own row.
     */
    private ImageView imgUserPic,btnThnkMsg,btnReportMsg,btnReplyMsg,btnEditMsg;

    private RelativeLayout rl1UserTopic,rlUserInfo;
    private LinearLayout rlUserTopic,rlUserTopicSig,rlUserMoreInfo;

    private ImageButton btnMoreInfo;

    private TextView txvUserName,txvUserOnlineState,txvUserRank,txvUserRegDate,txvUserMsgCount,txvUserTopicCount,txvUserThnk1,txvUserThnk2,
            txvUserSignature,txvTopicMain,txvThankers,txvSendDate;

    public TopicMsgsAdapter(Context context,
                          Activity activity,
                          String[] username,
                          String[] onlinestate,
                          String[] rank,
                          String[] regdate,
                          String[] msgcount,
                          String[] topiccount,
                          String[] thnk1,
                          String[] thnk2,
                          String[] signature,
                          String[] topicmain,
                          String[] userpic,
                          String[] thankers,
                          String[] thankid,
                          String[] replylink,
                          String[] senddate,
                          String[] topicsalt,
                          String[] sigsalt,
                          String[] userlink,
                          String[] reporturl,
                          String[] editurl) {
        this.context=context;
        // The handler is bound to the activity's main looper, so anything posted through
        // runOnUiThread runs on the UI thread whatever thread calls it.
        handler = new Handler(activity.getMainLooper());
        this.activity=activity;
        this.username=username;
        this.onlinestate=onlinestate;
        this.rank=rank;
        this.regdate=regdate;
        this.msgcount=msgcount;
        this.topiccount=topiccount;
        this.thnk1=thnk1;
        this.thnk2=thnk2;
        this.signature=signature;
        this.topicmain=topicmain;
        this.userpic=userpic;
        this.thankers=thankers;
        this.thankid=thankid;
        this.replylink=replylink;
        this.senddate=senddate;
        this.topicsalt=topicsalt;
        this.sigsalt=sigsalt;
        this.userlink=userlink;
        this.reporturl=reporturl;
        this.editurl=editurl;
    }

    @Override
    public int getCount() {
        // The count comes from username, so every array that getView reads without a try block
        // must have at least as many entries, or the row throws.
        return username.length;
    }

    @Override
    public Object getItem(int position) {
        return topicmain[position];
    }
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell posts apart.
        return 0;
    }
    public String getUserName(int position)
    {
        return username[position];
    }
    public String getThankId(int position)
    {
        return thankid[position];
    }
    public String getReplyLink(int position)
    {
        return replylink[position];
    }
    public String getReportUrl(int position)
    {
        return reporturl[position];
    }
    public String getEditUrl(int position)
    {
        return editurl[position];
    }

    /**
     * Must run before any field is used in getView, because the fields are only correct for the
     * row inflated just before.
     */
    private void init(View convertView) {

        imgUserPic = (ImageView) convertView.findViewById(R.id.imgUserPic);
        txvUserName = (TextView) convertView.findViewById(R.id.txvUserName);
        txvUserOnlineState = (TextView) convertView.findViewById(R.id.txvUserOnlineState);
        txvUserRank = (TextView) convertView.findViewById(R.id.txvUserRank);
        txvUserRegDate = (TextView) convertView.findViewById(R.id.txvUserRegDate);
        txvUserMsgCount = (TextView) convertView.findViewById(R.id.txvUserMsgCount);
        txvUserTopicCount = (TextView) convertView.findViewById(R.id.txvUserTopicCount);
        txvUserThnk1 = (TextView) convertView.findViewById(R.id.txvUserThnk1);
        txvUserThnk2 = (TextView) convertView.findViewById(R.id.txvUserThnk2);
        txvUserSignature = (TextView) convertView.findViewById(R.id.txvUserSignature);
        txvTopicMain = (TextView) convertView.findViewById(R.id.txvTopicMain);
        txvThankers = (TextView) convertView.findViewById(R.id.txvThankers);
        btnThnkMsg = (ImageView) convertView.findViewById(R.id.btnThnkMsg);
        btnReplyMsg = (ImageView) convertView.findViewById(R.id.btnReplyMsg);
        txvSendDate = (TextView) convertView.findViewById(R.id.txvUserSendDate);
        btnReportMsg = (ImageView) convertView.findViewById(R.id.btnReportMsg);
        btnEditMsg = (ImageView) convertView.findViewById(R.id.btnEditMsg);
        rlUserTopic = (LinearLayout) convertView.findViewById(R.id.rlUserTopic);
        rlUserTopicSig = (LinearLayout) convertView.findViewById(R.id.rlUserTopicSig);
        rlUserMoreInfo = (LinearLayout) convertView.findViewById(R.id.rlUserMoreInfo);
        btnMoreInfo = (ImageButton) convertView.findViewById(R.id.btnMoreInfo);

        //asıl layout
        rlUserInfo = (RelativeLayout) convertView.findViewById(R.id.rlUserInfo);
        rl1UserTopic = (RelativeLayout) convertView.findViewById(R.id.rl1UserTopic);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The passed convertView is replaced by a fresh inflation each time. For that reason no
        // strike-through, GONE visibility or tag from an earlier post can leak into this row, and
        // nothing has to be reset.
        convertView = inflater.inflate(R.layout.list_curtopic, viewGroup, false);
        init(convertView);

        // The name is parsed as HTML, and the user's profile link is kept as the name view's tag.
        txvUserName.setText(Html.fromHtml(username[position]));
        txvUserName.setTag(userlink[position]);
        txvUserOnlineState.setText(onlinestate[position]);
        txvUserRank.setText(rank[position]);
        txvUserRegDate.setText(regdate[position]);
        txvUserMsgCount.setText(msgcount[position]);
        txvUserTopicCount.setText(topiccount[position]);
        txvUserThnk1.setText(thnk1[position]);
        // The first thanks view carries the post body as its tag.
        txvUserThnk1.setTag(topicmain[position]);
        txvUserThnk2.setText(thnk2[position]);
        // The raw signature goes, with its text view and containers, to HandleImages, the same
        // call later used for the post body.
        new HtmlMethodsHandler(activity,this.context).HandleImages(signature[position],txvUserSignature,rlUserTopicSig,this.context,rl1UserTopic,"#999999",true,false);

        txvTopicMain.setText(Html.fromHtml(topicmain[position]));
        txvTopicMain.setTag(topicsalt[position]);
        txvUserSignature.setTag(sigsalt[position]);
        try {
            // A report URL array shorter than the row count is caught here, and the button's tag
            // is set to an empty string instead.
            btnReportMsg.setTag(reporturl[position]);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            btnReportMsg.setTag("");
        }

        // kullanıcı engellendiyse
        if (rank[position].contains("Forumdan Uzaklaştırıldı") || username[position].contains("#585858"))
        {
            txvUserName.setPaintFlags(txvUserName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // A thankers value of "-" means there is none, and the view is removed from layout with
        // GONE.
        if(!thankers[position].equals("-"))
        {
            txvThankers.setText(Html.fromHtml(thankers[position]));
        }
        else
            txvThankers.setVisibility(View.GONE);
        // The same "-" marker hides the thank button; otherwise its tag holds the thank id for the
        // click handler.
        if (!thankid[position].equals("-"))
        {
            btnThnkMsg.setTag(thankid[position]);
        }
        else
            btnThnkMsg.setVisibility(View.GONE);
        try {
            // A missing reply link is printed and leaves the button with no tag.
            btnReplyMsg.setTag(replylink[position]);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try {
            // The avatar is loaded through GetImageWithGlide; any exception is printed and the
            // image view stays as inflated.
            new HtmlMethodsHandler(activity,this.context).GetImageWithGlide(userpic[position],imgUserPic,true,false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        txvSendDate.setText(senddate[position]);
        // Only a value longer than one character counts as an edit URL. For example, "" or "-"
        // hides the button and clears its tag.
        if (editurl[position].length()>1)
        {
            btnEditMsg.setVisibility(View.VISIBLE);
            btnEditMsg.setTag(editurl[position]);
        }
        else
        {
            btnEditMsg.setVisibility(View.GONE);
            btnEditMsg.setTag("");
        }

        // Before rendering, the body is cleaned: the resize notice text is dropped, the inline
        // view-post image becomes ">", and the quote table's opening and closing tags become
        // horizontal rule lines.
        new HtmlMethodsHandler(activity,this.context).HandleImages(topicmain[position].replace("Resim yeniden boyutlandırıldı, orjinalini görmek için tıklayın.","")
                .replace("<img class=\"inlineimg\" src=\"https://www.evbetec.org/images/buttons/viewpost.gif\" border=\"0\" alt=\"Mesajı g&ouml;ster\" />",">")
                .replace("<table cellpadding=\"6\" cellspacing=\"0\" border=\"0\" width=\"100%\">","─────────────────────")
                .replace("</table>","─────────────────────"),txvTopicMain,rlUserTopic,this.context,rl1UserTopic,"#999999",true,false);


        final LinearLayout rlUserMoreInfo = this.rlUserMoreInfo;
        final ImageButton btnMoreInfo = this.btnMoreInfo;
        final RelativeLayout rlUserInfo = this.rlUserInfo, rl1UserTopic = this.rl1UserTopic;
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New layout params are built on each click and replace the topic block's params
                // completely, so only the margin and rule set below apply.
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                fadeInAnimation.setDuration(500);
                // rlUserInfo gets a new 500 ms fade-in animation on every toggle, in either
                // direction.
                rlUserInfo.setAnimation(fadeInAnimation);
                // Expanding shows the extra info, switches the icon to expand2 and moves the topic
                // block below the user info with a top margin of 10.
                if (rlUserMoreInfo.getVisibility()==View.GONE)
                {
                    rlUserMoreInfo.setVisibility(View.VISIBLE);
                    btnMoreInfo.setImageResource(R.drawable.expand2);
                    btnMoreInfo.setBackgroundResource(R.drawable.expand2);
                    rlParams.setMargins(10,10,5,0);
                    rlParams.addRule(RelativeLayout.BELOW,R.id.rlUserInfo);
                    rl1UserTopic.setLayoutParams(rlParams);
                }
                else
                {
                    // Collapsing hides the extra info, switches the icon to expand1 and puts the
                    // topic block to the end of the user info with a top margin of 25.
                    rlUserMoreInfo.setVisibility(View.GONE);
                    btnMoreInfo.setImageResource(R.drawable.expand1);
                    btnMoreInfo.setBackgroundResource(R.drawable.expand1);
                    rlParams.setMargins(10,25,5,0);
                    rlParams.addRule(RelativeLayout.END_OF,R.id.rlUserInfo);
                    rl1UserTopic.setLayoutParams(rlParams);
                }
            }
        });
        return convertView;
    }

    /**
     * Posts r to the main-looper handler made in the constructor, so it runs later on the UI
     * thread.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }
}
