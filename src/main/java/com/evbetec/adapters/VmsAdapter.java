/*
 * Turns parallel string arrays, one entry per message, into list rows for a message thread.
 * getView builds each row from scratch, starts the background GetImageFromNet task for the sender
 * image and for every https image tag in the message, and splits the message HTML into alternating
 * text and image views. The row widgets sit in adapter fields that init overwrites on every
 * getView call, so they only ever point at the row being built. Tapping a message image opens a
 * full-screen dialog with copy and browse buttons, and links in message text open through a view
 * intent started from the activity.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tht.mobil.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.senab.photoview.PhotoView;

public class VmsAdapter extends BaseAdapter {
    private Context context;
    /**
     * The arrays are indexed by row position; each must be at least as long as msg, whose length
     * sets the row count.
     */
    private String[] imglink;
    private String[] sender;
    private String[] senderlink;
    private String[] msg;
    private String[] msgsalt;
    private String[] time;
    private String[] convlink;
    private String threadName;
    private String[] editlink;
    private Activity activity;

    /**
     * Widgets of the row currently being built, set by init and read right after it in getView,
     * not kept per row.
     */
    private ImageView imgMsg;
    private TextView txvTitle;
    private TextView txvSender;
    private TextView txvTime;
    private TextView txvHour;
    private TextView txvDay;
    private LinearLayout lnMsg;

    private LayoutInflater inflater;

    private void init(View v){
        imgMsg = (ImageView) v.findViewById(R.id.imgMsg);
        txvTitle = (TextView) v.findViewById(R.id.txvMsgBaslik);
        txvSender = (TextView) v.findViewById(R.id.txvKullanici);
        txvTime = (TextView) v.findViewById(R.id.txvTarih);
        txvHour = (TextView) v.findViewById(R.id.txvSaat);
        txvDay = (TextView) v.findViewById(R.id.txvGun);
        lnMsg = (LinearLayout) v.findViewById(R.id.lnMsg);
    }

    /**
     * Keeps the caller's array references as they are, so later changes to those arrays show up on
     * the next getView call.
     */
    public VmsAdapter(final Context context, Activity activity, String[] imglink, String[] sender, String[] senderlink, String[] msg, String[] msgsalt, String[] time, String[] convlink, String threadName, String[] editlink) {
        this.context = context;
        this.imglink = imglink;
        this.sender = sender;
        this.senderlink = senderlink;
        this.msg = msg;
        this.msgsalt = msgsalt;
        this.time = time;
        this.convlink = convlink;
        this.threadName = threadName;
        this.editlink = editlink;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return msg.length;
    }

    @Override
    public Object getItem(int position) {
        return msg[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public String getMsg(int position) {
        return msg[position];
    }

    public String getSaltMsg(int position) {
        return msgsalt[position];
    }

    public String getSenderLink(int position) {
        return senderlink[position];
    }

    public String getConvLink(int position){
        return convlink[position];
    }

    public String getEditLink(int position){
        return editlink[position];
    }

    @Override
    public View getView(int position, View conView, ViewGroup viewGroup) {
        // conView is never reused and a fresh row is inflated on each call, so the views
        // HandleImages adds to lnMsg never pile up on a recycled row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_message, null);

        init(v);

        // The task's result is posted to the UI thread only after getView returns, so the
        // setImageResource(0) below clears the view first and does not wipe the downloaded sender
        // image.
        new GetImageFromNet(imglink[position],imgMsg).execute();
        lnMsg.setVisibility(View.VISIBLE);
        imgMsg.setImageResource(0);
        // Layout params are in pixels, so the sender image is 60 by 60 pixels whatever the screen
        // density.
        imgMsg.getLayoutParams().height = 60;
        imgMsg.getLayoutParams().width = 60;
        imgMsg.requestLayout();
        txvTitle.setText(Html.fromHtml(sender[position]));
        txvTitle.setTag(senderlink[position]);
        txvSender.setTextSize(14);
        txvSender.setTypeface(txvSender.getTypeface(), Typeface.BOLD);
        txvSender.setTag(msg[position]);
        txvTime.setText(time[position]);
        txvHour.setVisibility(View.GONE);
        txvDay.setVisibility(View.GONE);

        if (sender[position].contains("#585858"))
            txvTitle.setPaintFlags(txvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // With the trailing newline no match can end the string, because a match always ends at a
        // quote; split in HandleImages then always has text after the tag and never returns an
        // empty array.
        HandleImages(msgsalt[position] + "\n", txvSender, lnMsg, context);
        return v;
    }

    /**
     * Fetches the image at url off the UI thread and shows it in img afterwards; Glide's get()
     * blocks, which is why it sits in doInBackground. On any failure bitmap stays null, so img is
     * left empty but still gets the url as its tag.
     */
    private class GetImageFromNet extends AsyncTask<Void, Void, Void>{
        Bitmap bitmap;
        private String url;
        private ImageView img;
        public GetImageFromNet(String url, ImageView img){
            this.url = url;
            this.img = img;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                bitmap = Glide.with(context).load(url).asBitmap().into(-1, -1).get();
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                img.setImageBitmap(bitmap);
                img.setTag(url);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    // Splits the message into text views and image views, one image view per https image tag.
    private void HandleImages(String main, TextView txvMain, LinearLayout linearLayout, Context c) {
        Pattern pat = Pattern.compile("<img src=\"https(.+?)\"");
        Matcher m = pat.matcher(main);
        if (m.groupCount() == 0)
            setTextViewHTML(txvMain, main);
        else
            txvMain.setText("");
        // tempStr holds the part of the message not yet shown; each pass cuts off the text in
        // front of the current tag.
        String tempStr = main;
        while (m.find()) {
            String url = m.group().replace("<img src=", "").replace("\"", "");
            TextView txv = new TextView(c);
            txv.setTextColor(Color.parseColor("#FFFFFF"));
            txv.setTypeface(txv.getTypeface(), Typeface.BOLD);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lparam.rightMargin = 10;
            txv.setLayoutParams(lparam);
            setTextViewHTML(txv, tempStr.split(Pattern.quote(m.group()))[0].replaceAll("<img\\s+src\\s*=\\s*([\"'][^\"']+[\"']|[^>]+)>", ""));
            tempStr = tempStr.replace(tempStr.split(Pattern.quote(m.group()))[0], "");
            linearLayout.addView(txv);
            ImageView img = new ImageView(c);
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            try {
                new GetImageFromNet(url, img).execute();
            } catch (Exception ica) {
            }
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each image opens the full-screen viewer when tapped. Its tag holds the URL from the
            // start, so a tap before the download ends still has it.
            img.setTag(url);
            img.setOnClickListener(new imgOnClickHandler());
            linearLayout.addView(img);

        }
        // Whatever is left after the last tag, or the whole message when it has no https image,
        // goes into one final grey text view.
        TextView txv = new TextView(c);
        txv.setTextColor(Color.parseColor("#999999"));
        txv.setTypeface(txv.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparam.rightMargin = 10;
        txv.setLayoutParams(lparam);
        setTextViewHTML(txv, tempStr.replaceAll("<img\\s+src\\s*=\\s*([\"'][^\"']+[\"']|[^>]+)>", ""));
        linearLayout.addView(txv);
    }

    /**
     * The dialog shows the drawable the tapped view holds at that moment, so a tap before the
     * download ends opens an empty viewer with the url still shown.
     */
    private class imgOnClickHandler implements View.OnClickListener{
        @Override
        public void onClick(final View imgView) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog imgDialog = new Dialog(activity, android.R.style.Theme_Black);
            // requestFeature has to come before setContentView, or Android throws.
            imgDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            imgDialog.setContentView(inflater.inflate(R.layout.layout_imageview, null));

            PhotoView img = (PhotoView) imgDialog.findViewById(R.id.imgImg);
            TextView txv = (TextView) imgDialog.findViewById(R.id.txvImg);
            ImageButton btnImgCopy = (ImageButton) imgDialog.findViewById(R.id.btnImgCopy);
            ImageButton btnImgBrowse = (ImageButton) imgDialog.findViewById(R.id.btnImgBrowse);

            img.setImageDrawable(((ImageView) imgView).getDrawable());
            txv.setText(imgView.getTag().toString());

            btnImgCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipBoard(imgView.getTag().toString());
                }
            });
            btnImgBrowse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInBrowser(imgView.getTag().toString());
                }
            });

            imgDialog.show();
        }
    }

    /**
     * Renders html into text with every link sent through openInBrowser. setMovementMethod makes
     * the view focusable, so focus is turned off after it; a focusable child would stop the
     * ListView row from getting item clicks.
     */
    private void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setLinksClickable(true);
        text.setClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setFocusable(false);
        text.setFocusableInTouchMode(false);
    }

    /**
     * Puts a ClickableSpan over the same range and removes the URLSpan, so each link has only one
     * handler and a tap opens the url once, through the adapter's activity.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openInBrowser(span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strBuilder.removeSpan(span);
    }

    /**
     * If anything here throws, the error is printed and no toast appears, because the toast comes
     * after setPrimaryClip.
     */
    private void copyToClipBoard(String data) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("THT Mobil", data);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "Kopyalandı.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no installed app handles the url, startActivity throws and the error is only printed.
     */
    private void openInBrowser(String url) {
        try {
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            activity.startActivity(launchBrowser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
