/*
 * Lists PrivateMessage entries as rows with title, sender, date parts and a read-state icon, and
 * tracks a multi-selection by position. getView inflates a new list_message row each call and
 * paints the background black for selected positions and #171717 for the rest. toggleSelection,
 * selectView and removeSelection change the SparseBooleanArray and call notifyDataSetChanged so
 * visible rows repaint.
 */
package com.evbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tht.mobil.R;
import com.evbetec.mobil.PrivateMessage;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<PrivateMessage> {
    private Context context;
    private List<PrivateMessage> privateMessageList;
    private final int resourceId;
    private LayoutInflater inflater;
    private TextView txvTitle, txvSender, txvTime, txvHour, txvDay;
    private ImageView imgMsg;
    private RelativeLayout rl;
    /**
     * Holds only selected positions, each mapped to true; deselected ones are deleted rather than
     * stored false, so size() equals the selected count. Keys are positions, and remove does not
     * shift them.
     */
    private SparseBooleanArray mSelectedItemsIds;

    private void init(View view) {
        imgMsg = (ImageView) view.findViewById(R.id.imgMsg);
        txvTitle = (TextView) view.findViewById(R.id.txvMsgBaslik);
        txvSender = (TextView) view.findViewById(R.id.txvKullanici);
        txvTime = (TextView) view.findViewById(R.id.txvTarih);
        txvHour = (TextView) view.findViewById(R.id.txvSaat);
        txvDay = (TextView) view.findViewById(R.id.txvGun);
        rl = (RelativeLayout) view.findViewById(R.id.rlMessage);
    }

    public MessageListAdapter(Context context, int resourceId, List<PrivateMessage> privateMessageList) {
        super(context, resourceId, privateMessageList);
        this.context = context;
        this.privateMessageList = privateMessageList;
        this.resourceId = resourceId;
        this.inflater = LayoutInflater.from(context);
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.list_message, viewGroup, false);
        init(view);
        txvTitle.setText(privateMessageList.get(position).getTitle());
        txvSender.setText(privateMessageList.get(position).getSender());
        txvTime.setText(privateMessageList.get(position).getTime());
        txvHour.setText(privateMessageList.get(position).getHour());
        txvDay.setText(privateMessageList.get(position).getDay());
        // Starts from the default icon; "new" is tested before "replied", so a state containing
        // both shows as unread, and only those two states set a tag.
        imgMsg.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.msg_def7,null));
        if(privateMessageList.get(position).getIsRead().contains("new")){
            imgMsg.setTag("new");
            imgMsg.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.msg_unread6,null));
        }else if(privateMessageList.get(position).getIsRead().contains("replied")){
            imgMsg.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.msg_reply6,null));
            imgMsg.setTag("replied");
        }
        if(mSelectedItemsIds.get(position)){
            rl.setBackgroundColor(Color.BLACK);
        }else{
            rl.setBackgroundColor(Color.parseColor("#171717"));
        }
        return view;
    }

    @Override
    public void remove(PrivateMessage object){
        // The same list instance was given to the ArrayAdapter superclass, so removing here also
        // shrinks what getCount reports.
        this.privateMessageList.remove(object);
        notifyDataSetChanged();
    }

    public List<PrivateMessage> getPrivateMessageList() {
        return privateMessageList;
    }

    public void toggleSelection(int position){
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection(){
        // A new array replaces the old one, so a reference taken earlier from getSelectedIds keeps
        // the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value){
        if(value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount(){
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds(){
        return mSelectedItemsIds;
    }
}
