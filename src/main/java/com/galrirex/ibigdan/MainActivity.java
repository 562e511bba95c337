/*
 * Builds the main screen: a ViewPager whose pages are four fragments, tied one to one to four
 * action-bar tabs through TabAdapter, with theme-driven action-bar styling, Flurry analytics
 * events and a search action. onCreate picks the theme before super.onCreate, builds the pager and
 * adapter, sets the static DataManager context and application, and then has setupTabs register
 * each fragment class with the adapter in a fixed order. TabAdapter keeps swipes and tab selection
 * in step and relies on that order in its position switches. Typing in the search view runs
 * SearchTask off the main thread. The task then replaces the application's entry list and notifies
 * it.
 */
package com.galrirex.ibigdan;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.flurry.android.FlurryAgent;
import com.galrirex.ibigdan.adapter.DatabaseAdapter;
import com.galrirex.ibigdan.api.DataManager;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.fragment.EventListFragment;
import com.galrirex.ibigdan.fragment.LocalEventListFragment;
import com.galrirex.ibigdan.fragment.SettingsFragment;
import com.galrirex.ibigdan.fragment.TagsFragment;
import com.galrirex.ibigdan.model.EventModel;
import com.galrirex.ibigdan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Created in onCreate and used by the tab setup, the state saving and the search listeners.
	 */
	ViewPager viewPager;
	TabAdapter tabAdapter;
	/**
	 * Stays null until onCreateOptionsMenu runs, and each menu rebuild replaces it.
	 */
	SearchView searchView;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// The theme is set before super.onCreate so that the activity and its action bar are built
		// with it. A light navigation bar selects the Theme_Styled_Dark style.
		if(DefaultTheme.getInstance().LJThemeRootNavBarIsLight){
			setTheme(R.style.Theme_Styled_Dark);
		}
		else{
			setTheme(R.style.Theme_Styled);
		}
		
		viewPager = new ViewPager(this);
		// FragmentStatePagerAdapter uses the pager's id as the container for its fragments, so the
		// pager needs a fixed id.
		viewPager.setId(R.id.pager);
		viewPager.setBackgroundResource(R.color.background_color);
		tabAdapter = new TabAdapter(this, viewPager);

	    super.onCreate(savedInstanceState);
	     	     
	    setContentView(viewPager);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   
	    // These static fields must be set before setupTabs and the network check below, which read
	    // them.
	    DataManager.context = this.getApplicationContext();
	    DataManager.application = (LJReaderApplication) this.getApplication();
		
		// The event is logged only on a fresh start, not when the activity is recreated from saved
		// state.
		if (savedInstanceState == null) {
			HashMap<String, String> journalMainPageEventParams = new HashMap<String, String>();
			journalMainPageEventParams.put("JournalMainPage", Constants.LJ_JOURNAL + ".galrirex.com");
			DataManager.flurryLogEvent(DataManager.JOURNAL_MAIN_PAGE, journalMainPageEventParams);
			Utils.log("SET 0");
		}
		setupTabs(savedInstanceState);
	    checkForUpdates();
	    this.setSupportProgressBarIndeterminateVisibility(false);
	    
	    // When no network is available, the application is asked for local entries instead.
	    if (!DataManager.isNetworkAvailable()) {
	    	DataManager.application.getLocalEntries(10, null, this);
	    }
	}

	/**
	 * sets up action bar navigation tabs
	 * @param savedInstanceState
	 */
	private void setupTabs(Bundle savedInstanceState)
	{
		// Tab navigation mode is switched on before any tab is added.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		FragmentManager fragmentManager = getSupportFragmentManager();
		ActionBar.Tab tab;
		
	    // Tab i becomes page i - 1, so feed is 0, downloads 1, tags 2 and settings 3. The position
	    // switches in TabAdapter depend on this order.
	    for (int i = 1; i <= 4; i++) {
	    	tab = getSupportActionBar().newTab();
	    	
	    	switch (i) {
			case 1:
				tab.setText(R.string.feed).setTabListener(tabAdapter);
				tabAdapter.addTab(EventListFragment.class, fragmentManager, savedInstanceState);
				break;

			case 2:
				tab.setText(R.string.downloads).setTabListener(tabAdapter);
				tabAdapter.addTab(LocalEventListFragment.class, fragmentManager, savedInstanceState);
				break;
				
			case 3:
				tab.setText(R.string.tags).setTabListener(tabAdapter);
				tabAdapter.addTab(TagsFragment.class, fragmentManager, savedInstanceState);
				break;
				
			case 4:
				tab.setText(R.string.settings).setTabListener(tabAdapter);
				tabAdapter.addTab(SettingsFragment.class, fragmentManager, savedInstanceState);
				break;
			}
		    // Adding the first tab makes it the selected tab, which calls onTabSelected for
		    // position 0.
		    getSupportActionBar().addTab(tab);
	    }
	}
	
	/**
	 * adapter class for action bar navigation  
	 *
	 */
	public static class TabAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

		/**
		 * mFragments, classes and tags are parallel lists indexed by page position, filled in the
		 * order addTab is called.
		 */
		private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	    private final SherlockFragmentActivity mContext;
	    private final ActionBar mActionBar;
	    private final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
	    private final ArrayList<String> tags = new ArrayList<String>();
	    private final ViewPager mViewPager;
	    
	    /**
	     * The adapter installs itself as the pager's adapter and page-change listener, so swipes
	     * reach onPageSelected.
	     */
	    public TabAdapter(SherlockFragmentActivity activity, ViewPager pager) {
	    	super(activity.getSupportFragmentManager());
	    	mContext = activity;
	    	mActionBar = activity.getSupportActionBar();
	    	mViewPager = pager;
	    	mViewPager.setAdapter(this);
	    	mViewPager.setOnPageChangeListener(this);
	    }

	    /**
	     * adds new tab with a fragment 
	     * @param clss - fragment's class
	     * @param fragmentManager
	     * @param savedInstanceState
	     */
	    public void addTab(Class<?> clss, FragmentManager fragmentManager, Bundle savedInstanceState) {

	    	classes.add(clss);
	    	// The class name is the tag that onSaveInstanceState uses to save this fragment and
	    	// that getFragment uses to find it again. add() sets the tag on the fragment at once;
	    	// the transaction stays uncommitted, as the pager adds the fragment itself.
	    	String tag = clss.getName();
	    	tags.add(tag);
	    	
	    	Fragment f;
	    	// The bundle is the one onSaveInstanceState filled, keyed by class name. A fragment
	    	// not found there is created afresh.
	    	if (savedInstanceState != null) {
	    		f = fragmentManager.getFragment(savedInstanceState, tag);
	    		if(f == null){
	    			f = createFragment(tag);
	    			fragmentManager.beginTransaction().add(f, tag);
	    		}
	    	}
	    	else {
	    		f = createFragment(tag);
	    		fragmentManager.beginTransaction().add(f, tag);
	    	}
	    	
	        mFragments.add(f);
	    }
	    
	    /**
	     * Builds the fragment whose class name equals the tag. Any other name gives null, which
	     * addTab stores unchanged.
	     */
	    private Fragment createFragment(String tag)
	    {
	    	Fragment f = null;
    		if(tag.equals(EventListFragment.class.getName())){
	    		f = new EventListFragment();
	    	}
	    	else if(tag.equals(LocalEventListFragment.class.getName())){
	    		f = new LocalEventListFragment();
	    	}
	    	else if(tag.equals(TagsFragment.class.getName())){
	    		f = new TagsFragment();
	    	}
	    	else if(tag.equals(SettingsFragment.class.getName())){
	    		f = new SettingsFragment();
	    	}
    		return f;
	    }
	    
	    /**
	     * Returns the live list, not a copy. onSaveInstanceState walks it to find each fragment's
	     * tag.
	     */
	    public ArrayList<Class<?>> getClasses(){
	    	return this.classes;
	    }
	    
	    /**
	     * The count is fixed at four, so all four addTab calls must come before the pager asks for
	     * items.
	     */
	    @Override
	    public int getCount() {
	        return 4;
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    public Fragment getItem(int position) {
	        return mFragments.get(position);
	    }

	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	        if (position >= 4) {
	        	mViewPager.setCurrentItem(0, true);
	        }
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    public void onPageSelected(int position) {
	    	
	    	HashMap<String, String> journalMainPageEventParams;
	    	
	    	
	    	switch (position) {
			case 0:
				journalMainPageEventParams = new HashMap<String, String>();
				journalMainPageEventParams.put("JournalMainPage", Constants.LJ_JOURNAL + ".galrirex.com");
				DataManager.flurryLogEvent(DataManager.JOURNAL_MAIN_PAGE, journalMainPageEventParams);
				break;
			case 1:
				DataManager.flurryLogEvent(DataManager.DOWNLOADED_PAGE, null);
				break;
			case 2:
				journalMainPageEventParams = new HashMap<String, String>();
				journalMainPageEventParams.put("JournalMainPage", Constants.LJ_JOURNAL + ".galrirex.com/tag");
				DataManager.flurryLogEvent(DataManager.TAG_LIST, journalMainPageEventParams);
				break;
			}
	        
	        // The check stops a swipe from reselecting the current tab, which would call
	        // onTabReselected and scroll its list to the top.
	        if (mActionBar.getSelectedNavigationIndex() != position)
	            mActionBar.setSelectedNavigationItem(position);
	    }

	    @Override
	    public void onPageScrollStateChanged(int state) {
	    }

	    /**
	     * Reselecting one of the first three tabs scrolls its list to the top, and the settings
	     * tab does nothing. The casts rely on the page order set in setupTabs.
	     */
	    @Override
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Act on reselection of tab.
			int tabNum = tab.getPosition();
			Fragment fragmentReselected = mFragments.get(tabNum);
			if(fragmentReselected != null){
				switch (tabNum) {
					case 0:					    
						((EventListFragment)fragmentReselected).scrollToTop();
						break;
					case 1:
						((LocalEventListFragment)fragmentReselected).scrollToTop();
						break;
					case 2:
						((TagsFragment)fragmentReselected).scrollToTop();
						break;
				}
			}
	    }

	    /**
	     * Each time the downloads or tags tab is selected, its content is refreshed before the
	     * pager moves. The move then calls onPageSelected, whose index check keeps the tab from
	     * being selected again.
	     */
	    @Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        int tabNum = tab.getPosition();
	        Fragment fragment = mFragments.get(tabNum);
	        if(fragment != null) {
				switch (tabNum) {
					case 1:
						LocalEventListFragment localfragment = ((LocalEventListFragment)fragment);
						localfragment.requestEntries();
						break;
					case 2:
						TagsFragment tagsfragment = (TagsFragment) fragment;
						tagsfragment.updateAdapter();
						break;
				}
	        }
	        mViewPager.setCurrentItem(tab.getPosition());
	    }

	    @Override
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    }

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Each fragment found under its class-name tag is saved under that same key, which addTab
		// reads back with getFragment. Fragments not found are skipped, so addTab creates new ones
		// on restore.
		super.onSaveInstanceState(outState);
		
		FragmentManager fManager = getSupportFragmentManager();
		
		for (int i = 0; i < tabAdapter.getClasses().size(); i++) {
			String tag = tabAdapter.getClasses().get(i).getName();
			if (fManager.findFragmentByTag(tag) != null) {
				fManager.putFragment(outState, tag, fManager.findFragmentByTag(tag));
			}
		}
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		
		DefaultTheme default_theme = DefaultTheme.getInstance();

		ActionBar actionbar = getSupportActionBar();
		
		if (actionbar != null) {
			actionbar.setDisplayShowCustomEnabled(false);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
    		
			if (default_theme.LJThemeRootNavBarBackgroundUseGradient) {
	    		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
	    		// the theme colors must be valid.
	    		int startGradient = Color.parseColor(default_theme.LJThemeRootNavBarBackgroundStartGradientColor);
	    		int endGradient = Color.parseColor(default_theme.LJThemeRootNavBarBackgroundEndGradientColor);
				// BOTTOM_TOP draws the start color at the bottom edge and the end color at the
				// top.
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { startGradient, endGradient });
				actionbar.setBackgroundDrawable(gd);
			}
			else {
				actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(default_theme.LJThemeRootNavBarBackgroundColor)));
			}
	        // The logo is sized to the action bar height in pixels, and the height stays 0 if the
	        // attribute does not resolve. For example, 48dp at density 2.0 gives 96 px.
	        int actionBarHeight = 0;
	        TypedValue tv = new TypedValue();
	        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
	        {
	            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	        }			
	        actionbar.setDisplayShowHomeEnabled(true);
	        actionbar.setDisplayUseLogoEnabled(true);
	        actionbar.setLogo(LJReaderApplication.getLogoDrawable(actionBarHeight));
	        // The rebuilt menu runs onCreateOptionsMenu again, which picks the search icon for the
	        // current theme.
	        invalidateOptionsMenu();
		}
		
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		checkForCrashes();
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		
		// A session starts only when the theme supplies a key, while onStop ends the session in
		// every case.
		if (DefaultTheme.getInstance().LJThemeFlurryKey != null)
			FlurryAgent.onStartSession(this, DefaultTheme.getInstance().LJThemeFlurryKey);   
	}
	
	@Override
	protected void onStop() {

		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	
	private void checkForCrashes() {
	}

	private void checkForUpdates() {
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  

	    searchView = new SearchView(getSupportActionBar().getThemedContext());
	    // The hint is wrapped in a font tag so it shows in the theme's navigation-bar font color.
	    searchView.setQueryHint(Html.fromHtml("<font color=\"" + DefaultTheme.getInstance().LJThemeRootNavBarFontColor + "\">" + getString(R.string.search_hint) + "</font>"));
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    	// Each new text change cancels the previous search. A cancelled AsyncTask skips
	    	// onPostExecute, so stale results are not applied.
	    	SearchTask sTask;
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// A search runs only while the view is expanded, and it first switches the pager
				// to the feed page.
				if (!searchView.isIconified()) {
					if (viewPager.getCurrentItem() != 0) {
						viewPager.setCurrentItem(0);
					}
					if (sTask != null) {
						sTask.cancel(true);
					}
					sTask = new SearchTask();
					// doInBackground reads the arguments by position: the application first, then
					// the query.
					sTask.execute((LJReaderApplication)getApplication(), newText);
				}
				return true;
			}
		});
	    searchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0);
				}
				// Opening search sets the locker and stops the feed from appending, and onClose
				// sets both back. getItem(0) must be the feed fragment for the cast to hold.
				DataManager.updateEntriesLocker = true;
				((EventListFragment)tabAdapter.getItem(0)).setKeepOnAppending(false);
			}
		});
	    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				DataManager.updateEntriesLocker = false;
				((EventListFragment)tabAdapter.getItem(0)).setKeepOnAppending(true);
				// Returning false lets SearchView run its default close handling as well.
				return false;
			}
		});
	    MenuItem item = menu.add("Search");
	    
		boolean lightTheme = DefaultTheme.getInstance().LJThemeRootNavBarIsLight;
    	item.setIcon(lightTheme ? R.drawable.ic_search_inverse : R.drawable.ic_search); 
	    item.setActionView(searchView);
	    item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Returning true lets the item expand.
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the item does not call the close listener, so the close code runs here.
				closeSearchView();
				return true;
			}
		});
	    // COLLAPSE_ACTION_VIEW makes the item expand into the search view and collapse back, which
	    // calls onMenuItemActionCollapse.
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	    return true;
	}
	
	@SuppressWarnings("deprecation")
	public class SearchTask extends AsyncTask<Object, Void, List<EventModel>> {
		
		/**
		 * Set in doInBackground and read in onPostExecute on the main thread.
		 */
		private LJReaderApplication application;

		@Override
		protected List<EventModel> doInBackground(Object... params) {
			
			application = (LJReaderApplication)params[0];
    		String searchQuery = (String) params[1];
    		
    		// The query is lowercased before the database search.
    		return DatabaseAdapter.searchEntries(DataManager.context, searchQuery.toLowerCase());
		}
		
		@Override
		protected synchronized void onPostExecute(List<EventModel> result) {
			
			// Either branch replaces the application's list with a new Vector and notifies it with
			// true. An empty result gives an empty list, and any other result is first passed
			// through unique.
			if (result.size() != 0) {
				application.mEntriesList = new Vector<EventModel>(application.unique(result));
				application.notifyDbDataRecieved(true);
			}
			else {
				application.mEntriesList = new Vector<EventModel>();
				application.notifyDbDataRecieved(true);
			}
		}
	}
	
	/**
	 * Needs onCreateOptionsMenu to have run first, because that is where searchView is set.
	 */
	public void closeSearchView() {
		
		searchView.setIconified(true);
		if(! searchView.isIconified()) {
		    searchView.setIconified(true);
		}
	}
}
