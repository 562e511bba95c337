/*
 * Shows online tags with their usage counts, sorted once in the constructor so that the most used
 * tags come first. Each ListItemOnlineTags is read by key: "value" gives the tag name and "used"
 * gives its count as a string.
 */
package com.galrirex.ibigdan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.model.ListItemOnlineTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OnlineTagListAdapter extends BaseAdapter {

	private final Context mContext;
	private ArrayList<ListItemOnlineTags> mData;
	private LayoutInflater mInflater;

	public OnlineTagListAdapter(Context context,
			ArrayList<ListItemOnlineTags> tags) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The caller's list is sorted in place and kept as is, not copied, so the caller sees the
		// new order too.
		mData = sort(tags);

	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ListItemOnlineTags getItem(int position) {
		return mData.get(position);

	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_tag_list, null, false);
			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.tagItem);

			holder.sum = (TextView) convertView.findViewById(R.id.tagSum);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(mData.get(position).get("value"));
		holder.sum.setText(mData.get(position).get("used"));

		return convertView;
	}

	private static class ViewHolder {
		protected TextView name;
		protected TextView sum;
	}

	// Most used tags first, ties ordered by name
	private ArrayList<ListItemOnlineTags> sort(
			ArrayList<ListItemOnlineTags> tags) {

		Collections.sort(tags, new Comparator<ListItemOnlineTags>() {

			@Override
			public int compare(ListItemOnlineTags lhs, ListItemOnlineTags rhs) {
				// Each "used" value must parse as an int, or the constructor fails with
				// NumberFormatException. For counts 5 (lhs) and 12 (rhs), rused - lused is 7, a
				// positive result, so the tag with 12 sorts first. Ties are ordered by
				// String.compareTo on the names, which is case-sensitive.
				int lused = Integer.parseInt(lhs.get("used"));
				int rused = Integer.parseInt(rhs.get("used"));

				int result = rused - lused;
				if (result == 0) {
					result = lhs.get("value").compareTo(rhs.get("value"));
				}

				return result;
			}
		});
		return tags;
	}
}
