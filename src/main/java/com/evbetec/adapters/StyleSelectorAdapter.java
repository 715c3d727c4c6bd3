/*
 * Shows style swatches, one per entry of colors, each either a solid colour or a drawable
 * resource. getView reuses rows through a ViewHolder holding the single ImageView. colorsalt runs
 * parallel to colors and is read back through getColorName, while getItem returns the raw colors
 * entry.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tht.mobil.R;

public class StyleSelectorAdapter extends BaseAdapter {
    private Context context;
    private String[] colors, colorsalt;
    private LayoutInflater inflater;

    /**
     * Caches the swatch ImageView so a recycled row skips findViewById; it is stored as the row's
     * tag.
     */
    static class ViewHolder{
        private ImageView imgStyles;
    }

    private void init(View view, ViewHolder vH){
        vH.imgStyles = (ImageView)view.findViewById(R.id.imgStyle);
    }

    /**
     * Both arrays are kept by reference, so later changes to them show at the next redraw.
     */
    public StyleSelectorAdapter(Context context,String[] colors ,String[] colorssalt) {
        this.context = context;
        this.colors = colors;
        this.colorsalt = colorssalt;
    }

    @Override
    public int getCount() {
        // The count follows colors, so colorsalt must be at least as long for getColorName to
        // cover every position.
        return this.colors.length;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return this.colors[i];
    }

    public String getColorName(int position){
        return this.colorsalt[position];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder itemView;
        if(view == null){
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_styles, viewGroup, false);
            itemView = new ViewHolder();
            init(view,itemView);
            view.setTag(itemView);
        }else{
            itemView = (ViewHolder)view.getTag();
        }
        // Entries containing "#" are parsed as colours, for example "#171717". Any other entry is
        // parsed as a decimal drawable resource id, and non-numeric text throws
        // NumberFormatException. Each branch clears what the other sets, as a recycled swatch
        // may still hold it.
        if(this.colors[position].contains("#")) {
            itemView.imgStyles.setImageResource(0);
            itemView.imgStyles.setBackgroundColor(Color.parseColor(this.colors[position]));
        }else{
            itemView.imgStyles.setBackgroundResource(0);
            itemView.imgStyles.setImageResource(Integer.parseInt(this.colors[position]));
        }
        return view;
    }

}
