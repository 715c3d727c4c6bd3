/*
 * Renders a conversation as chat bubbles, one per entry of msgs. getView passes each message
 * through XWebReq.HTMLSpecialChars and swaps smilie image tags for alt text taken from the jsoup
 * document. LoadMsg then picks the bubble side and background by a "Sender:" marker and trims
 * leading newlines. setTextViewHTML parses the result as HTML and rewires each link to open
 * through an ACTION_VIEW intent. The text each row ends up showing is cached in shown for getMsg;
 * msgsalt is only read back through getSalt.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tht.mobil.R;
import com.evbetec.mobil.XWebReq;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;

public class ConversationAdapter extends BaseAdapter {
    private Context context;
    private String[] msgs;
    private String msg;
    private String sender;
    private LayoutInflater inflater;
    private String[] msgsalt;
    private Document document;
    private String[] shown;

    static class ViewHolder{
        private TextView txvMsg;
        private LinearLayout lytBbbl;
        private LinearLayout lytBblP;
    }

    private void init(View view, ViewHolder iView){
        iView.txvMsg = (TextView)view.findViewById(R.id.txvConvMsg);
        iView.lytBbbl = (LinearLayout) view.findViewById(R.id.lytBubble);
        iView.lytBblP = (LinearLayout) view.findViewById(R.id.lytBubble_parent);
    }

    public ConversationAdapter(Context context, String[] msgs, String sender, String[] msgsalt,Document document) {
        this.context = context;
        this.msgs = msgs;
        this.sender = sender;
        this.msgsalt = msgsalt;
        this.document = document;
        // Every slot starts null and is filled only once getView has drawn that position, so
        // getMsg returns null for rows never shown.
        this.shown = new String[msgs.length];
    }

    @Override
    public int getCount() {
        return msgs.length;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /** The text that the bubble at position shows, as getView last rendered it. */
    public String getMsg(int position){
        return shown[position];
    }

    /**
     * getSent, getReceived and getItem all return the same value, the message passed through
     * HTMLSpecialChars, whichever side its bubble is on.
     */
    public String getSent(int position) {
        return new XWebReq().HTMLSpecialChars(msgs[position]);
    }

    public String getReceived(int position) {
        return new XWebReq().HTMLSpecialChars(msgs[position]);
    }

    public String getSalt(int position) {
        return this.msgsalt[position];
    }

    @Override
    public Object getItem(int position) {
        return new XWebReq().HTMLSpecialChars(msgs[position]);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder itemView;
        if(view == null) {
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_conv_messages, viewGroup, false);
            itemView = new ViewHolder();
            init(view,itemView);
            view.setTag(itemView);
        }else{
            itemView = (ViewHolder)view.getTag();
        }
        msg = new XWebReq().HTMLSpecialChars(msgs[position]);
        if(!msg.contains("smilieid")) {
            msg = msg.replaceAll("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"[0-9]+\" class=\"inlineimg\" />", "");
            LoadMsg(itemView, msg);
        }else{
            try {
                // replace each smilie image with the alt text of the matching smilie element
                Pattern p = Pattern.compile("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"[0-9]+\" class=\"inlineimg\" />");
                Matcher m = p.matcher(msg);
                // For each match the id is cut out by stripping the text before and after the
                // digits: a tag ending smilieid="12" class="inlineimg" /> gives "12", and the
                // element "smilie_12" supplies the alt text. msg.replace swaps every copy of that
                // exact tag at once.
                while(m.find()){
                    String smilieId = m.group().replaceAll("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"","").replace("\" class=\"inlineimg\" />","").trim();
                    msg = msg.replace(m.group(),document.getElementById("smilie_"+smilieId).attr("alt"));
                }
            }
            catch(Exception ne){
                ne.printStackTrace();
            }
            // Runs even when the loop stops early, for example when getElementById returns null
            // for a missing smilie element and attr throws; any image tags still left are stripped
            // so no raw markup reaches the bubble.
            msg = msg.replaceAll("<img src=\"(.+?)\" border=\"0\" alt=\"\" title=\"(.+?)\" smilieid=\"[0-9]+\" class=\"inlineimg\" />", "");
            LoadMsg(itemView, msg);
        }
        // Read back from the TextView rather than msg, so the cache holds the rendered text with
        // HTML markup and the "Sender:" marker already gone.
        shown[position] = itemView.txvMsg.getText().toString();
        return view;
    }

    private void LoadMsg(ViewHolder vH,String msg){
        vH.lytBblP.setFocusable(false);
        vH.lytBblP.setFocusableInTouchMode(false);
        vH.lytBbbl.setFocusable(false);
        vH.lytBbbl.setFocusableInTouchMode(false);
        // A message containing "Sender:" anywhere is drawn as the user's own, as bubble2 aligned
        // to the end; "Sender:\n" is stripped first so the newline after the marker goes too.
        if(msg.contains("Sender:")){
            vH.lytBbbl.setBackgroundResource(R.drawable.bubble2);
            vH.lytBblP.setGravity(Gravity.END);
            String svd = msg.replace("Sender:\n","").replace("Sender:","");
            setTextViewHTML(vH.txvMsg,svd);
        }else {
            vH.lytBbbl.setBackgroundResource(R.drawable.bubble1);
            vH.lytBblP.setGravity(Gravity.START);
            try {
                // Messages shorter than four characters make substring throw, and the catch shows
                // them unchanged. Example: "\nHi there" has a newline in its first four characters
                // and no "\n\n", so ifx keeps the leading newline and loses its first character,
                // giving "Hi there". replace("\n\n", "") drops every double newline in the text,
                // not only leading ones.
                if (msg.substring(0, 4).contains("\n")) {
                    String ifx = msg.replace("\n\n", "");
                    if(ifx.substring(0,4).contains("\n")){
                        ifx = ifx.substring(1,ifx.length());
                    }
                    setTextViewHTML(vH.txvMsg, ifx);
                } else {
                    setTextViewHTML(vH.txvMsg, msg);
                }
            }catch(Exception ex){
                ex.printStackTrace();
                setTextViewHTML(vH.txvMsg, msg);
            }

        }
        vH.txvMsg.setFocusable(false);
        vH.txvMsg.setFocusableInTouchMode(false);
    }
    private void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0,
                sequence.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setLinksClickable(true);
        text.setClickable(true);
        // LinkMovementMethod routes taps to the ClickableSpans; setting it can make the TextView
        // focusable, so focus is switched off afterwards to leave clicks and focus with the list
        // row.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setFocusable(false);
        text.setFocusableInTouchMode(false);
    }

    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The range is read before the URLSpan is removed, since a detached span has no start or
        // end; the anonymous span keeps the URLSpan only to read its URL on click.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                openInBrowser(span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strBuilder.removeSpan(span);
    }
    private void openInBrowser(final String url){
        // Failures such as no app handling the URI are caught and only logged, so a bad link does
        // nothing visible.
        try{
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            context.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
