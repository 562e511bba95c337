/*
 * Supplies rows for a checked list of strings and gives the first two positions special pictures
 * and check states, based on DataManager. Row 0 shows the default avatar and is checked when there
 * is no access token. Row 1 collapses its picture and check mark when there is no token. Otherwise
 * row 1 shows DataManager.userPic, or the avatar when that is empty, and is checked.
 */
package com.galrirex.ibigdan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class DialogAuthAdapter extends BaseAdapter{
    
	
	
    /**
     * The list is kept by reference, so getCount and each row's text follow its current contents.
     */
    final ArrayList<String> mData;
    final Context mContext;
    
    public DialogAuthAdapter(Context context, ArrayList<String> data) {        
        mContext = context;
    	mData = data;
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * position records which row the view was built for. getView compares it to decide whether a
     * recycled view can be reused.
     */
    private static class ViewHolder
    {
        protected CheckedTextView item;
        protected ImageView pic;
        protected int position;
    }
    
    @Override
    public View getView(final int position, View view, ViewGroup parent) 
    {    	    	
        ViewHolder holder;
        // The per-position picture and check state are set only when a row is first inflated. A
        // recycled view keeps the state it was given then, and only its text is refreshed, so a
        // view of the other row is not reused.
        if (view == null || ((ViewHolder) view.getTag()).position != position)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_dialog_auth, null, false);
            holder = new ViewHolder();
            
            holder.item = (CheckedTextView) view.findViewById(R.id.dialogAuthItem);
            holder.pic = (ImageView) view.findViewById(R.id.dialogAuthPic);
            holder.position = position;
            // Decoded again on every inflation, then passed through Utils.getRoundedCornerBitmap
            // for rows 0 and 1.
            Bitmap defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar);

            switch (position) {
			case 0:
				holder.pic.setImageBitmap(Utils.getRoundedCornerBitmap(defaultIcon, 2));
				if (DataManager.accessToken == null) holder.item.setChecked(true);
				break;
			case 1:			
				if (DataManager.accessToken == null) {
					// Zero-size layout params collapse the picture, so without a token row 1 shows
					// only its text.
					holder.pic.setLayoutParams(new LinearLayout.LayoutParams( 0, 0 ));
	            	holder.item.setCheckMarkDrawable(null);
	            	holder.item.setChecked(false);
    			}
    			else {
    				if (!DataManager.userPic.equals("")) {
    					ImageLoader.getInstance().displayImage(DataManager.userPic, holder.pic, true);
    				}
    				else {
    					holder.pic.setImageBitmap(Utils.getRoundedCornerBitmap(defaultIcon, 2));
    				}
    				holder.item.setChecked(true);
    			}
				break;
			
			// Rows after position 1 keep the layout's default picture and check state, and only
			// their text is set.
			default:
				break;
			}            
            
            view.setTag(holder);            
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }                                                                        
        
        // Runs for both new and reused views, so text is the only part of a row that is refreshed
        // on every call.
        holder.item.setText(mData.get(position));
        
        return view;
    }
}
