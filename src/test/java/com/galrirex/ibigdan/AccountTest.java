package com.galrirex.ibigdan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrirex.ibigdan.activity.AddCommentActivity;
import com.galrirex.ibigdan.activity.LicensesActivity;
import com.galrirex.ibigdan.activity.OAuthActivity;
import com.galrirex.ibigdan.activity.SplashActivity;
import com.galrirex.ibigdan.activity.SupportActivity;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.fragment.DialogAuthChoose;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.scribe.model.Token;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AccountTest extends AppTest {

    @Before
    public void setUp() {
        // DataManager keeps sign-in state in statics, so a token left by one test would otherwise
        // carry into the next.
        DataManager.context = app();
        DataManager.accessToken = null;
        DataManager.userName = "";
        DataManager.userPic = "";
    }

    @Test
    public void signInSavesTokenSettingsShowsUserLogoutClearsAndStartRestores() throws IOException {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        View settings = settings(main);
        settings.findViewById(R.id.btnLoginSettings).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        Intent signedIn = authorize(signIn.intent);
        // authorize() completes the exchange, which sets DataManager.accessToken; the token is
        // kept to check it survives restarts.
        String token = DataManager.accessToken.getToken();

        // Delivers the sign-in result to the main screen's onActivityResult, as the system would
        // on returning.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn);
        ImageView userpic = (ImageView) settings.findViewById(R.id.imgAvatarSettings);
        waitFor(() -> userpic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) userpic.getDrawable()).getBitmap().getWidth() == 32);   // u1.png, not the 48 px avatar
        assertEquals("reader", ((TextView) settings.findViewById(R.id.txtNameSettings)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.loginLayoutSettings).getVisibility());

        // The restart drops the token from memory; finding the same token again shows it was
        // stored and restored by the splash screen.
        nextStart();
        assertEquals(token, DataManager.accessToken.getToken());

        settings.findViewById(R.id.btnLogoutSettings).performClick();
        assertEquals("", ((TextView) settings.findViewById(R.id.txtNameSettings)).getText().toString());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.loginLayoutSettings).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnLoginSettings).getVisibility());
        nextStart();
        // After logout the restart finds no stored token.
        assertNull(DataManager.accessToken);

        // signed in again, and the screen left before the answers come
        DataManager.accessToken = new Token(token, "");
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn);
        // The screen is destroyed before its requests answer; the static user name and picture
        // must still be filled.
        screen.pause().stop().destroy();
        waitFor(() -> "reader".equals(DataManager.userName) && !DataManager.userPic.equals(""));
    }

    @Test
    public void commentScreenAuthorButtonSignsInListsTheUserAndAnonymousLogsOut() throws IOException {
        AddCommentActivity add = launch(new Intent(app(), AddCommentActivity.class).putExtra("postId", 4176));
        ListView rows = authRows(add);
        // Before sign-in the second row offers "Sign In"; after it, that row carries the user's
        // name.
        assertEquals("Sign In", rows.getAdapter().getItem(1));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult signIn = shadowOf(add).getNextStartedActivityForResult();
        shadowOf(add).receiveResult(signIn.intent, Activity.RESULT_OK, authorize(signIn.intent));
        // performItemClick below takes views from getChildAt, so the list must be laid out with
        // both rows, not only relabelled.
        waitFor(() -> "reader".equals(rows.getAdapter().getItem(1)) && !rows.isLayoutRequested() && rows.getChildCount() == 2);

        rows.performItemClick(rows.getChildAt(0), 0, 0);   // Anonymous, then the user's own row again, then Choose
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        choose(add);
        // Choosing the user's own row keeps the token.
        assertNotNull(DataManager.accessToken);

        ListView again = authRows(add);
        again.performItemClick(again.getChildAt(0), 0, 0);   // Anonymous, then Choose
        choose(add);
        // Choosing Anonymous clears the token.
        assertNull(DataManager.accessToken);
    }

    /** Opens the author choice on the comment screen; its rows. */
    static ListView authRows(AddCommentActivity add) {
        add.mAuthorBtn.performClick();
        // The dialog fragment is added by a pending transaction, so the looper must run before
        // rows() finds it by its "auth" tag.
        shadowOf(Looper.getMainLooper()).idle();
        return rows(add);
    }

    static void choose(AddCommentActivity add) {
        DialogAuthChoose choose = (DialogAuthChoose) add.getSupportFragmentManager().findFragmentByTag("auth");
        ((AlertDialog) choose.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work finish before the caller checks the token.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentScreenRebuiltDuringSignInHandsTheResultToItsRestoredChoice() throws Exception {
        ActivityController<AddCommentActivity> screen = Robolectric.buildActivity(AddCommentActivity.class,
                new Intent(app(), AddCommentActivity.class).putExtra("postId", 4176)).setup();
        ListView rows = authRows(screen.get());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        Intent signedIn = authorize(signIn.intent);

        // Rebuilds the screen as a configuration change would, so the author choice is restored by
        // the fragment manager rather than reopened.
        AddCommentActivity rebuilt = screen.recreate().get();
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // onActivityResult is protected in Activity, so it is reached by reflection. The original
        // request code is passed, since the result must match the request made by the screen that
        // was replaced.
        result.invoke(rebuilt, signIn.requestCode, Activity.RESULT_OK, signedIn);
        // The restored choice receives the result and grows to three rows once the user is known.
        waitFor(() -> "reader".equals(DataManager.userName) && rows(rebuilt).getAdapter().getCount() == 3);
    }

    @Test
    public void signInWithNoNetworkTriesTwiceThenCancels() {
        unreachable();
        OAuthActivity oauth = launch(new Intent(app(), OAuthActivity.class));
        waitFor(oauth::isFinishing);
        // With the server unreachable the OAuth screen gives up on its own and reports
        // RESULT_CANCELED to its caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
    }

    /** The rows of the author choice that the comment screen shows. */
    static ListView rows(AddCommentActivity add) {
        return (ListView) ((DialogAuthChoose) add.getSupportFragmentManager().findFragmentByTag("auth")).getDialog().findViewById(R.id.dialogAuthLV);
    }

    @Test
    public void settingsPagesClearImageCacheMailAndShowTexts() throws IOException {
        MainActivity main = launch(new Intent(app(), MainActivity.class));
        View settings = settings(main);
        String url = server.baseUrl() + "/images/1.png";
        boolean[] loaded = new boolean[1];
        // Loads the image once so it lands in both the disc cache and the memory cache before the
        // clear button is pressed.
        ImageLoader.getInstance().loadImage(app(), url, null, null, listener(loaded), false);
        waitFor(() -> loaded[0]);
        File file = ImageLoader.getInstance().getDiscCache().get(url);
        assertTrue(file.exists() && fromMemory(url));
        settings.findViewById(R.id.btnDltImgSettings).performClick();
        // The clear button must remove the file and the memory copy alike.
        assertFalse(file.exists() || fromMemory(url));

        settings.findViewById(R.id.tvAboutSettings).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail intent carries exactly one recipient.
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        settings.findViewById(R.id.tvCopyRightsSettings).performClick();
        assertShowsText(nextStarted(), "copyrights.txt");
        settings.findViewById(R.id.tvPolicySettings).performClick();
        assertShowsText(nextStarted(), "privacy.txt");
        settings.findViewById(R.id.tvLicensesSettings).performClick();
        LicensesActivity licences = launch(nextStarted());
        int[] rows = {R.id.llist_abs, R.id.llist_pullrefresh, R.id.llist_gson, R.id.llist_jmustache, R.id.llist_jsoup,
                R.id.llist_uil, R.id.llist_viewpager};
        // Pairs by index with rows, so both arrays must keep the same order and length.
        String[] texts = {"apache-2.0.txt", "apache-2.0.txt", "apache-2.0.txt", "bsd-3-clause.txt", "mit.txt",
                "apache-2.0.txt", "apache-2.0.txt"};
        for (int i = 0; i < rows.length; i++) {
            licences.findViewById(rows[i]).performClick();
            assertShowsText(nextStarted(), texts[i]);
        }
    }

    /** Signs in on the OAuth screen that the intent starts, as its user does; its result intent. */
    static Intent authorize(Intent intent) throws IOException {
        OAuthActivity oauth = launch(intent);
        WebView page = (WebView) oauth.findViewById(R.id.webview);
        // The authorize address is loaded asynchronously after the request token arrives.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Robolectric's WebView loads nothing: follow the authorize page to its ljreader:// redirect
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String callback = authorize.getHeaderField("Location");
        assertTrue(callback.startsWith("ljreader://authorized?"));
        // True means the screen took the callback URL itself and began finishing instead of
        // letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        waitFor(oauth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        return shadowOf(oauth).getResultIntent();
    }

    /** A new start of the app: no token in memory, the splash screen restores the saved one. */
    static void nextStart() {
        DataManager.accessToken = null;
        // Running create and start is enough for the splash screen to read the stored token.
        Robolectric.buildActivity(SplashActivity.class).create().start().stop();
    }

    /** The settings tab (4) of the main screen, shown. */
    static View settings(MainActivity main) {
        main.viewPager.setCurrentItem(3);
        // The pager creates a tab's fragment view lazily, so the view is null until the page is
        // built.
        waitFor(() -> main.tabAdapter.getItem(3).getView() != null);
        return main.tabAdapter.getItem(3).getView();
    }

    static void assertShowsText(Intent intent, String file) throws IOException {
        SupportActivity support = launch(intent);
        // Compares against the asset file in the source tree, so the screen must show the file's
        // text unchanged.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/txt", file))),
                ((TextView) support.findViewById(R.id.tv_support)).getText().toString());
    }

    /** Whether the loader shows url at once, from its memory cache. */
    static boolean fromMemory(String url) {
        boolean[] shown = new boolean[1];
        ImageLoader.getInstance().displayImage(url, new ImageView(app()), null, listener(shown), false, false);
        // Read straight after the call, so it is true only when the listener ran synchronously,
        // which happens for a memory-cache hit.
        return shown[0];
    }

    static ImageLoadingListener listener(boolean[] done) {
        return new ImageLoadingListener() {
            public void onLoadingStarted() { }
            public void onLoadingFailed(FailReason reason) { }
            // Only success sets the flag; a failure leaves it false, and waitFor keeps waiting.
            public void onLoadingComplete(Bitmap bitmap) { done[0] = true; }
            public void onLoadingCancelled() { }
        };
    }
}
