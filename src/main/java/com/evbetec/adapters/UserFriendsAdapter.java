/*
 * Shows a friend list from parallel arrays of image URL, name, rank, online state and profile
 * link, reusing the list_message layout and a view holder kept in each row's tag. Each getView
 * first shows the default drawable, then starts a GetImageFromNet task for that row's image URL.
 * Rows whose URL contains "none" shrink the image to 1×1 and show the divider instead. getUserUrl
 * gives the profile link by position for click handling.
 */
package com.evbetec.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tht.mobil.R;

import java.io.InputStream;
import java.net.URL;

/**
 * arkadas listesi adaptoru
 */

public class UserFriendsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private String[] userimg, username, rank, onlinestate, userlink;

	public UserFriendsAdapter(Context context, String[] userimg, String[] username, String[] rank, String[] onlinestate, String[] userlink) {
		this.context=context;
		this.userimg=userimg;
		this.username=username;
		this.rank=rank;
		this.onlinestate=onlinestate;
		this.userlink=userlink;
	}
	// View Holder
	static class ViewHolder {
		private ImageView imgMsg;
		private TextView txvTitle;
		private TextView txvSender;
		private TextView txvTime;
		private TextView txvDay;
		private TextView txvHour;
		private View split;
	}
	@Override
	public int getCount() {
		return username.length;
	}
	@Override
	public Object getItem(int position) {
		return username[position];
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	public String getUserUrl(int position)
	{
		return userlink[position];
	}
	private void init(View convertView,ViewHolder holder) {
		holder.imgMsg = (ImageView) convertView.findViewById(R.id.imgMsg);
		holder.txvTitle = (TextView) convertView.findViewById(R.id.txvMsgBaslik);
		holder.txvSender = (TextView) convertView.findViewById(R.id.txvKullanici);
		holder.txvTime = (TextView) convertView.findViewById(R.id.txvTarih);
		holder.txvHour = (TextView) convertView.findViewById(R.id.txvSaat);
		holder.txvDay = (TextView) convertView.findViewById(R.id.txvGun);
		holder.split = convertView.findViewById(R.id.groupSplit);
	}
	@Override
	public View getView(int position, View conView, ViewGroup viewGroup) {
		ViewHolder viewHolder;

		// A row is inflated and looked up only when the list has none to reuse; otherwise the
		// saved holder is read back.
		if (conView == null) {
			inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			conView = inflater.inflate(R.layout.list_message, viewGroup, false);
			viewHolder = new ViewHolder();
			init(conView,viewHolder);
			conView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) conView.getTag();

		// INVISIBLE rather than GONE keeps the space of the unused day and hour views in the
		// layout.
		viewHolder.txvDay.setVisibility(View.INVISIBLE);
		viewHolder.txvHour.setVisibility(View.INVISIBLE);
		// Setting the default image first stops a reused row from showing the previous friend's
		// picture while the new download runs.
		viewHolder.imgMsg.setImageResource(R.drawable.evbetec);
		new GetImageFromNet(userimg[position],viewHolder.imgMsg).execute();

		//kullanıcı görüntüsü yoksa
		if (userimg[position].contains("none"))
		{
			viewHolder.imgMsg.setVisibility(View.INVISIBLE);
			viewHolder.imgMsg.getLayoutParams().height = 1;
			viewHolder.imgMsg.getLayoutParams().width = 1;
			viewHolder.split.setVisibility(View.VISIBLE);
		}
		else
		{
			// A recycled row may come from one without a picture, so the image and divider are
			// put back as a new row has them.
			viewHolder.imgMsg.setVisibility(View.VISIBLE);
			viewHolder.imgMsg.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.imgMsg.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.split.setVisibility(View.GONE);
		}

		viewHolder.txvTitle.setText(Html.fromHtml(username[position]));
		viewHolder.txvSender.setText(rank[position]);
		viewHolder.txvTime.setText(onlinestate[position]);
		return conView;
	}
	/**
	 * Downloads the image off the UI thread and sets it in onPostExecute on the UI thread, unless
	 * the view has started a newer download since. drawable starts as the default, so a failed
	 * download keeps it.
	 */
	private class GetImageFromNet extends AsyncTask<Void,Void,Void> {
		private ImageView img;
		private String url;
		/**
		 * The default drawable is loaded when the task is built on the calling thread, so any
		 * download failure leaves this value for onPostExecute.
		 */
		private Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.evbetec, null);

		public GetImageFromNet(String url, ImageView img) {
			this.url= url;
			this.img= img;
			// Replacing the view's tag with this task is what makes an older task for the same
			// reused view fail the identity check in onPostExecute.
			img.setTag(this);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			InputStream input = null;
			try {
				// URL.getContent is cast to InputStream. Any exception, including a failed cast or
				// fetch, is swallowed, and the stream is closed in finally if it was opened.
				input = (InputStream) new URL(url).getContent();
				drawable = Drawable.createFromStream(input,"imgsrc");
			} catch (Exception e) {
			} finally {
				try { if (input != null) input.close(); } catch (Exception e) { }
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The check uses identity (==), so only the task most recently attached to this view
			// sets its image.
			if (img.getTag() == this)
				img.setImageDrawable(drawable);
		}
	}
	/**
	 * Does the same download and set in one call on the calling thread. Any exception before
	 * setImageDrawable leaves the view as it was.
	 */
	private void GetImageFromNetw(String url, ImageView img) {
		Drawable drawable = null;
		InputStream input = null;
		try {
			input = (InputStream) new URL(url).getContent();
			drawable = Drawable.createFromStream(input,"imgsrc");
			img.setImageDrawable(drawable);
		} catch (Exception e) {
		} finally {
			try { if (input != null) input.close(); } catch (Exception e) { }
		}
	}
}
