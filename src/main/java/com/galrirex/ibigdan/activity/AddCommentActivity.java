/*
 * Lets the user write a new comment or a reply on a post and send it to the server. onCreate reads
 * the post id, the parent comment id (dtalkid) and a comment model from the launching intent,
 * builds the views, and styles the action bar and the bottom bar from the DefaultTheme singleton.
 * The "Post" menu item passes the text to DataManager.addComment with this activity as the
 * callback. onResponseReceived then returns the new comment id through the activity result and
 * closes the screen, while Flurry sessions open in onStart and close in onStop.
 */
package com.galrirex.ibigdan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.api.XMLRPCMethodCallback;
import com.galrirex.ibigdan.fragment.DialogAuthChoose;
import com.galrirex.ibigdan.fragment.DialogComment;
import com.galrirex.ibigdan.model.CommentModel;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;

import java.io.File;
import java.util.HashMap;

public class AddCommentActivity extends SherlockFragmentActivity implements XMLRPCMethodCallback

{
	public EventModel mEvent;
	/**
	 * Post the comment is attached to; -1 when the intent carries no "postId".
	 */
	public int postId;
	public ImageView mAddCommentBtn;
	public ImageView mAuthorBtn;
	/**
	 * Id of the comment being replied to; null means a top-level comment, and the value picks the
	 * action bar title and is sent unchanged to addComment.
	 */
	public String dtalkid;
	public EditText mEdit;
	
	/**
	 * Kept so onActivityResult can reach the login-choice dialog after a login screen returns.
	 */
	DialogAuthChoose dialogAuthChoose;
	
	public static final int LOGIN_INTENT = 1;
	private final int TAKE_PIC_INTENT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 

	{
		
		// Window features have to be requested before the content view is set, so this runs ahead
		// of setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Set before super.onCreate so the style applies to the window created there; the action
		// bar does not exist yet, so onApplyThemeResource skips its body on this call.
		setTheme(R.style.Theme_Styled_Secondary);
		
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.addcomment_activity);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        mEdit = (EditText) findViewById(R.id.write_comment_edit);
        
        Intent intent = getIntent();
        postId = intent.getIntExtra("postId", -1);
        dtalkid = intent.getStringExtra("dtalkid");
        CommentModel comment = (CommentModel) intent.getSerializableExtra("model");
    
