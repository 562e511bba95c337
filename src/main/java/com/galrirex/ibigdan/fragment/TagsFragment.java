/*
 * Shows a list of tags, taken either from the server or from a local database. updateAdapter picks
 * the source. With network and an access token, getOnlineTags parses the response's "tags" array
 * into onlineTags and installs an OnlineTagListAdapter. Otherwise the UpdateAdapter task reads a
 * tag map off the main thread and installs a TagListAdapter. onListItemClick checks which adapter
 * is current to choose the screen a click opens. onActivityCreated starts no loading of its own.
 */
package com.galrirex.ibigdan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.activity.OnlineTagActivity;
import com.galrirex.ibigdan.activity.SearchableActivity;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.adapter.OnlineTagListAdapter;
import com.galrirex.ibigdan.adapter.TagListAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.LJRestClient;
import com.galrirex.ibigdan.model.ListItemOnlineTags;
import com.galrirex.ibigdan.util.AsyncTask;
import com.galrirex.ibigdan.util.Utils;
import com.galrirex.ibigdan.widget.ScrolledSherlockListFragment;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsFragment extends ScrolledSherlockListFragment {
    /**
     * Set in UpdateAdapter.onPostExecute to the adapter built from local database tags; null
     * before that task finishes.
     */
    public TagListAdapter mAdapter;

    /**
     * Holds the most recently parsed server tags; the success handler swaps in a fresh list on
     * each response.
     */
    private ArrayList<ListItemOnlineTags> onlineTags = new ArrayList<ListItemOnlineTags>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The request is asynchronous, so the handler below runs later, possibly after the fragment
     * has lost its activity.
     */
    private void getOnlineTags() {
        LJRestClient.getTags(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // A new list, so a repeated fetch replaces the list instead of appending to it,
                    // and the list shown stays whole when the response cannot be read.
                    onlineTags = new ArrayList<ListItemOnlineTags>();
                    // getJSONArray throws JSONException when "tags" is missing or not an array;
                    // the catch only prints it, so the list adapter is left as it was.
                    JSONArray tags = jsonResponse.getJSONArray("tags");

                    final int len = tags.length();
                    JSONObject tag;
                    String id;
                    String value;
                    String used;
                    for (int i = 0; i < len; i++) {
                        // A non-object element makes getJSONObject throw, which abandons the whole
                        // parse rather than skipping that element.
                        tag = tags.getJSONObject(i);
                        // optString returns an empty string for absent keys instead of throwing,
                        // so entries with missing fields are still added.
                        id = tag.optString("id");
                        value = tag.optString("value");
                        used = tag.optString("used");
                        onlineTags.add(new ListItemOnlineTags(id, value, used));
                    }

                    // The adapter needs a context. When the response arrives after the fragment
                    // has detached, the tags stay in onlineTags but are not shown.
                    if (getActivity() != null) {
                        OnlineTagListAdapter adapter = new OnlineTagListAdapter(getActivity().getBaseContext(), onlineTags);
                        setListAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject jsonResponse) {
                // Failures are only logged; the list keeps whatever adapter it had.
                Utils.log(e.getMessage());
                Utils.log(jsonResponse.toString());
            }
        });

    }

    public void updateAdapter() {
        // Both a network and a token are required for the server path; missing either one falls
        // back to the local database.
        if (DataManager.isNetworkAvailable() && DataManager.accessToken != null) {
            getOnlineTags();
        } else {
            // The string argument is not read by doInBackground.
            new UpdateAdapter().execute("getting tags");
        }
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            ListAdapter adapter = getListAdapter();
            // The adapter type tells which source filled the list. Local items are tag name
            // strings. Any other adapter's item is turned to text with toString, such as a
            // ListItemOnlineTags entry.
            if (adapter instanceof TagListAdapter) {
                String tag = (String) adapter.getItem(position);
                Intent searchIntent = new Intent(activity, SearchableActivity.class);
                // The two target activities read different extra keys: "findByTag" here and "tag"
                // below.
                searchIntent.putExtra("findByTag", tag);
                startActivity(searchIntent);
            } else {
                String tag = adapter.getItem(position).toString();
                Intent searchIntent = new Intent(activity, OnlineTagActivity.class);
                searchIntent.putExtra("tag", tag);
                startActivity(searchIntent);
            }
        }
    }

    /**
     * doInBackground reads the map off the main thread, and onPostExecute builds the adapter on
     * it; the map field carries the result between the two steps.
     */
    class UpdateAdapter extends AsyncTask<String, Integer, String> {
        LinkedHashMap<String, Integer> map;
        ArrayList<String> keys;

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(String... strings) {

            map = DatabaseAdapter.getTags(DataManager.context);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A LinkedHashMap's key set iterates in insertion order, so the key list lines up
            // position by position with the map's entries.
            Set<String> set = map.keySet();

            if (set instanceof List) {
                keys = (ArrayList<String>) set;
            } else {
                keys = new ArrayList<String>(set);
            }

            mAdapter = new TagListAdapter(DataManager.context, R.layout.item_tag_list, keys, map);

            setListAdapter(mAdapter);
        }
    }

}
