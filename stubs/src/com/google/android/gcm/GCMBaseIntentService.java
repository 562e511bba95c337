// Stand-in for the GCM client library's GCMBaseIntentService: hands registration and message intents to the
// app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    /**
     * REGISTRATION with "registration_id" -> onRegistered, "unregistered" -> onUnregistered, "error" -> onError;
     * RECEIVE -> onMessage, or onDeletedMessages (with "total_deleted") when "message_type" is "deleted_messages".
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        // No wake lock is released here, unlike the library, whose onHandleIntent releases the one
        // runIntentInService took.
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra("registration_id"))
                onRegistered(context, intent.getStringExtra("registration_id"));
            else if (intent.hasExtra("unregistered"))
                onUnregistered(context, intent.getStringExtra("unregistered"));
            else if (intent.hasExtra("error"))
                onError(context, intent.getStringExtra("error"));
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Not consulted here: every "error" goes to onError. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * The ids are returned as given, even null; the library's version throws IllegalStateException
     * when the constructor got none.
     */
    protected String[] getSenderIds(Context context) {
        return senderIds;
    }
}