        mAddCommentBtn = (ImageView) findViewById(R.id.submit_comment_btn);
        // Opens a dialog built from the passed comment model, shown under the tag "comment".
        mAddCommentBtn.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v) 
			{
				DialogComment dc = DialogComment.newInstance(comment);
				
				dc.show(getSupportFragmentManager().beginTransaction(), "comment");
				
			}
		});
        
        mAuthorBtn = (ImageView) findViewById(R.id.author_btn);
        // Each tap creates a fresh login-choice dialog and stores it in dialogAuthChoose,
        // replacing any earlier reference.
        mAuthorBtn.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v) 
			{
				dialogAuthChoose = new DialogAuthChoose();
				
				dialogAuthChoose.show(getSupportFragmentManager(), "auth");
				
			}
		});
        
        // The button shows the passed model, so it is hidden unless both a reply id and a model
        // came in; INVISIBLE keeps its space in the layout.
        if(dtalkid == null || comment == null)
        {
        	mAddCommentBtn.setVisibility(View.INVISIBLE);
        }
        
        setupActionBar(savedInstanceState);
        
        // Applying the theme again reruns onApplyThemeResource (setTheme with the same theme no
        // longer does). The action bar now exists and dtalkid has been read, so the bar and its
        // new-comment or reply title get applied. Earlier runs return early while
        // getSupportActionBar() is null.
        onApplyThemeResource(getTheme(), R.style.Theme_Styled_Secondary, false);
        
        // The spinner stays off until a request is sent from the menu.
        setSupportProgressBarIndeterminateVisibility(false);    
        
        LinearLayout linLayout = (LinearLayout) findViewById(R.id.write_ll);
        GradientDrawable gd;
        
        // Same colors as the action bar: either a two-stop gradient running from the start color
        // at the bottom to the end color at the top, or one flat color. Color.parseColor throws
        // IllegalArgumentException if a theme string is not a valid color.
        if(DefaultTheme.getInstance().LJThemeNavBarBackgroundUseGradient == true)   
        {
        	int[] clrs = { Color.parseColor(DefaultTheme.getInstance().LJThemeNavBarBackgroundStartGradientColor), 
            		Color.parseColor(DefaultTheme.getInstance().LJThemeNavBarBackgroundEndGradientColor) };
            
            gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, clrs);
            
            linLayout.setBackgroundDrawable(gd);
                
        }               
        else
        {
        	Drawable colorDrawable = new ColorDrawable(Color.parseColor(DefaultTheme.getInstance().LJThemeNavBarBackgroundColor));
        	linLayout.setBackgroundDrawable(colorDrawable);
        	
        } 
        
	}
	
    /**
     * Hides both the up arrow and the home icon; unlike onApplyThemeResource, this assumes
     * getSupportActionBar is non-null.
     */
    private void setupActionBar(Bundle savedInstanceState) 
    {
    	ActionBar actionBar = getSupportActionBar();
        
        actionBar.setDisplayHomeAsUpEnabled(false);

      	actionBar.setDisplayShowHomeEnabled(false);
        
    }
	
    @Override
    protected void onApplyThemeResource(android.content.res.Resources.Theme theme, int resid, boolean first) 
    {
    	super.onApplyThemeResource(theme, resid, first);
    	
    	GradientDrawable gd;
    	Drawable colorDrawable;
    	
    	// Null on the call triggered by setTheme in onCreate, so the whole body is skipped then.
    	ActionBar actionBar = getSupportActionBar();
    	
    	if (actionBar != null) 
    	{      
    		
    		if(DefaultTheme.getInstance().LJThemeNavBarBackgroundUseGradient == true)   
            {
            	int[] clrs = { Color.parseColor(DefaultTheme.getInstance().LJThemeNavBarBackgroundStartGradientColor), 
            			Color.parseColor(DefaultTheme.getInstance().LJThemeNavBarBackgroundEndGradientColor) };
                
                gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, clrs);
                
                actionBar.setBackgroundDrawable(gd);
                   
            }
            else
            {	
            	colorDrawable = new ColorDrawable(Color.parseColor(DefaultTheme.getInstance().LJThemeNavBarBackgroundColor));
            	actionBar.setBackgroundDrawable(colorDrawable);
            	
            } 
    		
			// The built-in title is turned off and replaced by an inflated view that carries the
			// theme's font, color and size.
			actionBar.setDisplayShowTitleEnabled(false);
			
			DefaultTheme df = DefaultTheme.getInstance();
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View customView = inflater.inflate(R.layout.titleview_actionbar, null);
			
			TextView title = (TextView) customView.findViewById(R.id.title);
			title.setTextColor(Color.parseColor(DefaultTheme.getInstance().LJThemeNavBarFontColor));
			
			title.setTextSize(DefaultTheme.getInstance().LJThemeNavBarFontSize);
			
			// The font is loaded from assets under fonts/ by the theme's font name; when no name
			// is set, the view keeps its default typeface.
			if(DefaultTheme.getInstance().LJThemeNavBarFontName != null)
			title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts" + File.separator + DefaultTheme.getInstance().LJThemeNavBarFontName));
		
			// A null dtalkid shows the new-comment title, and any other value shows the reply
			// title.
			if(dtalkid == null)
			title.setText(R.string.new_comment);
			else if(dtalkid != null)
                title.setText(R.string.reply_to_comment);
			
			customView.findViewById(R.id.titleview_divider).setVisibility(View.VISIBLE);
			
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(customView);
			
			// Rebuilds the options menu so the "Post" item shows alongside the new custom bar.
			invalidateOptionsMenu();
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// RESULT_OK here means a login screen succeeded; the dialog's onDialogResult is called
		// with null and a confirmation toast follows.
		if(resultCode == RESULT_OK)
		{
			// On a rebuilt screen the field is empty and the dialog is the one restored under its tag.
			if(dialogAuthChoose == null)
				dialogAuthChoose = (DialogAuthChoose) getSupportFragmentManager().findFragmentByTag("auth");
			if(dialogAuthChoose != null)
				dialogAuthChoose.onDialogResult(null);
			Utils.showToast("You are logged in");
			
		}
			
		else if(resultCode == RESULT_CANCELED)
		{
			
			Utils.showToast(getString(R.string.error_data_recieve));
			
		}
		
		// Checked apart from resultCode, so request code 0 shows this toast for both OK and
		// canceled results, after the toast above.
		if(requestCode == TAKE_PIC_INTENT)
		{
			Utils.showToast("Foto taken");
			
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// menu.add with only a title gives the item id 0 (Menu.NONE), which is what case 0 in
		// onOptionsItemSelected matches.
		menu.add(R.string.post)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		
		case 0:
			Intent i = new Intent();
			{
		        // Whitespace-only text is rejected with a toast; otherwise the keyboard is hidden,
		        // the spinner shown and the untrimmed text sent, with the answer arriving in
		        // onResponseReceived or onErrorReceived.
		        if(mEdit.getText().toString().trim().equals(""))
		        Toast.makeText(this, R.string.comment_is_empty, Toast.LENGTH_SHORT).show();
			    else
				{
					
			        InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
			        im.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
			        setSupportProgressBarIndeterminateVisibility(true); 
			        DataManager.addComment(postId, mEdit.getText().toString(), dtalkid, this);
				        
				        
				}
					break;
			}
			
		
	    // Leaves without posting; RESULT_CANCELED tells the caller nothing was added.
	    case android.R.id.home:
	    	InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
	        im.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
	        
	    	setResult(RESULT_CANCELED, new Intent());
	        finish();
	        
	    	return false;
			
	    	default: return super.onOptionsItemSelected(item);  
		
		}
		
		return false;
		
	}

       

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// A session starts only when the theme supplies an analytics key; onStop ends the session
		// without that check.
		if(DefaultTheme.getInstance().LJThemeFlurryKey != null)
		{
			FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);
		}
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		
	}
	

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
	}
	
	@Override
	public void onResponseReceived(Object result, String method) 
	{
		setSupportProgressBarIndeterminateVisibility(false);
		
		// One callback serves both add-comment and login requests, told apart by the method name.
		if(DataManager.ADD_COMMENT_REQUEST.equals(method))
		{
			HashMap in = (HashMap) result;
			// The server reply is a map; only a "status" of "OK" in any letter case counts as
			// success, and any other status leaves the screen open with the spinner off.
			boolean status = Utils.toStr(in.get("status")).equalsIgnoreCase("OK"); 
			if(status)
			{
				Intent data = new Intent();
				// String.valueOf turns a missing id into the text "null". Example: a reply to
				// comment "42" returns the new id plus parentCommentId "42", so the caller can
				// place the reply under its parent.
				data.putExtra("dtalkid", String.valueOf(in.get("dtalkid")));
				
				if(dtalkid != null)
					data.putExtra("parentCommentId", dtalkid);
				
		    	setResult(RESULT_OK, data);
		        finish();
			}
			
		}
		else if(DataManager.LOGIN_REQUEST.equals(method))
		{
			HashMap in = (HashMap) result;
			Utils.showToast(Utils.toStr(in.get("fullname")));
		}
	}

	@Override
	public void onResponseReceived(Object result) 
	{
		// Responses without a method name only stop the spinner.
		setSupportProgressBarIndeterminateVisibility(false);
	}


	@Override
	public void onErrorReceived(Object result, String method) 
	{
		setSupportProgressBarIndeterminateVisibility(false);
		// The error payload is cast to a String message, then shown as a short toast and logged.
		String error = (String) result;
		
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		
		Utils.log(error);
		
	}
}
