/*
 * Shows chat messages in a list, one ChatMessage per row. A parallel myMsg list marks the rows
 * that belong to the current user. Each getView call inflates a new list_chatmsg row, binds its
 * views into adapter fields, and renders either a grey italic placeholder for a deleted message or
 * the message's user, text and date. Own messages are aligned to the end and get the outgoing
 * balloon background. setChatMsg wraps the links matched by JSHandler's pattern in image or anchor
 * HTML and passes the result to HtmlMethodsHandler along with the row's views. Text with no links
 * is set directly.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tht.mobil.R;
import com.evbetec.handlers.HtmlMethodsHandler;
import com.evbetec.mobil.ChatMessage;
import com.evbetec.mobil.JSHandler;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMessagesAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Indexed the same way as the adapter's items, so it must be at least as long as the message
     * list.
     */
    private ArrayList<Boolean> myMsg;
    /**
     * Holds the item from the latest getView call, and the view fields below point at that row.
     */
    private ChatMessage message;
    private Activity activity;

    private LinearLayout llTxvConvMsg;
    private LinearLayout lytConv_parent;
    private RelativeLayout lytConv;
    private TextView txvConvUser, txvConvMsg, txvConvDate;

    private void init(View rowView) {
        lytConv_parent = rowView.findViewById(R.id.lytConv_parent);
        lytConv = rowView.findViewById(R.id.lytConv);
        txvConvUser = rowView.findViewById(R.id.txvConvUser);
        txvConvMsg = rowView.findViewById(R.id.txvConvMsg);
        txvConvDate = rowView.findViewById(R.id.txvConvDate);
        llTxvConvMsg = rowView.findViewById(R.id.llTxvConvMsg);
    }

    public ChatMessagesAdapter(Context context,Activity activity, ArrayList<ChatMessage> message, ArrayList<Boolean> myMsg) {
        super(context, 0, message);
        this.myMsg = myMsg;
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        message = getItem(position);

        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_chatmsg, parent, false);
        init(rowView);

        // A deleted message hides the user line and shows the placeholder with the user name on a
        // second line. The date and the own-message alignment still apply.
        if (message.getDeleted()) {
            txvConvUser.setVisibility(View.GONE);
            txvConvMsg.setTypeface(txvConvMsg.getTypeface(), Typeface.ITALIC);
            txvConvMsg.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
            txvConvMsg.setText("Mesaj silindi.\n" + message.getUser());
            txvConvDate.setText(message.getDate());

            if (myMsg.get(position)) {
                lytConv_parent.setGravity(Gravity.END);
                lytConv.setBackgroundResource(R.drawable.pushbullet_balloon_outgoing_normal);
            }

        } else {
            txvConvUser.setText(message.getUser());
            // Only the last '~'-separated segment is the message text itself
            setChatMsg(message.getMsg().split("[~]")[message.getMsg().split("[~]").length - 1]);
            // A date ending in "~" marks a message that had several segments. For "a~b", the row
            // shows "b" and the date followed by "~".
            if (message.getMsg().split("[~]").length > 1) {
                txvConvDate.setText(message.getDate() + "~");
            } else {
                txvConvDate.setText(message.getDate());
            }

            if (myMsg.get(position)) {
                lytConv_parent.setGravity(Gravity.END);
                lytConv.setBackgroundResource(R.drawable.pushbullet_balloon_outgoing_normal);
            }
        }
        return rowView;
    }

    private void setChatMsg(String msg) {
        ArrayList<String> links = new ArrayList<>();
        // The link pattern is fetched and compiled again for every message.
        String linkRegex = new JSHandler().getLinkRegexExt();
        Pattern p = Pattern.compile(linkRegex, Pattern.MULTILINE);
        Matcher m = p.matcher(msg);
        // Collects every match in order of appearance. The loop below depends on that order to
        // move forward through msg.
        while (m.find()) {
            links.add(m.group());
        }

        if (links.size() != 0) {
            // Image links become <img> tags, all other links become anchors. Each link replaces
            // only its own place, the first after the tags already made, so a repeated link or
            // one that starts another is never wrapped twice.
            int from = 0;
            for (String link : links) {
                int at = msg.indexOf(link, from);
                String rest = msg.substring(at + link.length());
                msg = msg.substring(0, at);
                // The extension is the text after the last dot, compared case-sensitively.
                // "x/pic.png" becomes an image, while "x/pic.PNG" or a link with no dot becomes an
                // anchor.
                if (link.split("[.]")[link.split("[.]").length - 1].equals("png") || link.split("[.]")[link.split("[.]").length - 1].equals("jpg") || link.split("[.]")[link.split("[.]").length - 1].equals("gif")) {
                    msg += "<img src=\"" + link + "\">";
                } else {
                    msg += "<a href=\"" + link + "\">" + link + "</a>";
                }
                // from now points just past the inserted tag. For "go a.png", from becomes 3 + 18
                // = 21, so the next search skips the tag's own copy of the link.
                from = msg.length();
                msg += rest;
            }

            // Hands over the built HTML, the message view, its container and the balloon layout,
            // with a black colour string and two flags.
            new HtmlMethodsHandler(activity,getContext()).HandleImages(msg, txvConvMsg, llTxvConvMsg, getContext(), lytConv, "#000000", false, true);
        } else {
            // With no links, the text is set as is, without HTML parsing.
            txvConvMsg.setText(msg);
        }
    }

}
