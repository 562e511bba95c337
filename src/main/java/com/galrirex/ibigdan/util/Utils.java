package com.galrirex.ibigdan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.galrirex.ibigdan.application.LJReaderApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import javax.crypto.Cipher;

public class Utils {

    private static final String TAG = "ibigdan";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** The feed is fetched again when the last update is older than this. */
    private static final long EVENT_LIST_UPDATE_INTERVAL = 10 * 60 * 1000;

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** Shows a short toast with the application context, on the main thread. */
    public static void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LJReaderApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** null gives "", and byte[] (base64 from the service) is read as UTF-8 text. */
    public static String toStr(Object value) {
        if (value == null)
            return "";
        if (value instanceof byte[])
            return new String((byte[]) value, UTF8);
        return value.toString();
    }

    /** The service takes ids such as a parent comment's dtalkid as numbers. */
    public static Object fromStr(String value) {
        return Integer.valueOf(value);
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** Encrypts the text with the public key given as hex modulus and exponent. */
    public static byte[] rsa(String text, String modulus, String exponent) {
        try {
            RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
            return cipher.doFinal(text.getBytes(UTF8));
        } catch (Exception e) {
            log(e.getMessage());
            return new byte[0];
        }
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    /** Network time in milliseconds, or -1 when no network time is known. */
    public static long getCurrentNetworkTime() {
        try {
            return SystemClock.currentNetworkTimeClock().millis();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    public static boolean isTimeToUpdateEventList() {
        long lastUpdate = LJReaderApplication.getAppContext().getSharedPreferences("session", Context.MODE_PRIVATE)
                .getLong("lastEventUpdate", 0);
        return System.currentTimeMillis() - lastUpdate > EVENT_LIST_UPDATE_INTERVAL;
    }

    /**
     * Formats a "yyyy-MM-dd HH:mm:ss" date for reading, with the month's name when full is set.
     * Text that does not parse comes back as it is.
     */
    public static String formatDate(String date, boolean full) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
            return new SimpleDateFormat(full ? "d MMMM yyyy, HH:mm" : "dd.MM.yyyy HH:mm").format(parsed);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static String getStringFromAssetFile(Context context, String fileName) throws IOException {
        InputStream is = context.getAssets().open(fileName);
        Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        is.close();
        return text;
    }

    /** Display options for images that are fetched and not shown, such as saved entries' images. */
    public static DisplayImageOptions displayOptions() {
        return new DisplayImageOptions.Builder().cacheOnDisc().build();
    }

    /** Display options for list thumbnails. */
    public static DisplayImageOptions displayOptions(Activity activity) {
        return new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
    }
}
