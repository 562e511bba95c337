/*
 * Shows tag names from a list, each with a count looked up in a separate map, in list order. The
 * ArrayAdapter base holds the same list and so sets the row count, while getView reads the names
 * and the map directly.
 */
package com.galrirex.ibigdan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrirex.ibigdan.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TagListAdapter extends ArrayAdapter{


    private final Context mContext;
    
    ArrayList<String> keys;
    private LinkedHashMap<String, Integer> map;
	
	public TagListAdapter(Context context, int layoutResourceId,
            ArrayList<String> values, LinkedHashMap<String, Integer> map) {
        // Passing values to the base class makes getCount follow that list's size.
        super(context, layoutResourceId, values);
        this.mContext = context;
        this.keys = values;
        this.map = map;
	}
	
	private class ViewHolder {
    	protected TextView name;
    	protected TextView sum;
    }
	
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
		    LayoutInflater inflater = ((LayoutInflater)mContext
		    		.getSystemService(
		    				Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(R.layout.item_tag_list, null, false);
			holder = new ViewHolder();
			
			holder.name = (TextView) convertView.findViewById(R.id.tagItem);

			holder.sum = (TextView) convertView.findViewById(R.id.tagSum);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every key in the list must be present in the map, since a missing key gives null and the
		// toString call then throws. When the list is empty, the view is returned without setting
		// its text.
		if(keys.size() > 0){
		String key = keys.get(position);
		holder.name.setText(key);
		holder.sum.setText(map.get(key).toString());
		}

        return convertView;
    }
}
