package com.galrirex.ibigdan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;

import com.galrirex.ibigdan.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * SplashActivity fills this singleton from main.json (Gson field names are the JSON keys). The
 * defaults keep screens usable before a theme is loaded.
 * Theme images are read from the unzipped theme (Constants.PATH/unzipped/images) or from
 * assets/01-Templates/images, the folder the entry template also uses.
 */
public class DefaultTheme {
    private static DefaultTheme instance;

    public String LJThemeJournalID = "1";
    public String GCMSenderID = "123456789012";
    public String LJThemeFlurryKey;

    public boolean LJThemeRootNavBarIsLight = false;
    public boolean LJThemeRootNavBarBackgroundUseGradient = false;
    public String LJThemeRootNavBarBackgroundColor = "#1F4E79";
    public String LJThemeRootNavBarBackgroundStartGradientColor = "#1F4E79";
    public String LJThemeRootNavBarBackgroundEndGradientColor = "#2E75B6";
    public String LJThemeRootNavBarFontColor = "#FFFFFF";

    public boolean LJThemeNavBarBackgroundUseGradient = false;
    public String LJThemeNavBarBackgroundColor = "#1F4E79";
    public String LJThemeNavBarBackgroundStartGradientColor = "#1F4E79";
    public String LJThemeNavBarBackgroundEndGradientColor = "#2E75B6";
    public String LJThemeNavBarFontColor = "#FFFFFF";
    public float LJThemeNavBarFontSize = 18;
    public String LJThemeNavBarFontName;

    public String LJThemeSplashTitle = "ibigdan";
    public float LJThemeSplashTitleFontSize = 24;
    public String LJThemeSplashTitleFontName;
    public String LJThemeButtonFontColor = "#1F4E79";

    /** Image names under the template's images folder. */
    public String LJThemeSimpleButtonBackground = "button_bg.png";
    public String LJThemeShareIcon = "button_icon_share.png";

    public LJThemeCoachMarksStep[] LJThemeCoachMarksSteps = new LJThemeCoachMarksStep[0];

    /** One page of the first-run screen. */
    public static class LJThemeCoachMarksStep {
        private String LJCoachMarksStepText = "";
        private String LJCoachMarksStepImage;

        public String getLJCoachMarksStepText() {
            return LJCoachMarksStepText;
        }

        public String getLJCoachMarksStepImage() {
            return LJCoachMarksStepImage;
        }
    }

    public static synchronized DefaultTheme getInstance() {
        if (instance == null)
            instance = new DefaultTheme();
        return instance;
    }

    /** Copies every instance field, so holders of the singleton see the loaded theme. */
    public static void copyProperties(DefaultTheme from, DefaultTheme to) {
        for (Field f : DefaultTheme.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
                continue;
            try {
                f.set(to, f.get(from));
            } catch (IllegalAccessException e) {
                Utils.log(e.getMessage());
            }
        }
    }

    public static Drawable getLogo(Context context) {
        return context.getResources().getDrawable(R.drawable.logo);
    }

    /** The logo redrawn at the given height (the action bar's), keeping its proportions. */
    public static Drawable drawLogo(Context context, int height) {
        Drawable logo = getLogo(context);
        if (height <= 0)
            return logo;
        int width = Math.max(1, logo.getIntrinsicWidth() * height / Math.max(1, logo.getIntrinsicHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, width, height);
        logo.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** A theme image by file name, from the unzipped theme when present, else from assets. */
    public Drawable fetchResource(String name, Context context) throws IOException {
        File file = new File(Constants.PATH + "/unzipped/images/" + name);
        InputStream in = file.exists() ? new FileInputStream(file)
                : context.getAssets().open("01-Templates/images/" + name);
        try {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
        } finally {
            in.close();
        }
    }

    /** The loading spinner: four frames, 100 ms each, repeating. */
    public AnimationDrawable getSpinner(Context context) throws IOException {
        AnimationDrawable spinner = new AnimationDrawable();
        for (int i = 1; i <= 4; i++)
            spinner.addFrame(fetchResource("spinner_" + i + ".png", context), 100);
        spinner.setOneShot(false);
        return spinner;
    }

    public DrawableContainer getDownloadIcon(Context context) throws IOException {
        return icon(fetchResource("button_icon_download.png", context));
    }

    public DrawableContainer getDownloadedIcon(Context context) throws IOException {
        return icon(fetchResource("button_icon_downloaded.png", context));
    }

    private static DrawableContainer icon(Drawable d) {
        StateListDrawable icon = new StateListDrawable();
        icon.addState(new int[0], d);
        return icon;
    }

    /** The picture of a list row whose entry has no image. */
    public Drawable getDefaultEntryImage(Context context) throws IOException {
        return fetchResource("default_entry.png", context);
    }
}
