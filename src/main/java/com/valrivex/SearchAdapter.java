/*
 * List adapter for search results, where each row shows either a person or a hashtag. A row is a
 * hashtag when it has no gender and no photo: it gets a fixed background and a result count. Other
 * rows load their photo through Picasso, falling back to a gender icon. Rows are recycled, and a
 * ViewHolder kept in the row's tag records the item shown. The click listener reads that holder
 * and passes its item to OnSearchSelectListener.
 */
package com.valrivex;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.api.CrashReporter;
import com.valrivex.api.RequestManager;
import com.valrivex.utils.CircleImageView;

import com.android.volley.toolbox.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Vector;

public class SearchAdapter extends BaseAdapter {

	private Context context;
  /**
   * Overwritten on every getView call, so it only describes the row being bound in that call.
   */
  ViewHolder holder;
	/**
	 * items is the caller's vector as given; itemsCopy is a separate vector filled once in the
	 * constructor, and setItems does not change it.
	 */
	protected Vector<SearchItem> items, itemsCopy;
	protected LayoutInflater inflater;
  /**
   * Fetched when the adapter is created; getView fetches it again if it was still null.
   */
  ImageLoader config = RequestManager.getInstance().getImageLoader();
	private OnSearchSelectListener listener;

	/**
	 * Any exception thrown while reading the holder from the tag or calling the listener is logged
	 * through CrashReporter instead of propagating.
	 */
	protected View.OnClickListener itemClickListener =new View.OnClickListener() {
		@Override
    public void onClick(View v) {
		  try {
		    listener.onItemSelected(((ViewHolder) v.getTag()).item);
		  } catch (Exception e) {
		    CrashReporter.logException(e);
      }
    }
	};

	public interface OnSearchSelectListener{
	  public void onItemSelected(SearchItem item);
	}

	public class SearchItem {
		public String name, userName, photoPath, subtitle;
		public boolean starred, verified;
		Bitmap bitmap;
		public int gender;
		int resultCount;

		public SearchItem(final int id, Bitmap bitmap, final String name, String userName, final String subtitle,
			String gender, String photoPath, boolean starred, boolean verified, int resultCount) {
		  this.bitmap = bitmap;
			this.name = name;
			this.subtitle = subtitle;
			this.userName = userName;
			// -1 when no gender is given; an empty value counts as 1
			this.gender = gender == null ? -1 : gender.isEmpty() ? 1 : Integer.parseInt(gender);
			this.photoPath = photoPath;
			this.starred = starred;
			this.verified = verified;
			this.resultCount = resultCount;
		}

	}

	/**
	 * itemsCopy holds the same SearchItem objects as items, in a separate vector.
	 */
	public SearchAdapter(Context context, Vector<SearchItem> items, OnSearchSelectListener listener) {
		this.items = items;
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.listener = listener;

		itemsCopy = new Vector<SearchItem>();
		itemsCopy.addAll(items);

	}


  /**
   * Only swaps the vector; the list redraws only after notifyDataSetChanged is called.
   */
  public void setItems(Vector<SearchItem> items) {
    this.items = items;
  }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup  parent) {
		holder = null;

		if (config == null) {
			config = RequestManager.getInstance().getImageLoader();
		}

		// A new row is inflated only when there is no view to recycle; otherwise its existing
		// holder is reused from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_adapter, null);

			holder = new ViewHolder();
			holder.root = (LinearLayout) convertView.findViewById(R.id.llRoot);
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.photo = ( CircleImageView )convertView.findViewById(R.id.photo);
			holder.verifiedIcon = (ImageView)convertView.findViewById(R.id.isVer);
			holder.starIcon = (ImageView)convertView.findViewById(R.id.isStar);
			holder.resultCount = (TextView)convertView.findViewById(R.id.resultCount);
			holder.userNameLayout = (LinearLayout)convertView.findViewById(R.id.userNameLinear);
			holder.nameLayout = (LinearLayout)convertView.findViewById(R.id.nameLinear);
		    // Attached once per inflated view; holder.item is reassigned on every bind below, so
		    // the holder always points at the row's current item.
		    holder.root.setOnClickListener(itemClickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on both paths so the holder stays attached to the row.
		convertView.setTag(holder);




		holder.item = items.elementAt(position);

		SearchItem item = holder.item;
		holder.name.setText(item.name);

		// Entries without gender and photo are hashtag results showing a result count
		if (item.gender == -1 && ( item.photoPath == null || item.photoPath.isEmpty()) ){
        // Cancels any Picasso load still pending for this recycled ImageView, so a late photo from
        // an earlier person row cannot replace the hashtag background.
        Picasso.with(context).cancelRequest(holder.photo);
        holder.photo.setImageResource(R.drawable.hashtag_bg);
        holder.userNameLayout.setVisibility(LinearLayout.GONE);
        holder.userName.setVisibility(TextView.GONE);
        // With the user-name line hidden, the name fills the row height and is centred vertically;
        // the person branch resets this because a recycled row can switch between both kinds.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
        nameParams.gravity = Gravity.LEFT |Gravity.CENTER_VERTICAL;
        holder.nameLayout.setLayoutParams(nameParams);
        holder.resultCount.setText(String.valueOf( item.resultCount ));
        holder.resultCount.setVisibility(TextView.VISIBLE);
		}
		else {

			int errorId;

			// Gender 1 maps to the male icon and 2 to the female icon; anything else, such as -1
			// for an item that has a photo, falls back to the other icon.
			if (item.gender == 1) {
				errorId = R.drawable.male_large_icon;
			} else if (item.gender == 2) {
				errorId = R.drawable.female_large_icon;
			} else
				errorId = R.drawable.other_large_icon;

			// An empty path becomes null; Picasso then starts no request and shows only the
			// placeholder, so the row shows its gender icon.
			String url = null;
			if (item.photoPath != null && !item.photoPath.isEmpty() ) {
				url = item.photoPath;
			}

			RequestCreator request = Picasso.with(context).load(url);
			// The gender icon serves both while loading and on failure.
			request.error(errorId);
			request.placeholder(errorId);
			request.into(holder.photo);

      // Undoes what the hashtag branch hid, since this view may have last shown a hashtag.
      holder.resultCount.setVisibility(TextView.GONE);
      holder.userNameLayout.setVisibility(LinearLayout.VISIBLE);
      holder.userName.setVisibility(TextView.VISIBLE);
      holder.nameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.userName.setText(item.userName);

		}
		// Applied to both kinds of row, so a recycled row never keeps the previous item's badges.
		holder.verifiedIcon.setVisibility(item.verified == true ? TextView.VISIBLE : TextView.GONE);
		holder.starIcon.setVisibility(item.starred == true ? TextView.VISIBLE : TextView.GONE);
		convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
			}
		});
    return convertView;
	}

	private class ViewHolder {
		LinearLayout root;
    CircleImageView photo;
		TextView name,userName;
		SearchItem item;
		ImageView verifiedIcon,starIcon;
		TextView resultCount;
		LinearLayout userNameLayout;
		LinearLayout nameLayout;

	}

}
