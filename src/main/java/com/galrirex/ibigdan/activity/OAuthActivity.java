/*
 * Signs the user in through a three-step OAuth 1 flow in a WebView, using Scribe tokens held in
 * DataManager's static fields. onCreate sets up the WebView, calls DataManager.setService and
 * starts GetRequestTokenTask, which fetches a request token in the background and loads the
 * authorization URL. When the page redirects to the app's callback URL, the verifier is stored in
 * DataManager and GetAccessTokenTask exchanges it and the request token for an access token. The
 * activity ends with RESULT_OK and a "token" extra on success, or with RESULT_CANCELED after two
 * failed request-token attempts.
 */
package com.galrirex.ibigdan.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.Window;
import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.util.AsyncTask;
import com.galrirex.ibigdan.util.Utils;

import org.scribe.model.Token;
import org.scribe.model.Verifier;

public class OAuthActivity extends ThemedSherlockFragmentActivity{

    private WebView mWebView;
    /**
     * Becomes true once a request token has been received and the authorization page loaded.
     */
    boolean requestTokenFlag;
    /**
     * Counts failed request-token attempts; onPostExecute stops retrying once this reaches 2.
     */
    int requestTokenCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.setActionBarTitle(getString(R.string.auth));
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.oauth_activity);
        setSupportProgressBarIndeterminateVisibility(false);
        
        mWebView = (WebView) findViewById(R.id.webview);

        final WebSettings settings = mWebView.getSettings();
        
        settings.setJavaScriptEnabled(true);
        
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setBuiltInZoomControls(true); 
        
        mWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) { 
        		boolean result = true;
        		
				// The callback URL is caught and never loaded in the WebView.
				if (url.contains("01-Templates/entry.html")) {
        			result = super.shouldOverrideUrlLoading(view, url);
        		} else if (url.contains("ljreader://authorized")){
        			setSupportProgressBarIndeterminateVisibility(false);
        			// Takes everything after the 15-character "oauth_verifier=" marker up to the
        			// end of the URL; for example "…&oauth_verifier=abc" gives "abc".
        			String verifier = url.substring(url.indexOf("oauth_verifier=")+15);
        			DataManager.verifier = new Verifier(verifier);
        			setSupportProgressBarIndeterminateVisibility(true);
        			// The verifier is stored in DataManager before the task starts, because the
        			// task reads it from there.
        			new GetAccessTokenTask().execute("");
        		} else {
        			setSupportProgressBarIndeterminateVisibility(false);
        			result = super.shouldOverrideUrlLoading(view, url);
        		}
        		
        		return result;
        	}
        	
        	@Override
            public void onPageFinished(WebView view, String url){
        		super.onPageFinished(view, url);
        	}
        });
        
        settings.setUseWideViewPort(true);
        
        // The service is configured before the request-token task runs, because both tasks call
        // DataManager.service.
        DataManager.setService();
        
        setSupportProgressBarIndeterminateVisibility(true);
        requestTokenCount = 0;
        requestTokenFlag = false;
        new GetRequestTokenTask().execute("");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu is shown but has nothing in it.
        return true;
    }
    

    class GetAccessTokenTask extends AsyncTask<String, Void, Token> {
        @Override
        protected Token doInBackground(String... args) {
        	Token token = null;
        	
        	try {
				// Any exception is caught and leaves token null, so onPostExecute finishes without
				// setting a result.
				DataManager.setAccessToken(DataManager.service.getAccessToken(DataManager.requestToken, DataManager.verifier));
				token = DataManager.accessToken;
			} catch (Exception e) {
				token = null;
				e.printStackTrace();
			}
        	
            return token;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Token token) {
            setSupportProgressBarIndeterminateVisibility(false);
            
            // With a null token, setResult is never called, so the caller gets the default
            // RESULT_CANCELED with no data.
            if (token != null) {
            	Intent intent = new Intent();
            	intent.putExtra("token", token);
            	setResult(RESULT_OK, intent);
            }

            finish();
        }
    }

    class GetRequestTokenTask extends AsyncTask<String, Void, Token> {
    	
        @Override
        protected Token doInBackground(String... args) {
        	Token requestToken = null;
        	try {
        		// A failed call leaves the token null, so onPostExecute retries or cancels.
        		requestToken = DataManager.service.getRequestToken();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	// Stored even when null, so DataManager.requestToken always holds the result of the
        	// latest attempt.
        	DataManager.requestToken = requestToken;
            return requestToken;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Token requestToken) {
        	// A token that is present but empty counts as a failure, the same as null.
        	if (requestToken != null && !requestToken.isEmpty()){
        		final String authorizationUrl = DataManager.service.getAuthorizationUrl(requestToken);
                
        		mWebView.loadUrl(authorizationUrl);
        		requestTokenFlag = true;
        		Utils.log("Request token successfull");
        	} else {
        		requestTokenCount++;
        		Utils.log("Request token failed. Attempt " + requestTokenCount);
        		// The first failure sets the count to 1 and retries; the second sets it to 2 and
        		// cancels, so at most two attempts are made.
        		if (requestTokenCount < 2) {
        			new GetRequestTokenTask().execute("");
        		}else {
        			setSupportProgressBarIndeterminateVisibility(false);
        			Utils.log("Request token failed.");
        			Intent intent = new Intent();
                	setResult(RESULT_CANCELED, intent);
        			finish();
        		}

        	}

        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	if (DefaultTheme.getInstance().LJThemeFlurryKey != null) {
			FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
		}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

}
