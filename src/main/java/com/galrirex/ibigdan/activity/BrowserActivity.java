/*
 * Shows a web page, given by the intent's "url" extra, inside a WebView with a custom action bar
 * that holds the page title and back, forward and share buttons. The bar and those views are
 * created in onApplyThemeResource, and onCreate then loads or restores the page. The WebView
 * callbacks keep the title and the button states current. onSaveInstanceState stores the history
 * and the title so a rebuilt screen restores them instead of reloading.
 */
package com.galrirex.ibigdan.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.fragment.DialogShare;
import com.galrirex.ibigdan.util.Utils;

import java.io.File;

public class BrowserActivity extends ThemedSherlockFragmentActivity implements View.OnClickListener
{
	
	String url;
	WebView webView;
	TextView mTitle;
	Button mBtnBack,mBtnForward,mBtnShare;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.browser);
        // Starting title, replaced by the page's own title once one arrives.
        super.setActionBarTitle(getString(R.string.comments));
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.browser_webview);
        
	    // The restore path uses mTitle, mBtnBack and mBtnForward, so it depends on
	    // onApplyThemeResource having already built them from a non-null action bar; restoreState
	    // brings back the history that sets the buttons.
	    if(savedInstanceState != null)
	    {
	    	webView.restoreState(savedInstanceState);
	    	mTitle.setText(savedInstanceState.getString("title"));
	    	mBtnBack.setEnabled(webView.canGoBack());
	        mBtnForward.setEnabled(webView.canGoForward());
	    }
		else webView.loadUrl(url);
          
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Every load goes to the network and skips the cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setAllowFileAccess(true);
        s.setPluginState(WebSettings.PluginState.ON);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setSupportZoom(true);
        
        s.setDefaultTextEncodingName("utf-8");
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);        
        
        // Images are blocked whenever DataManager.loadImages is false, following the app-wide
        // setting.
        s.setBlockNetworkImage(!DataManager.loadImages);

		
        webView.setWebChromeClient(new WebChromeClient()
        {
		  	  public void onProgressChanged(WebView view, int progress) 
		  	  {
		  		  super.onProgressChanged(view, progress);
		  	  }
		  	  public void onReceivedTitle(WebView view, String title) 
		  	  {
		  		  super.onReceivedTitle(view, title);
		  		  // A null or empty title keeps the previous text.
		  		  if(title != null && !title.equals(""))
		  		  mTitle.setText(title);
		  		  
		  		  // Back and forward are enabled only while the WebView's history allows that
		  		  // move.
		  		  mBtnBack.setEnabled(webView.canGoBack());
		  		  mBtnForward.setEnabled(webView.canGoForward());
		  		 
		          }
	   }); 
        
        webView.setWebViewClient(new WebViewClient()
        {
		  	  	    // After each load, runs a script that hides the element with id "sidebar" when
		  	  	    // the page has one; pages without it are left unchanged.
		  	  	    public void onPageFinished(WebView view, String url) 
		  	  	    {
		  	  	    	view.loadUrl("javascript:"+
		  	  	         "(function() {" +
		  	  	         " hide('sidebar');" +
		  	  	         "function hide(id){if (document.getElementById(id)){document.getElementById(id)" +
		  	  	         ".style['display'] = 'none';}}})()");
		  	  	    }
		  	  	    
		  	  	  public void onPageStarted(WebView view, String url, Bitmap favicon) 
				    {
				        super.onPageStarted(view, url, favicon);
				        
				        // Also refreshed at each page start, since navigation may change the
				        // history before any title arrives.
				        mBtnBack.setEnabled(webView.canGoBack());
				        mBtnForward.setEnabled(webView.canGoForward());
				    }
		  	  	    
	  }); 
        
        
	}
	
    @Override
    protected void onApplyThemeResource(android.content.res.Resources.Theme theme, int resid, boolean first) 
    {
    	super.onApplyThemeResource(theme, resid, first);
    	
    	DefaultTheme df = DefaultTheme.getInstance();

    	// While this is null, nothing is built and the title and button fields keep their earlier
    	// values.
    	ActionBar actionBar = getSupportActionBar();
    	
    	if (actionBar != null)
    	{    
    		
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View customView = inflater.inflate(R.layout.browser_actionbar, null);
			
			mTitle = (TextView) customView.findViewById(R.id.title_browser);
			
			mTitle.setTextColor(Color.parseColor(df.LJThemeNavBarFontColor));
			mTitle.setTextSize(df.LJThemeNavBarFontSize);
			
			if(df.LJThemeNavBarFontName != null)
			{
				Typeface face = Typeface.createFromAsset(getAssets(), "fonts" + File.separator + df.LJThemeNavBarFontName);
				mTitle.setTypeface(face);
			}
		
			mBtnBack = (Button) customView.findViewById(R.id.btn_back_browser);
			mBtnBack.setOnClickListener(this);
			
			mBtnForward = (Button) customView.findViewById(R.id.btn_forward_browser);
			mBtnForward.setOnClickListener(this);
			
			mBtnShare = (Button) customView.findViewById(R.id.btn_share_browser);
			mBtnShare.setOnClickListener(this);

			actionBar.setCustomView(customView);
			
    	}
    	
    	Utils.log("THEME");
    	
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
    	// The history goes under the WebView's own keys and the title under "title", both read
    	// back in onCreate.
    	webView.saveState(outState);
    	outState.putString("title", webView.getTitle());
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	// The analytics session runs only when the theme has a key.
    	if(DefaultTheme.getInstance().LJThemeFlurryKey != null)
    	{
    		FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
    	}
    	
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    	
    }
    
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_back_browser:
			webView.goBack();
			break;
		case R.id.btn_forward_browser:
			webView.goForward();
			break;
		case R.id.btn_share_browser:
			// Shares the current URL, which may differ from the starting one after navigation.
			DialogShare.newDialog(webView.getUrl()).show(getSupportFragmentManager(), "share");
			break;
		default:
		}
		
	}
	
}
