// Stand-in for the GCM client library's GCMRegistrar: no push service; hands the app's GCMIntentService a
// made-up registration or an unregistration.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Starts <package>.GCMIntentService with a REGISTRATION intent whose "registration_id" is a new id. */
    public static void register(Context context, String... senderIds) {
        String regId = "stub-" + UUID.randomUUID();
        prefs(context).edit().putString(REG_ID, regId).commit();
        startService(context, "registration_id", regId);
    }

    /** Starts it with a REGISTRATION intent whose "unregistered" is the previous id ("" if none). */
    public static void unregister(Context context) {
        String regId = prefs(context).getString(REG_ID, "");
        prefs(context).edit().remove(REG_ID).commit();
        startService(context, "unregistered", regId);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    private static void startService(Context context, String extra, String regId) {
        context.startService(new Intent(ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService")
                .putExtra(extra, regId));
    }
}
