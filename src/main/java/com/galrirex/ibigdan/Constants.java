package com.galrirex.ibigdan;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings. Every journal-service address comes from the system property
 * "ibigdan.server", which defaults to the service's own address.
 */
public class Constants {

    public static final String LJ_SERVER = System.getProperty("ibigdan.server", "http://www.livejournal.com");
    public static final String LJ_API_URL = LJ_SERVER + "/interface/xmlrpc";
    public static final String LJ_AUTH_PREFIX = LJ_SERVER;
    public static final String LJ_REST_URL = LJ_SERVER + "/os/1.0/rest/people/";

    /** The journal the app reads; DebugActivity switches it. */
    public static String LJ_JOURNAL = "ibigdan";
    public static final String LJ_POSTFIX = ".livejournal.com";

    public static final String LJ_OAUTH_CONSUMER_KEY = "ibigdan-reader";
    public static final String LJ_OAUTH_CONSUMER_SECRET = "ibigdan-reader-secret";

    /** Video source to thumbnail address; ":id" takes the video id. */
    public static final Map<String, String> LJ_EMBEDS_FAST_THUMBNAILS = new HashMap<String, String>();
    /** Identity type of the signed-in user to the name of the sign-in service. */
    public static final Map<String, String> FLURRY_LOGIN_SERVICE = new HashMap<String, String>();

    static {
        LJ_EMBEDS_FAST_THUMBNAILS.put("youtube", "http://img.youtube.com/vi/:id/0.jpg");
        FLURRY_LOGIN_SERVICE.put("", "livejournal");
        FLURRY_LOGIN_SERVICE.put("O", "openid");
        FLURRY_LOGIN_SERVICE.put("F", "facebook");
        FLURRY_LOGIN_SERVICE.put("T", "twitter");
        FLURRY_LOGIN_SERVICE.put("G", "google");
        FLURRY_LOGIN_SERVICE.put("V", "vkontakte");
    }

    /** Where an unzipped theme lives. */
    public static final String PATH = Environment.getExternalStorageDirectory() + "/ibigdan";

    public static float DENSITY = 1;
    /** The entry font scale, 1.0 to 1.5. */
    public static float scaleType = 1.0f;
}
