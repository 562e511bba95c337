/*
 * Shows one comment in a WebView inside an alert dialog. newInstance stores the CommentModel as a
 * serializable argument, and onCreateDialog reads it back, configures the WebView and calls
 * loadComments. loadComments fills a Mustache HTML template from the assets with the model's
 * fields and loads the result. onCreateDialog expects the "model" argument, so the dialog has to
 * be built through newInstance.
 */
package com.galrirex.ibigdan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.model.CommentModel;
import com.galrirex.ibigdan.util.Utils;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Диалоговое окно используется для просмотра одного комментария.
 *
 */
public class DialogComment extends DialogFragment {

    WebView mWebView;

    public DialogComment(){}

    public static DialogComment newInstance(CommentModel commentModel) {
        DialogComment f = new DialogComment();

        // у фрагментов есть аргументы, предназначены для передачи данных фрагменту
        Bundle args = new Bundle();
        // The key "model" must match the one read in onCreateDialog; arguments survive re-creation
        // of the fragment, unlike constructor parameters.
        args.putSerializable("model",commentModel);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CommentModel model = (CommentModel) getArguments().getSerializable("model");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        alertDialogBuilder.setTitle(R.string.comment);
        View view = factory.inflate(R.layout.dialog_comment, null);

        mWebView = (WebView) view.findViewById(R.id.webview_comment_single);

        WebSettings settings = mWebView.getSettings();
        // The template page may run script and use DOM storage, and file access lets it load file
        // URLs such as those under its asset base.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // The comment's own script runs in the template's file origin: it may not read other files.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // With no cache, no plugins and no zoom, the page is produced from the template anew each
        // time the dialog is created.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        loadComments(model);

        alertDialogBuilder.setView(view);
        return alertDialogBuilder.create();
    }

    private void loadComments(CommentModel model){

        String template = null;

        try {
            // load template out from assets
            template = getStringFromAssetFile("01-Templates/comment-single.html");
        } catch (IOException e) {
            Utils.log(e.getMessage());
        }

        // compile to template
        Mustache.Compiler compiler = Mustache.compiler();
        // The template is compiled on every call; its placeholders are filled from the keys put
        // into data below.
        Template tmpl = compiler.compile(template);

        // map to store data
        Map<String, Object> data = new HashMap<String, Object>();

        data.put("body",model.getBody());
        data.put("readableDate",model.getReadableDate());
        // withUUID and fontScale do not come from the model: one is a fixed value for the
        // template, the other carries the reader's current Constants.scaleType.
        data.put("withUUID",1);
        data.put("posterName",model.getPosterName());
        data.put("identityDisplay",model.getIdentityDisplay());
        data.put("identityType",model.getIdentityType());
        data.put("posterUserpicUrl", model.getPosterUserpicUrl());
        data.put("identityUrl",model.getIdentityUrl());
        data.put("externalId",model.getExternalId());

        data.put("fontScale",Constants.scaleType);

        // fills the template with "data"
        String output = tmpl.execute(data);

        // The base URL is the template's asset folder, so relative links in the HTML resolve to
        // files beside comment-single.html; no history URL is kept.
        mWebView.loadDataWithBaseURL("file:///android_asset/01-Templates/",output, "text/html", "utf-8", null);
    }

    private String getStringFromAssetFile(String filename) throws IOException {

        InputStream is = getActivity().getAssets().open(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();

        String line = null;
        // readLine drops line terminators and the lines are joined with nothing between them, so
        // the returned string keeps none of the file's line breaks.
        while ((line = reader.readLine()) != null){
            stringBuilder.append(line);
        }
        is.close();

        return stringBuilder.toString();
    }
}
