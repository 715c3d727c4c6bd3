/*
 * Turns forum post HTML into Android views and handles taps on them. HandleImages cuts the HTML at
 * each double-quoted https img tag into alternating text and image views in a LinearLayout; text
 * goes through setTextViewHTML, whose links are rewired to openInBrowser, and images through
 * GetImageWithGlide, which tags each view with its URL. Tapping a non-avatar image opens a
 * full-screen dialog that reads that tag to show, copy or open the URL. The activity field drives
 * Glide, intents and dialogs; the context field serves the clipboard and toast.
 */
package com.evbetec.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.tht.mobil.R;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.senab.photoview.PhotoView;

public class HtmlMethodsHandler {
    private Activity activity;
    private Context context;
    private Bitmap bitmap1;
    /**
     * With useProxy, the full image URL is appended after this prefix, and that combined string is
     * what the view tag and dialog later show.
     */
    private String proxyAddr = "https://203.0.113.5:443/";

    public HtmlMethodsHandler(Activity activity, Context context) {
        this.activity=activity;
        this.context=context;
    }

    public void HandleImages(String main, TextView txvMain, LinearLayout linearLayout, Context parentContext, View focusView, String textColor, Boolean isBold, Boolean useProxy) {

        // Only tags written as <img src="https… are loaded as images; other img tags beginning
        // with src are cut out of the text by the strip pattern instead.
        Pattern pat = Pattern.compile("<img src=\"https(.+?)\"");

        Matcher matcher = pat.matcher(main);

        if(matcher.groupCount() == 0){
            setTextViewHTML(txvMain,main,focusView);
        }else{
            // Blanked because the text is rebuilt piece by piece as new views in linearLayout.
            txvMain.setText("");
        }
        String all=main;
        while (matcher.find()) {
            // Get the matching string
            String url = matcher.group().replace("<img src=", "").replace("\"", "");

            TextView textView = new TextView(parentContext);
            textView.setTextColor(Color.parseColor(textColor));
            if(isBold){
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 10;
            textView.setLayoutParams(params);

            // Text from the previous matched tag (all is main from there) up to this tag. Any img
            // tags left in that text, including the previous matched one, are stripped here.
            setTextViewHTML(textView,main.substring(main.length()-all.length(),matcher.start()).replaceAll("<img\\s+src\\s*=\\s*([\"\'][^\"\']+[\"\']|[^>]+)>",""),focusView);

            // all now starts with the current tag, so the next text starts from it.
            all=main.substring(matcher.start());
            linearLayout.addView(textView);

            ImageView img = new ImageView(parentContext);
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // A failing image load is swallowed so the remaining text and images still get added.
            try{
                GetImageWithGlide(url,img,false,useProxy);
            }catch (Exception ex){}
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            linearLayout.addView(img);
      }

      // The tail after the last matched tag, or all of main when nothing matched, becomes the
      // final text view.
      TextView textView = new TextView(parentContext);
      textView.setTextColor(Color.parseColor(textColor));
        if(isBold){
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      params.rightMargin = 10;
      textView.setLayoutParams(params);

      setTextViewHTML(textView,all.replaceAll("<img\\s+src\\s*=\\s*([\"\'][^\"\']+[\"\']|[^>]+)>",""),focusView);

      linearLayout.addView(textView);
      }

    public void setTextViewHTML(TextView text, String html, View focusView)

    {

        CharSequence sequence = Html.fromHtml(html);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        // Each URLSpan from fromHtml is swapped for a ClickableSpan so taps go through
        // openInBrowser, which starts the view intent from the activity field and catches
        // failures.
        for(URLSpan span : urls)

        {

            makeLinkClickable(strBuilder, span);

        }
        text.setText(strBuilder);

        text.setLinksClickable(true);

        text.setClickable(true);

        // Focus is turned off for both views; LinkMovementMethod, set last, is what lets the
        // clickable spans react to touches.
        text.setFocusable(false);
        focusView.setFocusableInTouchMode(false);
        focusView.setFocusable(false);
        text.setFocusableInTouchMode(false);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {

        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);

        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view)
            {

                openInBrowser(span.getURL());

            }

        };

        // The new span covers the URL span's range; EXCLUSIVE_EXCLUSIVE stops it growing over text
        // inserted at its edges, and removing the URLSpan leaves one handler per link.
        strBuilder.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strBuilder.removeSpan(span);

    }

    private void copyToClipBoard(String data) {
        try{
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("THT Mobil", data);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "Kopyalandı.", Toast.LENGTH_SHORT).show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * A failure to start the intent, such as no app for the URI, is printed, not thrown.
     */
    private void openInBrowser(String url){
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void GetImageWithGlide(String url, ImageView img,Boolean isAvatar,Boolean useProxy){
        try {
            if(useProxy){
                url = proxyAddr+url;
            }
            Glide
                    .with(activity)
                    .load(url)
                    .asBitmap()
                    .into(new BitmapImageViewTarget(img) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            super.setResource(resource);
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
        // Set even when the Glide call threw; holds the URL including any proxy prefix for the
        // image dialog.
        img.setTag(url);
        if(!isAvatar){
            img.setOnClickListener(new imgOnClickHandler());
        }
    }

    private void GetImageFromNet(String url,ImageView img){
        try {
            // Fetches and decodes on the calling thread; any failure leaves the current image in
            // place.
            img.setImageDrawable(Drawable.createFromStream((InputStream)new URL(url).getContent(), "imgsrc"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class imgOnClickHandler implements View.OnClickListener{

        @Override
        public void onClick(View view) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final Dialog imgDialog = new Dialog(activity,android.R.style.Theme_Black);

            // requestFeature must run before setContentView; Android throws if window features are
            // requested after content is set.
            imgDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            imgDialog.setContentView(inflater.inflate(R.layout.layout_imageview,null));
            PhotoView img = (PhotoView) imgDialog.findViewById(R.id.imgImg);
            TextView txv = (TextView) imgDialog.findViewById(R.id.txvImg);
            ImageButton btnImgCopy = (ImageButton) imgDialog.findViewById(R.id.btnImgCopy);
            ImageButton btnImgBrowse = (ImageButton) imgDialog.findViewById(R.id.btnImgBrowse);
            // Reuses the drawable already in the tapped view, which must be an ImageView with a
            // tag set, as GetImageWithGlide and onPostExecute do.
            img.setImageDrawable(((ImageView)view).getDrawable());
            txv.setText(view.getTag().toString());
            btnImgCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipBoard(view.getTag().toString());
                }
            });
            btnImgBrowse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInBrowser(view.getTag().toString());
                }
            });

            imgDialog.show();
        }
    }

    private class GetImageFromNetAsync extends AsyncTask<Void, Void, Void> {
        String url;
        ImageView img;
        Bitmap pic;
        Boolean isAvatar;

        private GetImageFromNetAsync(String url, ImageView img,Boolean isAvatar) {
            this.url=url;
            this.img=img;
            this.isAvatar=isAvatar;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Blocks this background thread until Glide delivers the bitmap; on failure pic
                // stays null.
                pic = Glide.with(activity)
                        .load(url)
                        .asBitmap()
                        .into(-1, -1).get();
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground, so a failed load sets a null bitmap.
            img.setImageBitmap(pic);
            img.setTag(url);
            if(!isAvatar){
                img.setOnClickListener(new imgOnClickHandler());
            }
            super.onPostExecute(aVoid);
        }
    }
}
