/*
 * Handles two in-app broadcasts. For REGISTERED, it sends the registration ID to the server and,
 * once that call responds, sends subscriptions with the same ID. For the RETRY alarm set by
 * GCMIntentService.onError, it checks the retry token, then registers again or unregisters
 * depending on whether a GCM token is stored.
 */
package com.galrirex.ibigdan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.util.Utils;

import java.util.HashMap;

public class GCMReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(final Context context, Intent intent) {
        Utils.log(intent + " - recieved intent");
        String action = intent.getAction();
        if ("com.galrirex.ibigdan.gcm.REGISTERED".equals(action)){
            final String pushToken = intent.getStringExtra("retry_token");
            // Subscriptions are sent from inside the success callback, so they go out only after
            // sendRegId responds. An error only logs and skips them.
            DataManager.sendRegId(pushToken, new XMLRPCMethodCallback() {
                @Override
                public void onResponseReceived(Object result) {}

                @Override
                public void onResponseReceived(Object result, String methodName) {
                    // Assumes the result is a HashMap; another type throws ClassCastException.
                    HashMap<Object, Object> map = (HashMap<Object, Object>) result;
                    Utils.log("STATUS - " + Utils.toStr(map.get("status")));

                    DataManager.sendSubscriptions(pushToken, new XMLRPCMethodCallback() {

                        @Override
                        public void onResponseReceived(Object result) {

                        }

                        @Override
                        public void onResponseReceived(Object result, String methodName) {
                            HashMap<Object, Object> map = (HashMap<Object, Object>) result;
                            Utils.log("STATUS 2 - " + Utils.toStr(map.get("status")));
                        }

                        @Override
                        public void onErrorReceived(Object errorCode, String methodName) {

                        }
                    });
                }

                @Override
                public void onErrorReceived(Object errorCode, String methodName) {
                    Utils.log("main   " + errorCode.toString());
                }
            });
        }


        if("com.google.android.gcm.intent.RETRY".equals(action)) {
            GCMHelper gcmHelper = GCMHelper.getInstance(context);

            // An intent without the extra reads as 0. Any token not equal to the stored one ends
            // handling here.
            if(gcmHelper.getRetryToken() != intent.getLongExtra("retry_token", 0)) {
                Utils.log("Got invalid retry token, do nothing");
                return;
            }

            final String gcmToken = gcmHelper.getGCMToken();
            // All outcomes of the retried registration are ignored.
            XMLRPCMethodCallback callback = new XMLRPCMethodCallback() {
                @Override
                public void onResponseReceived(Object result) {

                }

                @Override
                public void onResponseReceived(Object result, String methodName) {

                }

                @Override
                public void onErrorReceived(Object errorCode, String methodName) {

                }
            };

            // No stored token means registration is retried. Otherwise unregistration is retried,
            // matching the log lines.
            if(TextUtils.isEmpty(gcmToken)) {
                Utils.log("Retrying last GCM registration");
                gcmHelper.register(callback);
            } else {
                Utils.log("Retrying last GCM unregistration");
                gcmHelper.unregister();
            }
        }
    }
}
