/*
 * Feeds a list of share options into an adapter view, one cell per option, each showing the
 * option's title and icon. getView reuses a recycled cell when it is given one and otherwise
 * inflates share_with_friends_adapter. It then rebinds the text, image and tag from the option at
 * that position.
 */
package com.valrivex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShareOptionAdapter extends BaseAdapter {
	private Context context;
	List<ShareWithFriendsActivity.ShareOption> items;

	public ShareOptionAdapter(Context c, List<ShareWithFriendsActivity.ShareOption> items) {
		this.context = c;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.share_with_friends_adapter, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.share_gridview_text);
		ImageView imageView = (ImageView)convertView.findViewById(R.id.share_gridview_image);
		// The text, image and tag are all set on every call, so a recycled cell never keeps the
		// previous option's values.
		textView.setText(items.get(position).title);
		imageView.setImageResource(items.get(position).iconRes);
		// The option's actionType is stored as the tag so it can be read back from the view with
		// getTag.
		convertView.setTag(items.get(position).actionType);

		return convertView;
	}
}
