/*
 * Turns GCM callbacks into app behaviour. Incoming push messages become a status-bar notification,
 * and a successful registration stores the token and rebroadcasts it inside the app. The errors
 * SERVICE_NOT_AVAILABLE and AUTHENTICATION_FAILED schedule a retry alarm whose delay doubles on
 * each failure. Token, backoff and retry token are kept in GCMHelper, which GCMReceiver also
 * reads. GCMReceiver handles both the REGISTERED broadcast and the retry alarm sent from here.
 */
package com.galrirex.ibigdan;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.galrirex.ibigdan.activity.CommentsActivity;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.util.Utils;

import java.util.HashMap;

public class GCMIntentService extends GCMBaseIntentService implements XMLRPCMethodCallback {

    public GCMIntentService() {
        // The sender ID given to the superclass comes from the same DefaultTheme field that
        // getSenderIds returns.
        super(DefaultTheme.getInstance().GCMSenderID);
        Utils.log("Service started!");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Utils.log("Message - " + intent);
        Bundle extras = intent.getExtras();
        // A message without extras produces no notification, while missing "message" text still
        // shows one with null content text.
        if (extras != null) {
            String message = extras.getString("message");
            notificator(message, extras);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Utils.log("Error - " + errorId);
        // Only these two error IDs schedule a retry, and any other error is just logged.
        if ("SERVICE_NOT_AVAILABLE".equals(errorId) ||
            "AUTHENTICATION_FAILED".equals(errorId))
        {
            GCMHelper gcmHelper = GCMHelper.getInstance(context);
            long backoff = gcmHelper.getBackoffTime();
            // GCMReceiver compares this token with GCMHelper.getRetryToken() and drops the RETRY
            // broadcast on a mismatch.
            final long retryToken = gcmHelper.generateRetryToken();
            // Elapsed realtime matches the ELAPSED_REALTIME alarm type below, so the delay is
            // unaffected by wall-clock changes and the alarm does not wake the device.
            final long triggerMillis = SystemClock.elapsedRealtime() + backoff;

            Intent retryIntent = new Intent("com.google.android.gcm.intent.RETRY");
            retryIntent.setPackage(context.getPackageName());
            retryIntent.putExtra("retry_token", retryToken);
            // With request code 0 and the same action, FLAG_UPDATE_CURRENT reuses the earlier
            // pending intent with the new token, and set() then replaces any earlier retry alarm.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerMillis, retryPendingIntent);

            // The delay is in milliseconds, so a backoff of 3000 fires this retry after 3000 ms
            // and stores 6000 for the next failure.
            backoff *= 2;
            gcmHelper.updateBackoff(backoff);

        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Utils.log("Registered in GCM " + regId);
        
        GCMHelper gcmHelper = GCMHelper.getInstance(context);
        gcmHelper.saveGCMToken(regId);
        gcmHelper.clearBackoff();

        Intent intent = new Intent("com.galrirex.ibigdan.gcm.REGISTERED");
        intent.setPackage(context.getPackageName());
        // The registration ID travels under the "retry_token" key as a string, and GCMReceiver
        // reads it back for the REGISTERED action.
        intent.putExtra("retry_token", regId);
        // setPackage keeps this broadcast inside this app.
        sendBroadcast(intent);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Utils.log("Unregistered from GCM " + regId);

        // A null or empty ID leaves the stored token and backoff unchanged.
        if(regId != null && !regId.equals("")) {
            GCMHelper gcmHelper = GCMHelper.getInstance(context);
            gcmHelper.removeGCMToken();
            gcmHelper.clearBackoff();
        }
    }

    @Override
    protected String[] getSenderIds(Context context) {
        return new String[]{ DefaultTheme.getInstance().GCMSenderID };
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Utils.log("Received deleted messages notification");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Utils.log("Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    //XMLRPCMethodCallback

    @Override
    public void onResponseReceived(Object result, String methodName) {
        // The cast assumes the server result is a HashMap, and any other type throws
        // ClassCastException.
        HashMap<Object, Object> map = (HashMap<Object, Object>) result;
        Utils.log("STATUS - " + Utils.toStr(map.get("status")));
    }

    @Override
    public void onResponseReceived(Object result) {
        HashMap<Object, Object> map = (HashMap<Object, Object>) result;
        Utils.log("STATUS - " + Utils.toStr(map.get("status")));
    }

    @Override
    public void onErrorReceived(Object errorCode, String methodName) {
        Utils.log("GCM ERROR - (" + methodName + ") " + errorCode.toString());
    }

    private void notificator(String message, Bundle extras){
        // Default target, kept unless the "t" switch below picks another activity.
        Intent intent = new Intent(this, MainActivity.class);

        // "t" and "p" must be numeric strings, or parseInt throws. Type 27 opens
        // CommentsActivity, and every other type opens MainActivity.
        if(extras.get("t") != null){
            switch (Integer.parseInt(extras.getString("t"))){
                case 27:
                    intent = new Intent(this, CommentsActivity.class);
                    if(extras.getString("r") != null) intent.putExtra("dtalkid", extras.getString("r"));
                    if(extras.getString("p") != null) intent.putExtra("postId", Integer.parseInt(extras.getString("p")));
                    break;
                default:
                    break;
            }
        }

        String caption = getResources().getString(R.string.app_name);
        // Honeycomb and later use getActivities and older versions use getActivity.
        // FLAG_CANCEL_CURRENT drops the previous pending intent so the new extras such as postId
        // take effect.
        PendingIntent contentIntent = (Utils.hasHoneycomb()) ? PendingIntent.getActivities(this, 0, new Intent[]{intent}, PendingIntent.FLAG_CANCEL_CURRENT) :
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setContentText(message)
                .setContentTitle(caption)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.logo))
                .setSmallIcon(R.drawable.ic_push)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 1 makes each new push replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(1, notificationBuilder.build());
    }
}
