/*
 * Binds MidetiaHomeItem objects to rows of a ListActivity showing title, description, duration and
 * a thumbnail. Thumbnails come from ImagesService: a drawable returned at once is shown directly,
 * and the callback can later find the row by its URL tag in the list view. Tagging each ImageView
 * with its URL keeps a late image from landing in a row that has since been rebound to another
 * item.
 */
package com.midetia.adapter;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midetia.R;
import com.midetia.entity.MidetiaHomeItem;
import com.midetia.server.ImagesService;

import java.util.ArrayList;

public class HomeListAdapter extends BaseAdapter {

	private ListActivity context;
	private LayoutInflater inflater;
	/**
	 * Held by reference; setDatas replaces it without notifying the view, so the caller must call
	 * notifyDataSetChanged.
	 */
	private ArrayList<MidetiaHomeItem> datas;

	private int layout;
	private static final String tag = HomeListAdapter.class.getSimpleName();

	public HomeListAdapter(ListActivity context, ArrayList<MidetiaHomeItem> datas) {
		this(context, datas, R.layout.home_item);
	}

	public HomeListAdapter(ListActivity context, ArrayList<MidetiaHomeItem> datas,
			int layout) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.datas = datas;
		this.context = context;
		this.layout = layout;
	}

	public void setDatas(ArrayList<MidetiaHomeItem> datas) {
		this.datas = datas;
	}

	public int getCount() {
		return this.datas.size();
	}

	public Object getItem(int location) {
		return this.datas.get(location);
	}

	/**
	 * Uses the item's own id, so ids follow the data rather than the row position.
	 */
	public long getItemId(int location) {
		return this.datas.get(location).getId();
	}

	public View getView(int location, View convertView, ViewGroup parent) {

		View listViewItem = null;

		if (convertView == null) {
			listViewItem = inflater.inflate(this.layout, parent, false);
		} else {
			listViewItem = convertView;
		}

		// The row layout's root must be a LinearLayout, or this cast throws.
		LinearLayout ll = (LinearLayout) listViewItem;
		ImageView iv = (ImageView) ll.findViewById(R.id.imgHomeItem);
		TextView titleHomeItem = (TextView) ll.findViewById(R.id.titleHomeItem);
		TextView descHomeItem = (TextView) ll.findViewById(R.id.descHomeItem);
		TextView timeLengthHomeItem = (TextView) ll.findViewById(R.id.timeLengthHomeItem);

		MidetiaHomeItem item = this.datas.get(location);

		titleHomeItem.setText(item.getTitle());
		descHomeItem.setText(item.getDesc());
		timeLengthHomeItem.setText("时长："+item.getTimeLength());

		String thumbnail = item.getThumbnail();

		// A recycled row drops the picture and the tag of the item it showed before.
		iv.setImageDrawable(null);
		iv.setTag(null);
		// getThumbnail must not return null; an empty string leaves the row with no image and no
		// tag.
		if (!thumbnail.equals("")) {
			iv.setTag(thumbnail);
			Drawable cachedImage = ImagesService.loadDrawable(thumbnail,
					new ImagesService.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							// The lookup happens when the image arrives, so a row rebound to
							// another URL, or one no longer in the list, is not found and gets
							// nothing.
							ImageView imageViewByTag = (ImageView) context
									.getListView().findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});

			// A non-null return is shown at once; a null leaves the cleared view for the callback
			// to fill.
			if (cachedImage != null) {
				iv.setImageDrawable(cachedImage);
			}
		}

		return listViewItem;
	}

}
