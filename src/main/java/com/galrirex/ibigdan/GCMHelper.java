package com.galrirex.ibigdan;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

/**
 * Keeps the push registration token, the retry backoff and the retry token, and starts
 * registration and unregistration.
 */
public class GCMHelper {

    private static final String PREFS = "gcm";
    private static final String TOKEN = "gcmToken";
    private static final String BACKOFF = "backoff";
    private static final String RETRY_TOKEN = "retryToken";
    private static final long DEFAULT_BACKOFF = 3000;

    private static GCMHelper instance;
    private final Context context;

    private GCMHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GCMHelper getInstance(Context context) {
        if (instance == null)
            instance = new GCMHelper(context);
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveGCMToken(String token) {
        prefs().edit().putString(TOKEN, token).commit();
    }

    public String getGCMToken() {
        return prefs().getString(TOKEN, "");
    }

    public void removeGCMToken() {
        prefs().edit().remove(TOKEN).commit();
    }

    public long getBackoffTime() {
        return prefs().getLong(BACKOFF, DEFAULT_BACKOFF);
    }

    public void updateBackoff(long backoff) {
        prefs().edit().putLong(BACKOFF, backoff).commit();
    }

    public void clearBackoff() {
        prefs().edit().remove(BACKOFF).commit();
    }

    public long generateRetryToken() {
        long retryToken = new Random().nextLong();
        prefs().edit().putLong(RETRY_TOKEN, retryToken).commit();
        return retryToken;
    }

    public long getRetryToken() {
        return prefs().getLong(RETRY_TOKEN, 0);
    }

    /**
     * With no stored token the push service registers the device and GCMIntentService.onRegistered
     * sends the new token on; the callback hears at once that registration started. A stored token
     * is sent to the journal service again, then the subscriptions, and the callback hears how the
     * last call went.
     */
    public void register(final XMLRPCMethodCallback callback) {
        final String token = getGCMToken();
        if (token.equals("")) {
            GCMRegistrar.register(context, DefaultTheme.getInstance().GCMSenderID);
            callback.onResponseReceived(null);
        } else {
            DataManager.sendRegId(token, new XMLRPCMethodCallback() {
                @Override
                public void onResponseReceived(Object result, String methodName) {
                    DataManager.sendSubscriptions(token, callback);
                }

                @Override
                public void onResponseReceived(Object result) {
                    callback.onResponseReceived(result);
                }

                @Override
                public void onErrorReceived(Object errorCode, String methodName) {
                    callback.onErrorReceived(errorCode, methodName);
                }
            });
        }
    }

    public void unregister() {
        GCMRegistrar.unregister(context);
    }
}
