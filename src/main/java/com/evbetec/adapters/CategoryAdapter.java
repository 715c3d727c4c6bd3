/*
 * Backs a forum category list with twelve parallel string arrays, and cattitle decides the row
 * count. Each getView call inflates a new list_forumcategories row. init binds that row's views
 * into adapter fields, which then point at the most recently bound row. A row shows the title,
 * online count, info, the last topic with its sender and time, and an optional subforum line. Link
 * strings are stored as tags on the matching views, and the getters return the same per-position
 * values. Any exception while filling a row is printed, and the partly filled row is still
 * returned.
 */
package com.evbetec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tht.mobil.R;

public class CategoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private String[] cattitle, catonline, catinfo, lasttopic, lasttopiclink,subfrmlinks, ltsender, lttime, subforums, frmlinks, ltsenderlink, isNew;
    /**
     * These fields are overwritten by init on each getView, so they hold no per-row state outside
     * a single getView call.
     */
    private TextView txvFrmCatTitle, txvFrmOnlineCount, txvFrmInfo, txvFrmFirstTopic, txvFrmFTLastPost, txvFrmFTTime, txvFrmSubCatList, txvFrmSubCat;
    private ImageView imgFrmCat;

    private void init(View rowView) {
        txvFrmCatTitle = rowView.findViewById(R.id.txvFrmCatTitle);
        txvFrmOnlineCount = rowView.findViewById(R.id.txvFrmOnlineCount);
        txvFrmInfo = rowView.findViewById(R.id.txvFrmInfo);
        txvFrmFirstTopic = rowView.findViewById(R.id.txvFrmFirstTopic);
        txvFrmFTLastPost = rowView.findViewById(R.id.txvFrmFTLastPost);
        txvFrmFTTime = rowView.findViewById(R.id.txvFrmFTTime);
        txvFrmSubCatList = rowView.findViewById(R.id.txvFrmSubCatList);
        txvFrmSubCat = rowView.findViewById(R.id.txvFrmSubCat);
        imgFrmCat = rowView.findViewById(R.id.imgFrmCat);
    }

    /**
     * Parameter order differs from the field declaration order. All arrays are String[], so a
     * swapped argument compiles and only shows up as wrong text or links in the rows.
     */
    public CategoryAdapter(Context context, String[] cattitle, String[] catonline, String[] catinfo, String[] lasttopic, String[] ltsender, String[] lttime, String[] subforums, String[] frmlinks, String[] subfrmlinks, String[] lasttopiclink, String[] ltsenderlink, String[] isNew) {
        this.context = context;
        this.cattitle = cattitle;
        this.catonline = catonline;
        this.catinfo = catinfo;
        this.lasttopic = lasttopic;
        this.ltsender = ltsender;
        this.lttime = lttime;
        this.subforums = subforums;
        this.frmlinks = frmlinks;
        this.subfrmlinks = subfrmlinks;
        this.lasttopiclink = lasttopiclink;
        this.ltsenderlink = ltsenderlink;
        this.isNew = isNew;
    }

    @Override
    public int getCount() {
        // Only cattitle sets the count. A shorter array among the others throws inside getView,
        // where the outer catch leaves that row partly filled.
        return cattitle.length;
    }

    @Override
    public Object getItem(int position) {
        return cattitle[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getFrmName(int position) {
        return cattitle[position];
    }

    public String getFrmLink(int position){
        return frmlinks[position];
    }

    public String getSubFrm(int position) {  return subforums[position]; }

    public String getSubFrmLink(int position) { return subfrmlinks[position]; }

    public String getLastTopicLink(int position) {return lasttopiclink[position]; }

    public String getLastTopic(int position){return lasttopic[position];}

    public String getLastSenderLink(int position){return ltsenderlink[position];}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not used, so every call inflates and binds a new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_forumcategories, parent, false);
        init(rowView);

        try {

            // The raw title is set first, and the checks below may replace it.
            txvFrmCatTitle.setText(cattitle[position]);

            // Restore spacing in titles that arrive with whitespace stripped
            if(cattitle[position].contains("WebTabanlıUygulamalar")){
                txvFrmCatTitle.setText("Web Tabanlı Uygulamalar");
            } else if (cattitle[position].contains("GrafikTasarımProgramları")){
                txvFrmCatTitle.setText("Grafik Tasarım Programları");
            } else if (cattitle[position].contains("DiğerProgramlamaDilleriveDatabaseler")){
                txvFrmCatTitle.setText("Diğer Programlama Dilleri ve Databaseler");
            } else if(catinfo[position].contains("Portal Haber")){
                txvFrmCatTitle.setText("Portal Haber");
            }

            txvFrmOnlineCount.setText(catonline[position]);
            txvFrmInfo.setText(catinfo[position]);

            txvFrmFirstTopic.setText(lasttopic[position]);
            txvFrmFirstTopic.setTag(lasttopiclink[position]);
            // The "yazan " prefix goes before the sender name. The sender's link is kept as the
            // view's tag.
            txvFrmFTLastPost.setText("yazan " + ltsender[position]);
            txvFrmFTLastPost.setTag(ltsenderlink[position]);
            txvFrmFTTime.setText(lttime[position]);

            // "None" acts as a marker for no subforums. Because contains is used, any value
            // holding that text hides the subforum line. INVISIBLE still keeps the space in the
            // layout.
            if (!subforums[position].contains("None")) {
                txvFrmSubCatList.setText(subforums[position]);
                txvFrmSubCatList.setTag(subfrmlinks[position]);
                txvFrmSubCat.setVisibility(View.VISIBLE);
                txvFrmSubCat.setText("Alt Forum: ");
            } else {
                txvFrmSubCatList.setVisibility(View.INVISIBLE);
                txvFrmSubCat.setVisibility(View.INVISIBLE);
            }

            // The inner try means a short isNew array, or a null entry, only skips the new-post
            // icon. The title tag below is still set.
            try{
                if(isNew[position].equals("new")){
                    imgFrmCat.setImageResource(R.drawable.forum_new);
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }

            // The title's link is set last, so an exception earlier in the outer try leaves the
            // title with no tag.
            txvFrmCatTitle.setTag(frmlinks[position]);

        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the subforum label is cleared, while fields set before the exception keep
            // their values.
            txvFrmSubCat.setText("");
        }

        return rowView;
    }

}
