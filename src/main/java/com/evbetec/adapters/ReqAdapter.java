/*
 * Lists users, each row a username and an avatar fetched from imglink. getView reuses rows through
 * ViewHolder and starts one GetImageFromNet task per bind. The task tags the ImageView with itself
 * so only the newest task for that view sets the picture. ids and userlink run parallel to
 * username and are read back through getId and getUserLink; getCount follows username.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tht.mobil.R;

import java.io.InputStream;
import java.net.URL;

public class ReqAdapter extends BaseAdapter {

    private Context context;
    private String[] imglink, username,ids, userlink;
    private LayoutInflater inflater;

    static class ViewHolder{
        private ImageView imgReq;
        private TextView txtReq;
    }

    private void init(View view, ViewHolder iView){
        iView.imgReq = (ImageView)view.findViewById(R.id.imgReqUser);
        iView.txtReq = (TextView)view.findViewById(R.id.txvReqUsername);
    }

    public ReqAdapter(Context context, String[] imglink, String[] username, String[] ids, String[] userlink){
        this.context = context;
        this.imglink = imglink;
        this.username = username;
        this.ids = ids;
        this.userlink = userlink;
    }

    @Override
    public int getCount() {
        return this.username.length;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return username[i];
    }

    public String getId(int pos){
        return this.ids[pos];
    }

    public String getUserLink(int pos){
        return this.userlink[pos];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder itemView;
        if(view == null){
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_reqs, viewGroup, false);
            itemView = new ViewHolder();
            init(view,itemView);
            view.setTag(itemView);
        }else{
            itemView = (ViewHolder)view.getTag();
        }
        itemView.txtReq.setText(this.username[position]);
        // The catch sees errors raised while creating or starting the task, such as imglink being
        // shorter than username; download errors happen inside doInBackground instead.
        try{
            // Starts an AsyncTask that fetches the avatar off the main thread and sets it on this
            // holder's ImageView when it finishes, unless the row has started a newer one since.
            new GetImageFromNet(imglink[position],itemView.imgReq).execute();
        }catch (Exception e ){
            e.printStackTrace();
        }
        return view;
    }

    private void GetImageFromNetW(String imgUrl,ImageView img){
        InputStream input = null;
        try {
            input = (InputStream) new URL(imgUrl).getContent();
            Drawable draw = Drawable.createFromStream(input, "imgsrc");
            img.setImageDrawable(draw);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try { if (input != null) input.close(); } catch (Exception e) { }
        }
    }

    private class GetImageFromNet extends AsyncTask<Void,Void,Void>{

        private String url;
        private ImageView img;
        /**
         * Preset to the evbetec placeholder, which stays when the download or decoding throws, so
         * a failed fetch still shows the placeholder on the row.
         */
        private Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.evbetec, null);

        public GetImageFromNet(String url, ImageView img){
            this.url = url;
            this.img = img;
            // The view keeps only its newest task, so an older one that ends later leaves it be.
            img.setTag(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            InputStream input = null;
            try {
                // Runs on a background thread; a response that isn't an InputStream fails the cast
                // and is swallowed like any other error, and the stream is closed in finally.
                input = (InputStream) new URL(url).getContent();
                drawable = Drawable.createFromStream(input, "imgsrc");
            } catch (Exception ex) {
            } finally {
                try { if (input != null) input.close(); } catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, which is why the drawable is set here rather
            // than in doInBackground; the tag is compared by identity.
            if (img.getTag() == this)
                img.setImageDrawable(drawable);
        }
    }
}
