// Stand-in for the Flurry analytics SDK: logs sessions and events and keeps the latest events for tests.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** The latest 50 events, oldest first: name and a copy of the parameters. */
    public static final List<Map.Entry<String, Map<String, String>>> events =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, String>>>());

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
        events.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(eventId, new HashMap<String, String>(parameters)));
        if (events.size() > 50)
            events.remove(0);
    }
}
