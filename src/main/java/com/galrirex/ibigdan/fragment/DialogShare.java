/*
 * Dialog with buttons that share a URL, passed in through newDialog, to several services. For some
 * buttons a find method looks for an installed app that handles plain-text ACTION_SEND; if one is
 * found, the URL is sent to it through a chooser. Otherwise, and for the remaining service
 * buttons, the encoded URL goes into the service's web share address, which is opened with
 * ACTION_VIEW. The browser button opens the URL itself and is made visible only when the host is
 * BrowserActivity. The find methods use the application context stored in onCreateView, so the
 * view must exist before they are called.
 */
package com.galrirex.ibigdan.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.activity.BrowserActivity;

import java.util.List;

public class DialogShare extends DialogFragment implements View.OnClickListener {

    String mUrl;
    Context context;

    public DialogShare(){}

    /**
     * The URL travels as an argument under the key "url", read back in onCreateView, so the dialog
     * has to be built through this method.
     */
    public static DialogShare newDialog(String url){
        DialogShare dialog =  new DialogShare();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.share);
        View v = inflater.inflate(R.layout.dialog_share, null);
        v.findViewById(R.id.btnShareLj).setOnClickListener(this);
        v.findViewById(R.id.btnShareVK).setOnClickListener(this);
        v.findViewById(R.id.btnShareG).setOnClickListener(this);
        v.findViewById(R.id.btnShareT).setOnClickListener(this);
        v.findViewById(R.id.btnShareFb).setOnClickListener(this);
        v.findViewById(R.id.btnShareB).setOnClickListener(this);

        // mUrl and context are set here, before any click can reach onClick or the find methods.
        mUrl = getArguments().getString("url");
        context = getActivity().getApplicationContext();

        if(getActivity() instanceof BrowserActivity){
            v.findViewById(R.id.btnShareB).setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnShareLj:
                // Uri.encode escapes the whole URL so it fits as one query value; for example ':'
                // and '/' become %3A and %2F.
                String urlLj = "http://www.galrirex.com/update.bml?repost_type=c&repost="+Uri.encode(mUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlLj));
                startActivity(intent);
                break;
            case R.id.btnShareVK:

                // A matching installed app gets the raw URL as EXTRA_TEXT; without one, the web
                // share page is opened instead.
                Intent vKIntent = findVKClient();
                if(vKIntent!=null){
                    vKIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
                    startActivity(Intent.createChooser(vKIntent, "Share"));
                }else {
                    String urlVK = "http://vk.com/share.php?url="+Uri.encode(mUrl);
                    Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                    httpIntent.setData(Uri.parse(urlVK));
                    startActivity(httpIntent);
                }
                break;
            case R.id.btnShareG:
                String urlG = "https://plus.google.com/share?url="+Uri.encode(mUrl);

                Intent gIntent = new Intent(Intent.ACTION_VIEW);
                gIntent.setData(Uri.parse(urlG));
                startActivity(gIntent);
                break;
            case R.id.btnShareT:

                Intent tIntent = findTwitterClient();
                if(tIntent!=null){
                    tIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
                    startActivity(Intent.createChooser(tIntent, "Share"));
                }else {
                    String urlT = "https://twitter.com/intent/tweet?url="+Uri.encode(mUrl);
                    Intent twitterHttpIntent = new Intent(Intent.ACTION_VIEW);
                    twitterHttpIntent.setData(Uri.parse(urlT));
                    startActivity(twitterHttpIntent);
                }
                break;
            case R.id.btnShareFb:

                Intent fbIntent = findFacebookClient();
                if(fbIntent!=null){
                    StringBuilder builder = new StringBuilder(mUrl);
                    builder.insert(7, Constants.LJ_JOURNAL);

                    fbIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                    startActivity(Intent.createChooser(fbIntent, "Share"));
                }else {
                    String urlFB = "http://www.facebook.com/sharer/sharer.php?u="+Uri.encode(mUrl);

                    Intent fbHttpIntent = new Intent(Intent.ACTION_VIEW);
                    fbHttpIntent.setData(Uri.parse(urlFB));
                    startActivity(fbHttpIntent);
                }
                break;
            case R.id.btnShareB:
                // Opens the shared URL itself in whatever app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
                break;
        }

        // Every click, including one from an unlisted id, ends by closing the dialog.
        getDialog().dismiss();
    }

    /**
     * Returns the plain-text send intent pinned to the first installed activity whose package
     * starts with a listed prefix, or null if none matches.
     */
    public Intent findVKClient(){

        String[] vkontakteClient = { "com.vkontakte.android" };
        Intent client = null;

        Intent basicIntent = new Intent(Intent.ACTION_SEND);
        basicIntent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(basicIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The outer loop over prefixes gives them priority in array order, and the labelled break
        // leaves both loops at the first match.
        label: for (int i=0; i<vkontakteClient.length; i++) {
            for (ResolveInfo info : infos) {
                String packageName = info.activityInfo.packageName;
                if (packageName !=null && packageName.startsWith(vkontakteClient[i])) {
                    basicIntent.setPackage(packageName);
                    client = basicIntent;
                    break label;
                }
            }
        }

        return client;
    }

    public Intent findTwitterClient(){

        // Prefixes are tried in this order: with two of these apps installed, the one listed
        // earlier is chosen even if the other comes first in infos.
        String[] twitterClients={"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android"};
        Intent client=null;

        Intent basicIntent = new Intent(Intent.ACTION_SEND);
        basicIntent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(basicIntent, PackageManager.MATCH_DEFAULT_ONLY);

        label: for (int i=0; i<twitterClients.length; i++) {
            for (ResolveInfo info : infos) {
                String packageName=info.activityInfo.packageName;
                // startsWith also matches a longer package name that only begins with the prefix.
                if (packageName !=null && packageName.startsWith(twitterClients[i])) {
                    basicIntent.setPackage(packageName);
                    client = basicIntent;
                    break label;
                }
            }
        }

        return client;
    }

    /**
     * Same search as the other find methods with a single prefix; null makes the caller fall back
     * to the web share page.
     */
    public Intent findFacebookClient(){

        String[] facebookClient = { "com.facebook.katana" };
        Intent client = null;

        Intent basicIntent = new Intent(Intent.ACTION_SEND);
        basicIntent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(basicIntent, PackageManager.MATCH_DEFAULT_ONLY);

        label: for (int i=0; i<facebookClient.length; i++) {
            for (ResolveInfo info : infos) {
                String packageName = info.activityInfo.packageName;
                if (packageName !=null && packageName.startsWith(facebookClient[i])) {
                    basicIntent.setPackage(packageName);
                    client = basicIntent;
                    break label;
                }
            }
        }

        return client;
    }

}
