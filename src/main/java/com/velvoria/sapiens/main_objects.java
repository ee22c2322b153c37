/*
 * Shows a grid of thumbnails for the rows returned by DBAdapter.getQueryRessources, plus the
 * actions on each row. onCreateView wires the views and storage directories, then initDataGrid
 * runs loadDataGridTask, which fills a set of parallel lists indexed by grid position, and then
 * loadDataBgTask, which makes sure each row's ldpi thumbnail file exists, downloading missing ones
 * over HTTP through dlThumb. ImageAdapter draws those local files through Universal Image Loader.
 * Tapping a row opens a quick-action menu whose entries show info, fetch the mdpi image and open
 * display_image, filter the main_details fragment, share, or re-download a thumbnail, while a
 * separate task copies the mdpi image of every row to the card until stopFetchOffline is set.
 * Views, storage paths, flags and the thumbnail task counter are static fields, so they are shared
 * by every instance and overwritten by each onCreateView, and initSDDir must set the directory
 * fields before any task uses them.
 */
package com.velvoria.sapiens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A retained fragment whose views, storage paths and most flags are static, so a rerun of
 * onCreateView replaces the references that pending tasks and callbacks read.
 */
public class main_objects extends Fragment {

	private View view;

	private static final String TAG = "sapiens_discoveries";

    private static final String urlStats = "http://stats.example";

    /**
     * Ids for showDialog; its switch builds a dialog only for DIALOG_MANAGE_GRID.
     */
    static final int DIALOG_MANAGE_GRID = 0;
    static final int DIALOG_HELP_ID = 1;

    /**
     * Null when statistics are off, and sendTrackerEvent then drops the event. onStart and the
     * preference listener replace it.
     */
    private Tracker tracker = null;
    private SharedPreferences.OnSharedPreferenceChangeListener statsListener;

    /**
     * Static view references, reassigned by every onCreateView; AsyncTask callbacks that finish
     * later touch whichever views were bound last.
     */
    private static ImageButton btnActivities, btnRefresh, btnSettings, btnGrid, btnMisc;
    private static GridView gridViewObjects;
    private static ProgressBar progressBarData, progressBarDataGrid, progressBarDataTop;
    private static LinearLayout llProgressTop;
    private static TextView textProgress, textProgressTop;
    private static SlidingDrawer layoutMainSlidingNavBar;
    private static ImageButton slideMainHandleButton;

    private static SharedPreferences sapiensPrefs;
    private static final int CODE_PREFS = 0;

    /**
     * True from the moment runnableAdLayout requests an ad until its delayed hide runnable runs.
     * While it is true, showAds schedules nothing.
     */
    private static boolean ad_displayed = false;

    /**
     * Parallel lists: index i of each list describes the same database row and the same grid
     * position. loadDataGridTask.onPostExecute replaces them together, and launchDataGrid sets
     * them to null, which getCount reports as 0 items.
     */
    private ArrayList<String> list_data_ressources_var = null, list_data_ressources_infos = null, list_data_ressources_title = null,
    						  list_data_ressources_target = null;
    private ArrayList<String> list_data_ressources_age = null, list_data_ressources_age_var = null;
    private HashMap<String, String> list_data_ressources_soc = null;

    private ImageAdapter imgAdapter = null;

    /**
     * The custom toast currently shown. printToast cancels it before showing the next one, so
     * messages replace each other instead of queueing.
     */
    private static Toast data_print_toast;
    /**
     * Decode options for thumbnails. initDataGrid makes a new opts for each load, so an
     * inSampleSize set by an earlier decode does not carry over.
     */
    private static BitmapFactory.Options opts, optsThumbnail;

    /**
     * Count of dlThumbTask downloads in progress, guarded by the main_objects class lock. It is
     * raised when a task's doInBackground starts and lowered, clamped at 0, in its onPostExecute.
     * loadDataBgTask hands work to new tasks only while the count is at most MAX_TASKS_NUMBER.
     */
    private static int TASKS_NUMBER = 0;
    private static int MAX_TASKS_NUMBER = 10;

    /**
     * Set true only when loadDataBgTask finishes; launchDataGrid and that task's onPreExecute
     * clear it.
     */
    private static boolean endLastDataGrid = false;

    private static int soc_data_error = 0;

    /**
     * Screen size in pixels, read from the default display in onCreateView and
     * onConfigurationChanged; until then these defaults stand. getOptimalColumnWidth divides width
     * into columns.
     */
    private static int width = 400, height = 800;

    /**
     * imgWidth is the column width in dp that the grid and the seek bar use. imgWidth_backup is
     * the default derived from the screen width, which the Reset button also uses.
     */
    private static int imgWidth = 90,  imgWidth_backup = 90;
    private static boolean firstLaunch = false;
    private static boolean firstLaunchTab = false;

    /**
     * stopFetchOffline is set by the stop dialog, onDestroyView and onDestroy, and
     * fetchOfflineTask reads it between files and between buffer reads; its onPreExecute clears
     * it. fetchingOffline is true while that task runs and keeps the menu from starting a second
     * one.
     */
    private static boolean stopFetchOffline = false, fetchingOffline = false;

    private static final String app_version = "app_version_2";

    /**
     * Shared DBAdapter, opened lazily by checkDB, closed in onPause and onStop, and reopened in
     * onResume.
     */
    private static DBAdapter db = null;
    /**
     * Index into the parallel lists of the row last tapped, long-pressed or matched by loadData.
     * -1 means none yet, and launchZoomImage then starts nothing.
     */
    private static int position_img = -1;

    /**
     * Content length of the last connection OpenHttpConnection opened, or -1 when the server sends
     * none. dlImageTask uses it to turn bytes into a percentage. Because it is static, downloads
     * on any thread share it.
     */
    private static int totalSize = 0;
    /**
     * Reused result of checkSD: [0] readable, [1] writable.
     */
    private static boolean[] sdAvailable = new boolean[]{false, false};

    /**
     * Storage locations rebuilt by initSDDir on each grid load. fdirLdpi holds the thumbnails and
     * fdirMdpi the larger images.
     */
    private static File SDCardRoot;
    private static File fdirVelvoria, fdirSapiens, fdirMdpi, fdirHdpi, fdirLdpi, fdirDB, fDB;

    private static boolean mExternalStorageAvailable=false, mExternalStorageWriteable=false;

    private static final String appPn = "com.velvoria.sapiens";
    private static final String appPnPaid = "com.velvoria.sapiens_key";
    
    /**
     * Base addresses for downloads; callers append "/" + name_var + ".jpg".
     */
    private static final String urlArchives = "http://data.example/data/archives";
    private static final String urlLdpi = "http://data.example/data/ldpi";
    private static String urlMdpi = "http://data.example/data/mdpi";
    private static final String urlDb = "http://data.example/data/databases";
    private static final String urlDbTot = "http://data.example/data/databases/sapiens";

	private static boolean code_FR = true;
	
	/**
	 * Column names looked up with getColumnIndex in the load tasks. A name missing from the cursor
	 * gives index -1, the next getString throws, and loadDataGridTask reports DATA_EXIT_FAILURE.
	 */
	private static String column_ressources_target_data 		= "target_data";
	private static String column_ressources_related_target_data = "related_target_data";	
	private static String column_ressources_name_var			= "name_var";
	private static String column_ressources_title				= "title";
	private static String column_ressources_sci_ref				= "sci_ref";
	private static	   String column_ressources_sci_age			= "sci_age";
	private static String column_ressources_sci_age_var			= "sci_age_var";
	private static String column_ressources_sci_age_start		= "sci_age_start";
	private static String column_ressources_sci_age_end			= "sci_age_end";
    private static	   String column_ressources_location		= "location";
    private static	   String column_ressources_information		= "information";
    private static String column_ressources_permission			= "permission";
	private static String column_ressources_sources				= "sources";	

	/**
	 * Universal Image Loader singleton and display options, set by initImageLoader and used by
	 * ImageAdapter.getView.
	 */
	private ImageLoader mImageLoader;	
	private static DisplayImageOptions uil_options;	
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onDestroyView() {
    	// A running fetchOfflineTask stops at its next check of this flag once the view is torn
    	// down.
    	stopFetchOffline = true;
    	super.onDestroyView();}

    @Override    
    public void onDetach() {
    	super.onDetach();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }

	/**
	 * Builds the UI and starts the first load, in this order: the grid width comes from
	 * preferences or the screen, initSDDir sets the storage files, the database opens, the adapter
	 * and image loader are set up, and only then does initDataGrid start the background query.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.main_objects, container, false);

		setHasOptionsMenu(true);

		Context ctx =this.view.getContext();

        // The tag is handed to the host, which must be a main_pager or the cast throws.
        String myTag = this.getTag();
        ((main_pager) this.getActivity()).setTabFragmentObjects(myTag);

		gridViewObjects = (GridView) view.findViewById(R.id.gridViewObjects);
		btnActivities = (ImageButton) view.findViewById(R.id.btnActivities);
		btnRefresh = (ImageButton) view.findViewById(R.id.btnRefresh);
		btnSettings = (ImageButton) view.findViewById(R.id.btnSettings);		
		progressBarData = (ProgressBar) view.findViewById(R.id.progressBarData);
		progressBarDataGrid = (ProgressBar) view.findViewById(R.id.progressBarDataGrid);
		textProgress = (TextView) view.findViewById(R.id.textProgress);
		layoutMainSlidingNavBar = (SlidingDrawer) view.findViewById(R.id.layoutMainSlidingNavBar);
		slideMainHandleButton = (ImageButton) view.findViewById(R.id.slideMainHandleButton);
		btnGrid = (ImageButton) view.findViewById(R.id.btnGrid);
		btnMisc = (ImageButton) view.findViewById(R.id.btnMisc);
		progressBarDataTop = (ProgressBar) view.findViewById(R.id.progressBarDataTop);
		llProgressTop = (LinearLayout) view.findViewById(R.id.llProgressTop);
		textProgressTop = (TextView) view.findViewById(R.id.textProgressTop);

		
		// Preferences are read here first; setDefaultPath later loads them into the same field
		// again.
		sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());			
		
		// app_key_final defaults to true, so ads are used only when that preference exists and is
		// false. adView is bound before showAds, which dereferences it.
		if(!sapiensPrefs.getBoolean("app_key_final", true)) {
            adView = (AdView) view.findViewById(R.id.adView);
            showAds(true);
            }		

		// The drawer stays open as a loading sign until loadDataBgTask.onPostExecute closes it.
		layoutMainSlidingNavBar.open();
		firstLaunchTab = true;

	      // Options for thumbnail decoding: full-size decode (sample size 1) with RGB_565, which
	      // uses 2 bytes per pixel instead of 4, and an 8 KB scratch buffer.
	      optsThumbnail = new BitmapFactory.Options();
	      optsThumbnail.inJustDecodeBounds = false;
	      optsThumbnail.inPreferredConfig = Bitmap.Config.RGB_565;
	      optsThumbnail.inSampleSize = 1;
	      optsThumbnail.inTempStorage = new byte[8192];
        

      // screen size
      int width_col = sapiensPrefs.getInt("imgWidth", -1);

      // Display.getWidth and getHeight return pixels, so width and height below are in pixels.
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      width = display.getWidth();  // deprecated
      height = display.getHeight();  // deprecated

      // A saved imgWidth preference wins. -1 means none was saved, and the default is then
      // computed from the screen width.
      if(width_col != -1) {
    	  imgWidth = width_col;
     	gridViewObjects.setColumnWidth(getOptimalColumnWidth(imgWidth)); }
      else {
    	  // Default width in dp: the pixel width divided by the pixel size of 5 dp. A 1080 px
    	  // screen at density 3 gives getDip(5) = 15 and 1080 / 15 = 72 dp. getOptimalColumnWidth
    	  // turns that into 216 px columns, five across.
    	  imgWidth_backup = (int)((float)width / getDip(5));
    	  imgWidth = imgWidth_backup;
    	  gridViewObjects.setColumnWidth(getOptimalColumnWidth(imgWidth_backup)); }

// -----------------------------------------------------------------------------------------------------------------------
//  PREFERENCES
// ------------------------------------------------------------------------------------------------------------------------
        initSDDir();
        // initSDDir on the line above must run first, because the adapter and the load tasks build
        // file paths from fdirLdpi and fdirMdpi. getPrefs copies mainFullscreen into
        // mainFullscreen_backup.
        getPrefs();
// ------------------------------------------------------------
//  DATA
// ----------------------------------------------------------------------
        db = new DBAdapter(getActivity()); // ctx for db access      
        // Opened on the UI thread before initDataGrid's checkDB, which then finds it open.
        db.open();
		// A first toast object exists so that printToast has something to cancel.
		data_print_toast = new Toast(getActivity());
		
	      // The adapter reads the parallel lists, which are null until the first load finishes, so
	      // the grid starts empty.
	      imgAdapter = new ImageAdapter(getActivity()); // ctx for ImageAdapter
	      gridViewObjects.setAdapter(imgAdapter);
		      
		endLastDataGrid = false;
        
  	    // The image loader must be configured before any cell is drawn, since getView calls
  	    // mImageLoader.displayImage with uil_options.
  	    initImageLoader(getActivity().getApplicationContext());   
  	    // First load: no filter, highest sci_age_var values first.
  	    initDataGrid(null,DBAdapter.column_ressources_sci_age_var + " DESC");        

        return view;
	}

    /**
     * Builds the display options and configures the process-wide ImageLoader singleton with them.
     * The options show a stub while loading, icon_refresh for an empty address and
     * icon_unavailable on failure, and they turn on memory and disc caching, RGB_565 and
     * power-of-two downsampling.
     */
    public void initImageLoader(Context context) {
    	this.uil_options = new DisplayImageOptions.Builder()
    	    .showStubImage(R.drawable.icon_loading) // 	load option img
    	    .showImageForEmptyUri(R.drawable.icon_refresh) //  empty uri img
    	    .showImageOnFail(R.drawable.icon_unavailable) // fail img
    	    .cacheInMemory(true)
    	    .cacheOnDisc(true)
    	    .bitmapConfig(Bitmap.Config.RGB_565)
    	    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
    	    .build();

    	// Five loader threads run below normal priority. LIFO order makes the cells requested last
    	// load first. The memory cache is a 2 MB LRU holding one size per image, and disc cache
    	// files are named by the MD5 of the address.
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
    	    .threadPoolSize(5)
    	    .threadPriority(Thread.NORM_PRIORITY - 2) 
    	    .denyCacheImageMultipleSizesInMemory()
    	    .discCacheFileNameGenerator(new Md5FileNameGenerator()) // md5 file names
    	    .tasksProcessingOrder(QueueProcessingType.LIFO)
    	    .memoryCache(new LruMemoryCache(2 * 1024 * 1024)) //  2M
    	    .memoryCacheSize(2 * 1024 * 1024)
    	    .build();

    	this.mImageLoader = ImageLoader.getInstance();
    	this.mImageLoader.init(config);	
        }    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
    }

    @Override
    public void onStart() {    
		super.onStart();
		
   		// sendStats defaults to true. When it is off, the tracker stays null and no events are
   		// sent.
   		if(sapiensPrefs.getBoolean("sendStats", true)) {
			EasyTracker.getInstance(getActivity()).activityStart(getActivity());
			tracker = EasyTracker.getInstance(getActivity()); }
		else { tracker = null; }	

		// PREF LISTENER
		
		// kept in a field: the preferences hold their listeners only weakly
		sapiensPrefs.registerOnSharedPreferenceChangeListener(statsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	         
			// Reacts only to the sendStats key. Switching it off sets the app opt-out. Switching
			// it on clears the opt-out, starts activity tracking and fetches the tracker again.
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				
				String TRACKING_PREF_KEY_SEND_STATS = "sendStats";
				
				if(key.equals(TRACKING_PREF_KEY_SEND_STATS)) {
					
					// getActivity() is null once the fragment is detached, and the
					// NullPointerException then ends up in the catch.
					try { 
						boolean val = sharedPreferences.getBoolean(TRACKING_PREF_KEY_SEND_STATS, true);
					     GoogleAnalytics.getInstance(getActivity().getApplicationContext()).setAppOptOut(!val);				
					    
					    if(val) {
							EasyTracker.getInstance(getActivity().getApplicationContext()).activityStart(getActivity());
							tracker = EasyTracker.getInstance(getActivity().getApplicationContext()); }				     
				     }
				
				catch(Exception e) { Log.i(TAG, "#### error preferences 862165"); }
				
			    }
			}});
		
		// --------------- btn actions -------------------------				

		// btn misc OnClick
		btnActivities.setOnClickListener(new View.OnClickListener() {
			// btnActivities and btnMisc open the same menu; only btnMisc logs a click.
			public void onClick(final View v) {				
				launchQuickActionMisc(v);
				}});
		
		// btn refresh OnClick
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {	
				sendTrackerEvent("click", "main_objects", "btn_refresh", 1);
				// Refresh reruns the full unfiltered load, which restarts loadDataGridTask and,
				// after it, loadDataBgTask.
				initDataGrid(null,DBAdapter.column_ressources_sci_age_var + " DESC"); // refresh data
				}});
		// btn settings
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {							
				launchQuickSettings(v);
				}});
		// btn managegrid
		btnGrid.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {	
				sendTrackerEvent("click", "main_objects", "btnGrid", 1);	
				showDialog(DIALOG_MANAGE_GRID);
				}});
		// btn misc
		btnMisc.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {	
				sendTrackerEvent("click", "main_objects", "btn_misc", 1);
				launchQuickActionMisc(v);
				}});
		
		// stop task dialog
		llProgressTop.setOnClickListener(new View.OnClickListener() { @Override
			public void onClick(View v) {
			// llProgressTop is shown only while fetchOfflineTask runs, so tapping it offers to
			// stop that task. Stop only sets the flag: the task ends at its next check, and its
			// onPostExecute hides the bar.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.stop_fetching_offline_dialog));
			builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() { @Override
				public void onClick(DialogInterface dialog, int id) {
				  dialog.cancel(); } });
			builder.setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() { @Override
				public void onClick(DialogInterface dialog, int id) {
					stopFetchOffline = true;
					printToast(getString(R.string.stop_fetching_offline)); } });      
			AlertDialog dialog = builder.create();
			dialog.show();
			}});
		
    } // end onStart

    @Override
    public void onResume() {
		
		super.onResume();
		
    	try {

        // onPause closed the database, so it is reopened here.
        if(!db.isOpen()) { db.open(); }	
        
        // Same test as in onCreateView, which is where adView was bound.
        if(!sapiensPrefs.getBoolean("app_key_final", true) && this.adView != null) {
            adView.resume(); }

    	}
    	
   			catch(Exception e) { Log.i(TAG, "db problem...."); }       
    	
    } // end onResume   
    
    @Override
    public void onDestroy() {
		
    	// Ends a running offline fetch at its next check.
    	stopFetchOffline = true;
    	
        if(!sapiensPrefs.getBoolean("app_key_final", true) && this.adView != null) {
            adView.destroy(); }
        
		super.onDestroy();
	
    }
    
    @Override
  	public void onStop() {
    	super.onStop();		

        try {
        // Pairs with activityStart in onStart.
        EasyTracker.getInstance(getActivity()).activityStop(getActivity()); // stats
        if(db.isOpen()) { db.close(); }
    	}
        catch(Exception e) { Log.i(TAG, "db problem....87645"); }
    }
    
    @Override
    public void onPause() {
		super.onPause();

		try {		
        // loadDataGridTask reopens the database through checkDB when it next starts.
        if(db.isOpen()) { db.close(); }
        if(!sapiensPrefs.getBoolean("app_key_final", true) && this.adView != null) {
            adView.pause(); }
    	}
        catch(Exception e) { Log.i(TAG, "db problem....7664"); }
        }
          
   private void getPrefs() {
 
       // Stores the current mainFullscreen value (default true) under mainFullscreen_backup.
       boolean mainFullscreen = sapiensPrefs.getBoolean("mainFullscreen", true);
       final SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();       
       prefsEditor.putBoolean("mainFullscreen_backup", mainFullscreen);
       prefsEditor.commit();      
       }

   /**
    * The indeterminate spinner follows val: showProgress(true) turns both indicators on, and
    * showProgress(false) turns both off.
    */
   public void showProgress(boolean val) {
 	   boolean inf = true; if(!val) { inf = false; }
 	   this.showProgress(val, inf);
 	   }
 	 
   /**
    * Both calls need the host to be a main_pager.
    */
   public void showProgress(boolean val, boolean inf) {
     	((main_pager) this.getActivity()).setSupportProgressBarIndeterminateVisibility(inf);
      	((main_pager) this.getActivity()).setSupportProgressBarVisibility(val);
 	}

   public void setProgressMain(int val) {
      	((main_pager) this.getActivity()).setSupportProgress(val);
 }
        
// =======================================================================================
//   GRID DATA LOAD  
// =======================================================================================

    private void initDataGrid() {

    	// Loads with neither filter nor sort order; both nulls pass through to getQueryRessources.
    	initDataGrid(null, null);
    }
    
    private void initDataGrid(String data_req) {
    	
    	initDataGrid(data_req, null);
   }

    /**
     * initSDDir runs on every load, so a changed card state or custom path takes effect here. The
     * method then gives opts fresh values, makes sure the database is open and starts
     * launchDataGrid.
     */
    private void initDataGrid(String data_req, String order) {
    	    	
		initSDDir();

	      // A new Options object resets inSampleSize to 1. The thumbnail decoders raise it when
	      // imgWidth is small but never lower it.
	      opts = new BitmapFactory.Options();
	      opts.inJustDecodeBounds = false;
	      opts.inPreferredConfig = Bitmap.Config.RGB_565;
	      opts.inSampleSize = 1;
	      opts.inTempStorage = new byte[8192];

		checkDB(); // reuses the open database

        launchDataGrid(data_req, order);
     }
  
    /**
     * Reads the new display size and refits the same imgWidth to it, so a wider screen gives more
     * columns. notifyDataSetChanged makes getView resize each cell.
     */
    @Override  // onScreenRotation
    public void onConfigurationChanged(Configuration newConfig) {    	
        super.onConfigurationChanged(newConfig);
        // getWindowManager() is deprecated
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        width = display.getWidth();  // deprecated
        height = display.getHeight();  // deprecated
     	gridViewObjects.setColumnWidth(getOptimalColumnWidth(imgWidth));        
        imgAdapter.notifyDataSetChanged();
    }    
    
    /**
     * itemWidth is taken as dp and converted to pixels.
     */
    public int getOptimalColumnWidth(int itemWidth) {
    	return getOptimalColumnWidth(itemWidth, false);
    	}
    
	/**
	 * Fits as many columns of itemWidth as the screen width allows and spreads the leftover pixels
	 * over them. With width 1080 and tempWidth 200: n1 = 5, delta = 80 and 80 / 5 = 16, so the
	 * result is 216. With dip set to true, itemWidth is used as pixels without conversion.
	 */
	public int getOptimalColumnWidth(int itemWidth, boolean dip) {
		int tempWidth = itemWidth;
		
		if(!dip)
				{ tempWidth = getDip(itemWidth); }
		 
		 // If tempWidth exceeds width, n1 is 0 and delta/n1 is a float division by zero; the
		 // infinite result casts to Integer.MAX_VALUE.
		 int n1 = (int) Math.floor( (double)width / (double)tempWidth);          // floor
		 int delta = width - n1 * tempWidth;
		 int newItemWidth = (int) ( tempWidth + (float)delta/n1  );
		
		 return newItemWidth; 
		 }

    /**
     * Prefixes category, action and label with sapiens_objects_ and sends the event if a tracker
     * exists. The call ("click", "main_objects", "btn_refresh", 1) sends category
     * sapiens_objects_click, action sapiens_objects_main_objects and label
     * sapiens_objects_btn_refresh. Errors are swallowed, so a tracking failure does not reach the
     * click handler.
     */
    private void sendTrackerEvent(String cat, String action, String label, long value) {
    	String suff = "";
    	String app = "sapiens_objects_";
    	
        try { if(tracker != null) {  tracker.send(MapBuilder
  		.createEvent(app + cat, app + action, app + label + suff, value).build());
       		 }}
    	
        catch(Exception e) { }
    	}
    
	/**
	 * Maps the external storage state to the two static flags. Mounted gives readable and
	 * writable, mounted read-only gives readable only, and any other state gives neither. Returns
	 * the shared sdAvailable array itself.
	 */
	private boolean[] checkSD() {
	
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			this.mExternalStorageAvailable = this.mExternalStorageWriteable = true; }
			
			else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				this.mExternalStorageAvailable = true;
				this.mExternalStorageWriteable = false; }
				
				else {
					// Something else is wrong. It may be one of many other states, but all we need
					//  to know is we can neither read nor write
					this.mExternalStorageWriteable = this.mExternalStorageAvailable = false; }
			sdAvailable[0] = this.mExternalStorageAvailable;
			sdAvailable[1] = this.mExternalStorageWriteable;
			return sdAvailable; }   

    /**
     * Refreshes the storage flags, rebuilds the directory files under the storage root or a custom
     * path, and creates missing directories when the card is writable. Returns true only when that
     * creation pass ran without an exception.
     */
    private boolean initSDDir() {
	boolean storagePrepared = false;

    this.checkSD();
    
    this.SDCardRoot = Environment.getExternalStorageDirectory();
    
    // A leading slash in the child name still gives a path under the parent.
    this.fdirVelvoria = new File(this.SDCardRoot, "/velvoria");
    this.fdirSapiens = new File(this.fdirVelvoria, "/sapiens");    
    
    // With an empty argument this only reads the preferences and may swap fdirSapiens for the
    // custom path. The hdpi, mdpi, ldpi and databases files below then follow whichever root is in
    // effect.
    setDefaultPath(""); // custom
    
    this.fdirHdpi = new File(this.fdirSapiens, "/hdpi");
    this.fdirMdpi = new File(this.fdirSapiens, "/mdpi");
    this.fdirLdpi = new File(this.fdirSapiens, "/ldpi");
    this.fdirDB = new File(this.fdirSapiens, "/databases");
    this.fDB = new File(this.fdirDB, "/sapiens");
    

	           try {             
	           		// On a read-only or missing card nothing is created and the result stays
	           		// false.
	           		if(this.mExternalStorageWriteable) {
		                    if(!this.fdirVelvoria.exists()) { this.fdirVelvoria.mkdirs(); }
		                    if(!this.fdirSapiens.exists()) { this.fdirSapiens.mkdirs(); }
		                    if(!this.fdirHdpi.exists()) { this.fdirHdpi.mkdirs(); }
		                    if(!this.fdirMdpi.exists()) { this.fdirMdpi.mkdirs(); }		           		
		                    if(!this.fdirLdpi.exists()) { this.fdirLdpi.mkdirs(); }
		                    if(!this.fdirDB.exists())	{ this.fdirDB.mkdirs(); }
		                    
		            		storagePrepared = true; } }
	           catch (Exception e) {
	           	Log.i(TAG, "########## error in creating storage dir");
	           }

	    return storagePrepared;
	}  
    
// use customPath in prefs & sdcard: default = ...path/sapiens (warning if modif)
    private void setDefaultPath(String myPath) {
  
       // With an empty myPath, fdirSapiens becomes the saved customPath when customPathEnabled is
       // true and the path is not empty; otherwise it keeps the default built by initSDDir. Any
       // other myPath is stored and enabled, but fdirSapiens does not move until the next call
       // with an empty string.
       sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
	 	boolean customPathEnabled = sapiensPrefs.getBoolean("customPathEnabled",false);
	 	
    	if(myPath.equals("")) {		    		
        	if(customPathEnabled) {
        		String customPath = sapiensPrefs.getString("customPath","");
    		 	if(!customPath.equals("")) {
   		 	 fdirSapiens = new File(customPath); }
    		 	}
    		}
    		
    		else
    		{  SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
    		   prefsEditor.putString("customPath", myPath);
    		   prefsEditor.putBoolean("customPathEnabled", true);
    		   prefsEditor.commit(); }
    		
    }
    
    /**
     * Creates the DBAdapter on first use and opens it when closed. Both the UI thread and
     * loadDataGridTask call this.
     */
    private void checkDB() {

    	if(db == null)  db = new DBAdapter(this.getActivity());      
        if(!db.isOpen()) db.open(); }
    
    /**
     * Checks for a file directly under fdirSapiens, by name.
     */
    private boolean checkExists(String nom) {
    	
    	File f = new File(this.fdirSapiens, "/"+nom);
    	return f.exists();     
    	}     
    
    /**
     * getActiveNetworkInfo returns null when no network is active. The resulting exception is
     * caught and reported as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)this.getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        boolean connected = false;
        try {           
        	connected = cm.getActiveNetworkInfo().isConnected(); }
        catch(Exception e) { }
        return connected;
    }    

    /**
     * Opens a request to urlString and returns its body stream only on HTTP 200. It returns null
     * when offline, when the address contains "null", on a connection error or on any other
     * status, and it throws IOException for a non-HTTP address. The caller closes the stream, and
     * as a side effect totalSize receives the content length.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException {
        
         InputStream in = null;
         int response = -1;         

         if(!this.isOnline()) {
         	return null; }
         
         // A null name concatenated into an address yields text such as urlLdpi + "/null.jpg", so
         // such addresses are turned away without a request.
         if(urlString.contains("null")) { return null; }
         
         URL url = new URL(urlString); 
         URLConnection conn = url.openConnection();           
         conn.setConnectTimeout(10000);

         if (!(conn instanceof HttpURLConnection))                     
             throw new IOException("Not an HTTP connection");
         
         try{
             HttpURLConnection httpConn = (HttpURLConnection) conn;
             httpConn.setConnectTimeout(10000);
             httpConn.setAllowUserInteraction(false);
             httpConn.setInstanceFollowRedirects(true);
             httpConn.connect();
             
             // Recorded before the status check, so a failed request also overwrites totalSize. It
             // is -1 when no Content-Length is sent.
             this.totalSize = httpConn.getContentLength(); // total size
             
             response = httpConn.getResponseCode();            
             if (response == HttpURLConnection.HTTP_OK) {
                 in = httpConn.getInputStream();             
                 }         
             }
         
         catch (Exception ex)
         {
         	Log.i(TAG, "Error connecting...6547");
         	in = null;
             }    
         
         return in;     
    } 

    /**
     * Menu behind btnActivities and btnMisc with one entry: the offline fetch of the mdpi images.
     */
    public void launchQuickActionMisc(View v) {

        String[] items = new String[] { this.getString(R.string.fetch_offline) };

     	final ActionItem addAction0 = new ActionItem(0, items[0], this.getResources().getDrawable(R.drawable.icon_download));

        final QuickAction mQuickAction  = new QuickAction(this.getActivity());
     
        mQuickAction.addActionItem(addAction0);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {           	
                @SuppressWarnings("unused")
				ActionItem actionItem = mQuickAction.getActionItem(pos);	                 
                switch (pos) {              
                    case 0:
                    	sendTrackerEvent("click", "main_objects", "btn_misc_quick_fetch_offline", 1);

                    	// fetchingOffline is set in the task's onPreExecute, which runs inside
                    	// execute on the UI thread. A second tap right after therefore sees it
                    	// true and gets the wait message instead.
                    	if(!fetchingOffline)
                    		{	new fetchOfflineTask().execute(new String[] { "" });  }
                    	else
                    		{
                    		sendTrackerEvent("click", "main_objects", "btn_misc_quick_fetch_offline_wait", 1);
                    		printToast(getString(R.string.wait_fetching));
                    		}
                    	       	
                    	break;
                    default:
                        break;
                }
          }});

        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);
   }

	/**
	 * Starts an endless one-second spin of the drawer handle about its centre. With start false
	 * the new animation is cleared at once, which also stops any earlier spin.
	 */
	private void animateSlide(boolean start) {
		
        RotateAnimation animImg = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
             
        animImg.setInterpolator(new LinearInterpolator());
        animImg.setRepeatCount(Animation.INFINITE);
        animImg.setDuration(1000);
        animImg.setFillAfter(false);
     
        slideMainHandleButton.startAnimation(animImg);  
        
        if(!start)
        	slideMainHandleButton.clearAnimation();
	}

	private class ViewHolder {
	
		TextView textInfo, textTitre;
		ImageView imgTitre;
		CheckBox checkBox;
		
		public void ViewHolder() {			
			textInfo.setTextSize(15);
			textTitre.setTextSize(17);		
			}
		
		}
	
	/**
	 * Views of one grid cell, found once when the cell is inflated and stored as its tag, so
	 * recycled cells skip findViewById.
	 */
	private class ViewHolderGridItem {
				
		ImageView imgItem;
		ImageView imgItemSelected, imgItemStar;
		TextView txtImgItemStats, txtImgItemStatsTop;
		View layout;
		int position;		
		
		}	
	
	/**
	 * Parses val as an int and shortens it; text that is not an integer gives an empty string.
	 */
	private String getRange(String val) {
		String s="";
		int valInt;
			try { valInt = Integer.parseInt(val); }
		
			catch (Exception e) { return s; }
		
		s = getRange(valInt);
		return s; 
	}
	
	// shortens a value with a K or M suffix
	private String getRange(int val) {
	// Values below 1000 in magnitude keep all their digits, values below a million are divided by
	// 1000 with a K, and larger ones by a million with an M; the second test holds for every int
	// past a million. Division truncates toward zero: 999 gives 999, 12500 gives 12K, 2500000
	// gives 2M and -4200 gives -4K.
	int r=1;
	String unit = "";
		 
		 if((Math.abs(val)/1000f) < 1000f) {
				unit = "K"; r = 1000; }
			else if((Math.abs(val)/1000000f) < 1000000f) {
				unit = "M"; r = 1000000; }
		
		if(Math.abs(val) < 1000) {
			unit = ""; r = 1; }
		
		String v = String.valueOf((int)((float)val/r)) + unit;
	return v; 
	}
	
    /**
     * Reloads with a filter and no sort order.
     */
    public void launchDataGrid(String data_req) {
    	launchDataGrid(data_req, null);
    }

    /**
     * Drops the current lists, then runs loadDataGridTask with the filter and sort order; that
     * task starts loadDataBgTask once its query succeeds.
     */
    public void launchDataGrid(String data_req, String order) {
    	list_data_ressources_var = null;
    	list_data_ressources_title = null;
    	list_data_ressources_infos = null;
    	list_data_ressources_target = null;
    	list_data_ressources_age = null;
    	list_data_ressources_age_var = null;
    	imgAdapter.notifyDataSetChanged(); // the grid is told, and shows no item meanwhile
    	endLastDataGrid = false;
    	new loadDataGridTask().execute(new String[] { data_req, order });
    }

    /**
     * Grid adapter over the parallel lists: one cell per entry of list_data_ressources_var, with
     * getItem and getItemId both returning the position.
     */
    private class ImageAdapter extends BaseAdapter{		
        private LayoutInflater mLayoutInflater;
        private Context mContext;

		public ImageAdapter(Context context) {			
            this.mContext = context;
            this.mLayoutInflater = LayoutInflater.from(getActivity());            
			}
		
		public int getCount() {
			// A null list, before the first load or during a reload, counts as no items, so
			// getView is not asked for any position.
			return list_data_ressources_var == null ? 0 : list_data_ressources_var.size(); }
		public boolean areAllItemsEnabled() { return false; }			
		public Object getItem(int position) { return position; }		
		public long getItemId(int position) { return position; }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        View view2add = convertView;
	        
	        final ViewHolderGridItem holder2add;
	        
	        // Inflates and caches a new cell only when there is no recycled view.
	        if (view2add == null) {
	        	
	        	view2add = getActivity().getLayoutInflater().inflate(R.layout.data_grid_item, parent, false);
	        	holder2add = new ViewHolderGridItem();
	        	holder2add.imgItem = (ImageView)view2add.findViewById(R.id.imgItem);
	        	
	        	holder2add.txtImgItemStats = (TextView)view2add.findViewById(R.id.txtImgItemStats);
	        	holder2add.txtImgItemStatsTop = (TextView)view2add.findViewById(R.id.txtImgItemStatsTop);
	        	holder2add.layout =  (RelativeLayout)view2add.findViewById(R.id.relativeLayoutGridItem);

	        	holder2add.position = position;
	        	
	            view2add.setTag(holder2add); } 
	        
	        else { holder2add = (ViewHolderGridItem) view2add.getTag(); }
             
	           RelativeLayout.LayoutParams paramsImgTitre; int itemWidth;

	                // Size is recomputed on each bind, so a changed imgWidth or screen width
	                // reaches every cell on the next notifyDataSetChanged. The image is square and
	                // stretched to fit.
	                itemWidth = getOptimalColumnWidth(imgWidth);
	                paramsImgTitre = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
	                paramsImgTitre.addRule(RelativeLayout.CENTER_HORIZONTAL);
	                paramsImgTitre.addRule(RelativeLayout.CENTER_VERTICAL);

	                holder2add.imgItem.setLayoutParams(paramsImgTitre);
	                holder2add.imgItem.setScaleType(ImageView.ScaleType.FIT_XY);
	                
	                          
	                // The cell shows the local ldpi file, not a network address. Until
	                // loadDataBgTask or dlThumbTask has written that file, the loader shows its
	                // failure image, icon_unavailable, and each later notifyDataSetChanged asks
	                // for the file again.
	                String name_img = list_data_ressources_var.get(position);
	            	File f = new File(fdirLdpi, name_img+".jpg");
	            	mImageLoader.displayImage("file://" + f.toString(), holder2add.imgItem, uil_options);
	                	            	
	            	// Shortened sci_age_var value, such as 45K, followed by an arrow sign.
	            	holder2add.txtImgItemStats.setText(list_data_ressources_age_var.get(position) + "↵ ");
	            	holder2add.txtImgItemStats.setVisibility(View.VISIBLE);
	            
	            
	         // Tap: remembers the row in position_img, which dlImageTask and launchZoomImage read
	         // later, plays a short 10% zoom pulse, shows the title and opens the row's menu.
	         view2add.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(final View v) {	
            	 position_img = position;
              	
	        	   sendTrackerEvent("click", "main_objects", "click_item", 1);	                
	        	   
	        	    ScaleAnimation animation = new ScaleAnimation(
	        	            1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF
	        	            , .5f, Animation.RELATIVE_TO_SELF, .5f);
	        	    animation.setInterpolator(new LinearInterpolator());
	        	    animation.setDuration(300);
	        	    animation.setFillAfter(false);
	        	    
        	        v.startAnimation(animation);
                        	        	    
            printToast(list_data_ressources_title.get(position));
            launchQuickActionImageItem(v, position);
            }});
	         
        // Long press skips the menu and opens the zoomed image; returning true consumes the event,
        // so the tap handler does not also run.
        view2add.setOnLongClickListener(new View.OnLongClickListener() { 
            @Override 
            public boolean onLongClick(final View v) {	

            	position_img = position;
	        	sendTrackerEvent("click", "main_objects", "long_click_item", 1);
	            
	            
          new dlImageTask().execute(new String[] {list_data_ressources_var.get(position_img)});
	            return true;
            }});
	            
	    return view2add; } }
	
    /**
     * Queries the rows in the background into temp lists and hands them to the fields on the UI
     * thread only on success, so getView never reads half-filled lists. Results: 0 success, 1 no
     * rows or a null cursor, -1 any exception.
     */
    private class loadDataGridTask extends AsyncTask<String, Integer, Long> {
    
        private final int DATA_EXIT_SUCCESS = 0, DATA_EXIT_NODATA = 1, DATA_EXIT_FAILURE = -1;
        private int error_loadData = DATA_EXIT_FAILURE; 
        private final int nbTot = 30;        
        ArrayList<String> list_data_ressources_var_temp, list_data_ressources_infos_temp, list_data_ressources_title_temp, 
		list_data_ressources_target_temp;
		ArrayList<String> list_data_ressources_age_temp, list_data_ressources_age_var_temp;
        /**
         * urls[0] is the filter and urls[1] the sort order; either may be null.
         */
        protected Long doInBackground(String... urls) { 

        String pattern = urls[0];        String order = urls[1];
        
        try { 
            checkDB();
            Cursor cRes = db.getQueryRessources(pattern,order); // img

            if(cRes != null) {
            	
            	int nbRes = cRes.getCount();
            	Log.i(TAG, "load data ressources nb elements:" + nbRes);
            	
            	if(nbRes > 0) {
            		
            		// column indexes
            		
                		if(cRes.moveToFirst()) {

                		// Indexes are looked up once, before the loop.
                		int id_column_ressources_target_data = cRes.getColumnIndex(column_ressources_target_data);
                		int id_column_ressources_related_target_data = cRes.getColumnIndex(column_ressources_related_target_data);               	
                		int id_column_ressources_name_var = cRes.getColumnIndex(column_ressources_name_var);
                		int id_column_ressources_title = cRes.getColumnIndex(column_ressources_title);
                		int id_column_ressources_sci_ref = cRes.getColumnIndex(column_ressources_sci_ref);
                	    
                		int id_column_ressources_sci_age = cRes.getColumnIndex(column_ressources_sci_age);
                		int id_column_ressources_sci_age_var = cRes.getColumnIndex(column_ressources_sci_age_var);
                		
                		int id_column_ressources_location = cRes.getColumnIndex(column_ressources_location);
                		int id_column_ressources_information = cRes.getColumnIndex(column_ressources_information);
                		int id_column_ressources_permission = cRes.getColumnIndex(column_ressources_permission);
                		int id_column_ressources_sources = cRes.getColumnIndex(column_ressources_sources);
                		
            		// create arrays - lists
                	
                	list_data_ressources_var_temp = new ArrayList<String>();
                	list_data_ressources_title_temp = new ArrayList<String>();
                	list_data_ressources_infos_temp = new ArrayList<String>();
                	
                	list_data_ressources_target_temp = new ArrayList<String>();
                	
                	list_data_ressources_age_temp = new ArrayList<String>();
                	list_data_ressources_age_var_temp = new ArrayList<String>();
                	
                		do {                			
                			
                		list_data_ressources_var_temp.add(cRes.getString(id_column_ressources_name_var));
                		list_data_ressources_title_temp.add(cRes.getString(id_column_ressources_title));

                		list_data_ressources_target_temp.add(cRes.getString(id_column_ressources_target_data));
        		                        		
                		list_data_ressources_age_temp.add(cRes.getString(id_column_ressources_sci_age));

                		// sci_age_var is read as an int and shortened by getRange, so 45000
                		// becomes 45K.
                		int vu = cRes.getInt(id_column_ressources_sci_age_var);
                		String v = getRange(vu);
                		
                		if(v.equals(""))
                			v = String.valueOf(vu);
                		
                		list_data_ressources_age_var_temp.add(v);
                		
            			// The value ? stands for no data. A null information, location or sci_ref
            			// makes equals throw, and the whole load then ends as DATA_EXIT_FAILURE.
            			String descr = cRes.getString(id_column_ressources_information);
            			if(descr.equals("?")) { descr = ""; }
            			
            			String location = cRes.getString(id_column_ressources_location);
            			if(location.equals("?")) { location = ""; } 
            			else { location += "<br/>" + "<br/>";  } 
            				
            			String info_misc = cRes.getString(id_column_ressources_sci_ref);
            			if(info_misc.equals("?")) { info_misc = ""; } 
            			else { info_misc += "<br/>" + "<br/>"; }
                		
            			// infos is HTML. The info dialog shows it through Html.fromHtml with
            			// clickable links, and launchShareObject turns <br/> and &copy; back into
            			// plain text.
            			String infos = descr + "<br/>"
            					 + location 
                        		 + info_misc
                        		 + "&copy; " + cRes.getString(id_column_ressources_permission) 
                        		 + "<br/>"  + "<a href='" + cRes.getString(id_column_ressources_sources) + "'>" + "Source" + "</a>";

                		// Example: information X, location Y and sci_ref ? give
                		// X<br/>Y<br/><br/>&copy; followed by the permission value, a break and a
                		// Source link to the sources value.
                		list_data_ressources_infos_temp.add(infos);                		
                		
                			} while(cRes.moveToNext());
                		      		
                	}
            		}
            	cRes.close();
            	}
            
            // A null or empty cursor is no data: the temp lists stay null, and getCount keeps
            // reporting 0.
            error_loadData = (list_data_ressources_var_temp != null) ? DATA_EXIT_SUCCESS : DATA_EXIT_NODATA; 
		
        }
        catch (Exception e) { error_loadData = DATA_EXIT_FAILURE; }
        
        return (long) error_loadData; }          

        protected void onProgressUpdate(Integer... progress) { }
        /**
         * Runs on the UI thread. Only success replaces the lists and starts loadDataBgTask. No
         * data shows an error toast, and a failure leaves the grid empty without a message.
         */
        protected void onPostExecute(Long result) {
        
            progressBarDataGrid.setVisibility(View.GONE);

            if(result == DATA_EXIT_SUCCESS) {

            list_data_ressources_var = list_data_ressources_var_temp;
            list_data_ressources_title = list_data_ressources_title_temp;
            list_data_ressources_infos = list_data_ressources_infos_temp;
            
            list_data_ressources_target = list_data_ressources_target_temp;

            list_data_ressources_age = list_data_ressources_age_temp;
            list_data_ressources_age_var = list_data_ressources_age_var_temp;

            // Built after the lists are assigned, because loadDataBgTask copies
            // list_data_ressources_var in its field initializer at construction.
            new loadDataBgTask().execute(new String[] { "" });	
            
            imgAdapter.notifyDataSetInvalidated();             
              } 

            else if(result == DATA_EXIT_NODATA) {
            	Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
        
        	}
        
        protected void onPreExecute() { 
        	progressBarDataGrid.setVisibility(View.VISIBLE);
       }
        
        
   }   
    
    /**
     * Makes sure a thumbnail file exists for every name in the list it was built with.
     * Even-numbered entries go to a separate dlThumbTask while TASKS_NUMBER is at most
     * MAX_TASKS_NUMBER and are otherwise downloaded here; odd-numbered entries are downloaded on
     * this background thread by getThumbnail.
     */
    private class loadDataBgTask extends AsyncTask<String, Integer, Long> {
        
        private final int DATA_EXIT_SUCCESS = 0, DATA_EXIT_NODATA = 1, DATA_EXIT_FAILURE = -1;
        private int error_loadData = DATA_EXIT_FAILURE; 
        // the names as the task is made: a refresh drops list_data_ressources_var meanwhile
        private final ArrayList<String> list_var = list_data_ressources_var;
      
        protected Long doInBackground(String... urls) { 

            // LOAD Thumbnails
                	
            int iter = 0; int nb = list_var.size();
            
            for(int i=0; i<nb; i++) {
            	String name_img = list_var.get(i);
            	   
            	// iter equals i here, so entries 0, 2 and 4 go to getThumbnailCheckThreaded and 1,
            	// 3 and 5 to getThumbnail. TASKS_NUMBER rises only once a dlThumbTask's
            	// doInBackground begins, so tasks already queued are not yet counted.
            	if(iter % 2 == 0) { // 1 on 2
            		if(TASKS_NUMBER <= MAX_TASKS_NUMBER) 
            			{ getThumbnailCheckThreaded(name_img); } 
            		else 
            			{ getThumbnail(name_img, false, false); }
            		}
            	else {
            		// Blocking download when the file is missing; existing files are left alone.
            		getThumbnail(name_img, false, false); }

            	// Runs at entries 0, 10, 20 and so on. publishProgress(0) carries no value, and
            	// onProgressUpdate only redraws the grid so that newly written files appear.
            	if(iter % 10 == 0) {
            	    publishProgress(0); }
            	
            	iter++; }
            
            // Reported as success whatever happened to single files.
            error_loadData = DATA_EXIT_SUCCESS; return (long) error_loadData; }          

        protected void onProgressUpdate(Integer... progress) { 
        
        imgAdapter.notifyDataSetChanged(); }
        
        /**
         * Closes the drawer, stops the spin and redraws; a success marks the grid load as
         * complete.
         */
        protected void onPostExecute(Long result) {
        
            progressBarDataGrid.setVisibility(View.GONE);        
            layoutMainSlidingNavBar.close();
            animateSlide(false); 
            
            imgAdapter.notifyDataSetChanged();          

            if(result == DATA_EXIT_SUCCESS) {      
            	endLastDataGrid = true; }
            
            else if(result == DATA_EXIT_NODATA) {
            	Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show(); }        
        	}
        
        protected void onPreExecute() { 
        	endLastDataGrid = false;        	
        	progressBarDataGrid.setVisibility(View.VISIBLE); 
        	layoutMainSlidingNavBar.open();
        	animateSlide(true); }
        
   }
    
	/**
	 * Downloads each missing ldpi thumbnail in turn, reading list_data_ressources_var directly,
	 * and calls setProgress on the activity every third entry.
	 */
	private class dlLoadThumbsTask extends AsyncTask<String, Integer, Long> {

		protected Long doInBackground(String... urls) {

		int n = list_data_ressources_var.size();

		for(int i=0; i<n; i++) {
			String name_img = list_data_ressources_var.get(i);
			File f = new File(fdirLdpi, name_img+".jpg");
			String monURL = urlLdpi + "/" + name_img+".jpg";

			if(!f.exists()) { dlThumb(f, monURL); }

			if(i % 3 == 0) { getActivity().setProgress(0); }
			}

		return 0L; }

		protected void onProgressUpdate(Integer... progress) {
			imgAdapter.notifyDataSetChanged(); }

		protected void onPostExecute(Long result) {
			imgAdapter.notifyDataSetChanged(); }

	    protected void onPreExecute() { }

   }
	
	/**
	 * Downloads one thumbnail: urls[0] is the name and urls[1] the target file path. The task
	 * counts itself in TASKS_NUMBER while running and returns 1 when dlThumb reports an error, 0
	 * otherwise.
	 */
	private class dlThumbTask extends AsyncTask<String, Integer, Long> {
    	private int error_type = 0;        
		@Override
		protected Long doInBackground(String... urls) {
		
		String nomImg = urls[0]; String fstr = urls[1];

		boolean check_error = false;
        // Locked on the class because several task threads and the UI thread change the counter.
        synchronized(main_objects.class) { TASKS_NUMBER += 1; } // update nb threads
    	
        File f = new File(fstr);       
        
        String monURL = urlLdpi + "/" + nomImg+".jpg";
         check_error = dlThumb(f, monURL);
        
		if(check_error) { error_type = 1; }
		
		return (long) error_type; }
		
		protected void onPostExecute(Long result) {
		
		// Lowered on the UI thread and clamped at 0; the grid is then redrawn so that the new file
		// shows.
		synchronized(main_objects.class) {
		TASKS_NUMBER -= 1;
		if(TASKS_NUMBER < 0) { TASKS_NUMBER = 0; } }
		
    	imgAdapter.notifyDataSetChanged();  
    	
		}
		
		protected void onProgressUpdate(Integer... progress) {
	       }
		
	    protected void onPreExecute() { 
	    	
    	   	}
	    
   }
	
	/**
	 * Queues a download for a missing thumbnail without loading a bitmap.
	 */
	private void getThumbnailCheckThreaded(String nomImg) {
	
		this.getThumbnailCheckThreaded(nomImg, false, false);
		
	}
	
	private void getThumbnailCheckThreaded(String nomImg, boolean load_bitmap) {
		
		this.getThumbnailCheckThreaded(nomImg, load_bitmap, false);

	}	  	
	
	/**
	 * Non-blocking check of one thumbnail. A missing file goes to a new dlThumbTask unless
	 * local_only is set, and an existing file is decoded only when load_bitmap is true; in every
	 * other case the result is null. The storage flags are read as the last checkSD left them.
	 */
	private Bitmap getThumbnailCheckThreaded(String nomImg, boolean load_bitmap, boolean local_only) {
	
	boolean check_error = false;
	Bitmap bm = null;
	
    boolean mExternalStorageWriteable = this.mExternalStorageWriteable;
    
		if (!mExternalStorageAvailable) {
				Log.i(TAG, "unable to read memory card !"); }

				else {
		        	
	            File f = new File(fdirLdpi, nomImg+".jpg"); 

	            if (!f.exists()) {
                                
               	//  FILE DOESN'T EXIST
            	if(!local_only) {
                new dlThumbTask().execute(new String[] { nomImg, f.toString() }); }  // dl Thumbnail data  
                 }

                 else {

                 // FILE EXISTS
                if(load_bitmap) {
                if(check_error) {
                bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_unavailable); }

                else {
                
                try {  
                // Downsampling for small cells. floor(100 / imgWidth) is 1 for imgWidth 51 and up,
                // so the sample size stays as opts left it. imgWidth 40 gives 2, and 30 gives 3,
                // which the decoder rounds down to the power of two 2.
                int heightRatio = (int) Math.floor(100f / imgWidth);   

                if(heightRatio > 1) { 
                      opts.inSampleSize = heightRatio; }

                bm = BitmapFactory.decodeFile(f.toString(), opts); }

                catch (Exception e)
                {	bm = null; Log.i(TAG, "Error reading file Bitmap:" + e.toString()); }

                } }
                 
                }
				}
		 	
			return bm;
				
		}   	

	/**
	 * Blocking variant without bitmap decoding.
	 */
	private Bitmap getThumbnail(String nomImg, boolean check_exists_done, boolean local_only) {
	
		return this.getThumbnail(nomImg, check_exists_done, local_only, false);
		
	}
	
	/**
	 * Blocking check and download of one thumbnail on the calling thread, which must not be the UI
	 * thread when a download can happen. It rechecks the card and downloads a missing file through
	 * dlThumb when the card is writable and local_only is false. With load_bitmap it decodes the
	 * file or, after an error, icon_unavailable.
	 */
	private Bitmap getThumbnail(String nomImg, boolean check_exists_done, boolean local_only, boolean load_bitmap) {
	
         boolean check_error = false;
         
         this.checkSD();
    		boolean mExternalStorageWriteable_temp = this.mExternalStorageWriteable;  
    		// local_only acts like a read-only card: a missing file counts as an error instead of
    		// being fetched.
    		if(local_only) { mExternalStorageWriteable_temp = false; }

		File f = null;
         	
		// f stays null here, but check_error is true, so the decode branch below uses the resource
		// and does not read f.
		if (!this.mExternalStorageAvailable) {
				Log.i(TAG, "unable to read memory card !");
				check_error = true; }

				else {
										    		
					f = new File(this.fdirLdpi, nomImg+".jpg");
					String monURL = this.urlLdpi + "/" + nomImg+".jpg";
										
					boolean check_exists = false;
				 	
			        				// check_exists_done set to true skips the test; check_exists
			        				// then stays false, so the file counts as missing and is
			        				// downloaded again.
			        				if (!check_exists_done) {				 		
				 		check_exists = f.exists(); }
				 	
					if (!check_exists) {
				         
					if(!mExternalStorageWriteable_temp) {
						check_error = true; }
					
						else {
											    
				    		 check_error = dlThumb(f, monURL); 
				}}
			    }

		
		Bitmap bm = null; 
		
		if(load_bitmap) { 	
		if(check_error) {
            bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_unavailable); }

					else {		
                
                try {  
                int heightRatio = (int) Math.floor(100f / imgWidth);   

                if(heightRatio > 1) { 
                      opts.inSampleSize = heightRatio; }

                bm = BitmapFactory.decodeFile(f.toString(), opts); }

                catch (Exception e)
                {	bm = null; Log.i(TAG, "Error reading file Bitmap:" + e.toString()); }
				    
					}
		}
		
			return bm; }   	

	// returns true on error
	private boolean dlThumb(File f, String monURL) {
		
		// Copies the whole response body into f in 16 KB chunks. A null stream from
		// OpenHttpConnection counts as an error and creates no file, since the output opens only
		// after the stream does.
		boolean check_error = false;
		InputStream is = null; FileOutputStream out = null;

		try {
    				    	
    	 is = OpenHttpConnection(monURL);
				 
         if(is != null) {	         

			 
      		 out = new FileOutputStream(f);
				      			
			 
 	         int maxBuffer = 16384;
 	         byte[] buffer = new byte[maxBuffer];
 	         int bufferLength = 0;
 	         
        	 while ((bufferLength = is.read(buffer))>0) {
                out.write(buffer, 0, bufferLength);
          	 }
		 
				is.close();
				out.flush();
				out.close();

				}
		
         else {
        	 Log.i(TAG, "#########connexion problem 765");
        	 check_error = true; }
        
         }
         
		catch(Exception e) { check_error = true;
		// a cut copy is closed and dropped, so that it is not taken for a thumbnail later
		if(out != null) { try { out.close(); } catch(IOException e2) { } f.delete(); }
		if(is != null) { try { is.close(); } catch(IOException e2) { } } }
		return check_error; 
		
	}
	
// --------------------------------------------------
//   LAUNCH ZOOM IMAGE
// --------------------------------------------------    
    private class dlImageTask extends AsyncTask<String, Integer, Long> 
    {         
		/**
		 * Makes sure the mdpi image for urls[0] exists, downloading it with percent progress, then
		 * opens display_image. Result: 0 already on the card, 1 downloaded, -1 for no card, a
		 * read-only card, no connection or an error.
		 */
		private int position_dl = -1;
        protected Long doInBackground(String... urls) {            

        int checkErr;

        String nomImg = urls[0];
        // Copied when the download starts; launchZoomImage reads position_img again itself when
        // the task ends.
        position_dl = position_img;

        checkSD();
        
		if (!mExternalStorageAvailable) {
				Log.i(TAG, "unable to read memory card !");
				checkErr = -1; }

				else {
		        File f = new File(fdirMdpi,"/"+nomImg+".jpg");
		        String monURL = urlMdpi+"/"+nomImg+".jpg";	        
			 	
			 	if (f.exists()) {
				        checkErr = 0; }

				else if(!mExternalStorageWriteable) {
            		checkErr = -1; }

                else {               
         InputStream is = null; FileOutputStream out = null;
	 	 try {
         is = OpenHttpConnection(monURL);
				 
         if(is != null) {
	         
	          int downloadedSize = 0;
			 
      		 out = new FileOutputStream(f);

    		 if(totalSize < 1000) {
    			 // unknown content length: use an approximate size
    			 totalSize = 500000;
    		 }
 	         int maxBuffer = 16384;
 	         byte[] buffer = new byte[maxBuffer];
		     
 	         int bufferLength = 0;
        
 	         int level = 0;
 	         
        	 while ((bufferLength = is.read(buffer))>0) {
                out.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;

                 // Percent of totalSize: 16384 bytes of 409600 give 4. With the 500000 estimate,
                 // an image larger than that goes past 100.
                 level = (int)(((float)downloadedSize / (float)totalSize) * 100);
                 publishProgress(level);
          	 }
		 
				is.close();
				out.flush();
				out.close();
				checkErr = 1;
         }
         
         else {
      		 checkErr = -1; }
         }
		 	 
		catch(Exception e)
	      {
		 	Log.i(TAG, "InputStream problem");
		 	// a cut download is closed and dropped, so that it is not taken for a cached image
		 	if(out != null) { try { out.close(); } catch(IOException e2) { } f.delete(); }
		 	if(is != null) { try { is.close(); } catch(IOException e2) { } }
	        checkErr = -1; }         
		}
		}

		return (long) checkErr; }
                
        /**
         * On the UI thread, the percent goes to the text view and to the host's progress bar.
         */
        protected void onProgressUpdate(Integer... progress) {
        textProgress.setText(String.valueOf(progress[0]) + "%");
        setProgressMain(progress[0]);
    	}
        
        /**
         * Hides progress in every case. Only a cached or freshly downloaded image opens the zoom
         * view, and ads may then be shown again.
         */
        protected void onPostExecute(Long result) {
        	
            textProgress.setVisibility(View.GONE);
            showProgress(false);
            layoutMainSlidingNavBar.close();            
        	animateSlide(false);
        	
            if(result == 0 || result == 1) { 
            	
            	launchZoomImage(); 
            	if(!sapiensPrefs.getBoolean("app_key_final", true))
            		showAds(true);
        	}

 	}
        
        /**
         * Shows 0%, the host's progress bar and the spinning, open drawer while the image loads.
         */
        protected void onPreExecute() { 
        	
        textProgress.setText("0%");
        textProgress.setVisibility(View.VISIBLE);
        showProgress(true);        
        layoutMainSlidingNavBar.open();	
        animateSlide(true);
        
    } } 
    
    /**
     * Copies the mdpi image of every row to the card for offline use. It lists all name_var values
     * with an unfiltered query, then downloads each missing file in turn on its background thread.
     * It reports one progress step per row and stops early once stopFetchOffline is set.
     */
    private class fetchOfflineTask extends AsyncTask<String, Integer, Long> {

    	private ArrayList<String> list_data_img_var_fetch = null;
    	private int checkErr = -1;
    	private int nbFetch = 0;

    	protected Long doInBackground(String... urls) {

    	checkSD();
    	int checkErr = -1;

    	// No filter and no order, so rows come in whatever order the query returns.
    	Cursor cRes = db.getQueryRessources(null, null);

    	if(cRes != null) {

    		int nbRes = cRes.getCount();
    		Log.i(TAG, "load data ressources nb elements:" + nbRes);

    		if(nbRes > 0 && cRes.moveToFirst()) {

    			int id_column_ressources_name_var = cRes.getColumnIndex(column_ressources_name_var);
    			list_data_img_var_fetch = new ArrayList<String>();

    			do {
    				list_data_img_var_fetch.add(cRes.getString(id_column_ressources_name_var));
    			} while(cRes.moveToNext());

    			cRes.close();
    			}
    		}

    	// A null list means the query gave nothing; the result then stays -1, and onPostExecute
    	// shows the error toast.
    	if(list_data_img_var_fetch != null) {

    		if (!mExternalStorageAvailable) {
    			Log.i(TAG, "unable to read memory card !");
    			checkErr = -1; }

    		else {
    			nbFetch = list_data_img_var_fetch.size();

    			// Checked before each file, so a stop also skips the rest of the list.
    			for(int i=0; i<nbFetch && !stopFetchOffline; i++) {

    				String nomImg = list_data_img_var_fetch.get(i);
    				File f = new File(fdirMdpi, "/" + nomImg + ".jpg");
    				String monURL = urlMdpi + "/" + nomImg + ".jpg";

    				// Files already on the card are skipped, and on a read-only card nothing is
    				// written; progress still advances in both cases.
    				if(!f.exists() && mExternalStorageWriteable) {
    					InputStream is = null; FileOutputStream out = null;
    					try {
    					is = OpenHttpConnection(monURL);

    					if(is != null) {

    						out = new FileOutputStream(f);
    						int downloadedSize = 0;
    						int maxBuffer = 16384;
    						byte[] buffer = new byte[maxBuffer];
    						int bufferLength = 0;

    						while ((bufferLength = is.read(buffer))>0) {
    							// Also checked between chunks, so a stop interrupts the current
    							// file.
    							if(!stopFetchOffline) {
    								out.write(buffer, 0, bufferLength);
    								downloadedSize += bufferLength;
    								continue; }

    							// stopped by the user: drop the partial file
    							if(f.exists()) { f.delete(); }
    							break;
    							}

    						is.close();
    						out.flush();
    						out.close();
    						}
    					}
    					catch(Exception e) { Log.i(TAG, "InputStream problem - fetch offline");
    						// a cut download is closed and dropped, so that it is not taken for a cached image
    						if(out != null) { try { out.close(); } catch(IOException e2) { } f.delete(); }
    						if(is != null) { try { is.close(); } catch(IOException e2) { } } }
    					}

    				// One step per row, whether its file was downloaded, skipped or failed.
    				publishProgress(i);
    				}

    			// 0 means the loop ran, not that every file arrived. A failed file is logged and left out.
    			checkErr = 0;
    			}
    		}

    	return (long) checkErr; }

    	/**
    	 * p is the zero-based row index, so row 4 of 20 shows 25% and 5/20.
    	 */
    	protected void onProgressUpdate(Integer... progress) {
    		int p = progress[0];
    		int levelFetch = (int)((p + 1) * 100f / nbFetch);
    		progressBarDataTop.setProgress(levelFetch);
    		textProgressTop.setText(String.valueOf(p + 1) + "/" + nbFetch);
    		}

    	/**
    	 * Hides the top bar and lets the menu start a new fetch.
    	 */
    	protected void onPostExecute(Long result) {
    		llProgressTop.setVisibility(View.GONE);
    		progressBarData.setVisibility(View.GONE);
    		fetchingOffline = false;

    		if(result == 0) {
    			printToast(getString(R.string.done)); }
    		else {
    			Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    			Log.i(TAG, "###### Task output Error  8765"); }
    		}

    	/**
    	 * Clears a stop left over from an earlier run or from onDestroyView, so that it does not
    	 * end this run at once.
    	 */
    	protected void onPreExecute() {
    		llProgressTop.setVisibility(View.VISIBLE);
    		progressBarData.setVisibility(View.VISIBLE);
    		textProgressTop.setText("%");
    		stopFetchOffline = false;
    		fetchingOffline = true;
    		}
    }

	/**
	 * Opens display_image for the row in position_img. It passes the file name (name_var plus
	 * .jpg) under item and name, the title, and the HTML info text under descr. Nothing starts
	 * while position_img is -1.
	 */
	private void launchZoomImage() {
	
		
    Context ctx = getActivity();

    Intent defineIntent = new Intent(ctx, display_image.class);
    Bundle objetbunble = new Bundle();
    
    if(position_img != -1)
    {
    objetbunble.putString("item", list_data_ressources_var.get(position_img) + ".jpg"); // var_img
    objetbunble.putString("name", list_data_ressources_var.get(position_img) + ".jpg"); // var_img
	objetbunble.putString("title", list_data_ressources_title.get(position_img));
	objetbunble.putString("descr", list_data_ressources_infos.get(position_img));

    defineIntent.putExtras(objetbunble);
    ctx.startActivity(defineIntent);
    }
    
	}
	
	/**
	 * Shows the dialog for id in a DialogFragment built as an anonymous class that captures id.
	 * Only DIALOG_MANAGE_GRID has a case; any other id yields a null dialog.
	 */
	private void showDialog(int id) {
  		DialogFragment df = new DialogFragment() {
	
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
		    Dialog dialog = null;
		    Context ctx = getActivity(); 
		    
		    switch (id) {

		    case DIALOG_MANAGE_GRID:
		    	
		    	Button btnStepGridPlus, btnStepGridMinus;

    			LayoutInflater inflater = getActivity().getLayoutInflater();    
    		    View layoutGridOptions = inflater.inflate(R.layout.layout_grid_dialog,
    		         (ViewGroup) getActivity().findViewById(R.id.dgGridOptions));

		    	final SeekBar sbIconSize = (SeekBar)layoutGridOptions.findViewById(R.id.sbIconSize);
		    	final TextView txtIconSize = (TextView)layoutGridOptions.findViewById(R.id.txtIconSize);
		    	
		    	btnStepGridPlus = (Button)layoutGridOptions.findViewById(R.id.btnStepGridPlus);
		    	btnStepGridMinus = (Button)layoutGridOptions.findViewById(R.id.btnStepGridMinus);
		    	
		    	// The plus and minus buttons step the seek bar by 1 dp, and SeekBar keeps the
		    	// value within its own range.
		    	btnStepGridPlus.setOnClickListener(new View.OnClickListener() {
		 	       @Override
		 	       public void onClick(View v) {
		 	    	   int pr = sbIconSize.getProgress();
		 	    	   pr = pr + 1;
		 	    	   sbIconSize.setProgress(pr);
		 	    	   }});
		    	
		    	btnStepGridMinus.setOnClickListener(new View.OnClickListener() {
			 	       @Override
			 	       public void onClick(View v) {
			 	    	   int pr = sbIconSize.getProgress();
			 	    	   pr = pr - 1;
			 	    	   sbIconSize.setProgress(pr);
			 	    	   }});
		    	
	    			// Starts at the saved width, or at the screen-derived default when none is
	    			// saved.
	    			int width_col = sapiensPrefs.getInt("imgWidth", -1);
	    			
	    			if(width_col != -1) {
	    				sbIconSize.setProgress(width_col);
	    				txtIconSize.setText(String.valueOf(width_col)+" px");
	    			}
	    			else
	    			{
	    				txtIconSize.setText(String.valueOf(imgWidth_backup)+" px");
	    				sbIconSize.setProgress(imgWidth_backup);
	    			}
		    	
		    	sbIconSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		    		
		    		// Values under 10 snap back to 10, which calls this listener again with 10.
		    		// Other values apply to imgWidth and the grid at once, but only the Save
		    		// button stores them.
		    		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

		    			if(progress < 10) { sbIconSize.setProgress(10); }
		    			
			            else {
		    			txtIconSize.setText(String.valueOf(progress)+" px");
		    			imgWidth = progress; // refresh
		    			
		    		 	gridViewObjects.setColumnWidth(getOptimalColumnWidth(imgWidth));
		    		    imgAdapter.notifyDataSetChanged();
		    		 	}
		    			}
		    		public void onStartTrackingTouch(SeekBar bar) {
		    			}
		    		public void onStopTrackingTouch(SeekBar bar) {
		    		}});

		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		        builder.setCancelable(true);
		    	builder.setView(layoutGridOptions);
		        builder.setInverseBackgroundForced(true);
	        	// Save stores the width currently shown.
	        	builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   
	                   final SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
	     	          prefsEditor.putInt("imgWidth", imgWidth);
	     	          boolean saved = prefsEditor.commit();
	     	          
		     	      if(saved) { // TOAST TO PRINT
			    	            Toast.makeText(getActivity(), getString(R.string.prefs_saved), Toast.LENGTH_LONG).show(); }
	     	          }});
	        	// Reset stores imgWidth_backup as it stands, then recomputes the default from the
	        	// current screen width and applies it. For width 720 at density 2, getDip(5) is
	        	// 10, giving 72.
	        	builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   
		                   final SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
		                   
		            	   prefsEditor.putInt("imgWidth", imgWidth_backup); // default
		     	          boolean saved = prefsEditor.commit();
		     	          
			     	      if(saved) { // TOAST TO PRINT
				    	            Toast.makeText(getActivity(), getString(R.string.prefs_default_saved), Toast.LENGTH_LONG).show(); 
				    	    
			     	    	  imgWidth_backup = (int)((float)width / getDip(5));
				    	      imgWidth = imgWidth_backup;
				    	      
				    	      gridViewObjects.setColumnWidth(getOptimalColumnWidth(imgWidth_backup));
				    	      imgAdapter.notifyDataSetChanged();
				    	      
				    	      }
		     	          }});
	        	builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   dialog.dismiss(); }});
	        	
	        	dialog = builder.create();
	        	break;
	        default:
	            break;
	        }
	        return dialog; } };
	        
	    // Every dialog shown here uses this fragment tag.
	    df.show(getFragmentManager(), "Sapiens - discoveries");
	    
	    return;
	    }	
	
    /**
     * Settings menu with one entry: the grid dialog.
     */
    public void launchQuickSettings(View v) {

    	String[] itemsOptions = new String[] { this.getString(R.string.manage_grid)
    	};

    	final ActionItem addAction0 = new ActionItem(0, itemsOptions[0],
    			this.getResources().getDrawable(R.drawable.grid));
    
    	final QuickAction mQuickAction  = new QuickAction(this.getActivity());
          
    	mQuickAction.addActionItem(addAction0);
    	mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
    		@Override
    		public void onItemClick(QuickAction source, int pos, int actionId) {           	
     		           
    			switch (pos) {
    	  case 0:       
    	          
    	  		showDialog(DIALOG_MANAGE_GRID);
    	  		break;
    	  default:
    	        break; }
    	   }});
    
    	mQuickAction.show(v);
    	mQuickAction.setAnimStyle(5);
    }
        
    
	/**
	 * Converts dp to pixels with the screen density, truncating: 5 dp at density 1.5 is 7.5, which
	 * becomes 7.
	 */
	private int getDip(int val) 
		{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		                               val, getResources().getDisplayMetrics());
		}
	

	/**
	 * With true, and when no ad is showing and a network is up, this posts runnableAdLayout to run
	 * in 100 ms, first removing a pending one so repeated calls do not stack. With false, the ad
	 * view is disabled and hidden. adView must be bound, which onCreateView does only when
	 * app_key_final is false, the same test the callers make.
	 */
	private boolean showAds(boolean choix) {
		
		if(choix) {
			
		if(!ad_displayed && this.isOnline()) {
				 
			adView.removeCallbacks(runnableAdLayout);
			adView.postDelayed(runnableAdLayout, 100);
			} }
		else {
		    this.adView.setEnabled(false);
	        this.adView.setVisibility(View.GONE);
			}
		
		return true;	
	}
	
	private AdView adView = null;


    /**
     * Shows the ad view, requests an ad and marks it as displayed, then posts a second runnable
     * that hides it and clears the flag.
     */
    private  final Runnable runnableAdLayout  = new Runnable() {
        
    	@Override
    	public void run() {
        	
	        adView.setEnabled(true);
	        adView.setVisibility(View.VISIBLE);
		       
	      	 // Request for Ads
	       
	      	 AdRequest adRequest = new AdRequest.Builder()
	      	   .build();

	      	 adView.loadAd(adRequest); // Start loading the ad
	        	
	        	ad_displayed = true;
	        	
	        	// hide the ad again after a delay
	        	
	            adView.postDelayed(new Runnable() {
	                public void run() {	
	    		         adView.setEnabled(false);
	 		             adView.setVisibility(View.GONE);
	 		             ad_displayed = false;	                	
	                	} }, 7200000); // 2h = 2*3600*1000
	        	 
	        	}};	        	

// -----------------------------------------------------------------------------
//   SHARE OBJECT INFOS  
// -----------------------------------------------------------------------------
    
	@SuppressWarnings("deprecation")
	private boolean launchShareObject(int position, String img_infos) {
    	            	        	
        	// The attached image comes from the position argument, while the title and text come
        	// from position_img; the tap that opens the menu sets both to the same row.
        	String img_item = list_data_ressources_var.get(position);
        	
        	String infos = list_data_ressources_infos.get(position_img);
        	// The info HTML becomes plain text by turning <br/> into line breaks and &copy; into
        	// ©; other markup, such as the Source link tag, stays as written.
        	infos = infos.replaceAll("<br/>", "\n"); infos = infos.replaceAll("&copy;", "©");
        	
        	String msg = ""	+ list_data_ressources_title.get(position_img) + "\n"
        					+ infos + "\n";
        	     
        	 String data_infos_share = msg;
        	
            boolean noText = false;
        	
            Intent iMail = new Intent(android.content.Intent.ACTION_SEND);
    		  iMail.setType("image/*");		  

			String myText = "" + data_infos_share;
			  
			  android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
					                            .getSystemService(android.content.Context.CLIPBOARD_SERVICE); 
			   // The text also goes to the clipboard before the chooser opens.
			   clipboard.setText(myText);  // copy data to clipboard  
			   Toast.makeText(getActivity(), getString(R.string.copied_text), Toast.LENGTH_SHORT).show();
			  
    // ---------------------------------------
    // SD -------------------------------------------
    // ---------------------------------------
    		     
        	String state = Environment.getExternalStorageState();       	 
        	boolean okRead;
        	
        	
        	// Only readability matters here, so mounted and mounted read-only both allow attaching
        	// a file.
        	if (Environment.MEDIA_MOUNTED.equals(state)) { // We can read and write the media
        		okRead = true; }
        	
        	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { // We can only read the media
        		okRead = true; }
        	
        	else { // Something else is wrong. It may be one of many other states, but all we need
        		okRead = false; }        	
        	
        	String temp_msg = ""; boolean loadStream = false;
        	File fMail = null;
        	
        	
        // Attaches the mdpi image when present, otherwise the ldpi thumbnail. When neither exists,
        // a note saying so is added to the text.
        if(okRead) { fMail = new File(this.fdirMdpi,"/" + img_item + ".jpg");
         	 
        			if(!fMail.exists()) {
        				fMail = new File(this.fdirLdpi, img_item + ".jpg");        				
		        			}
		        			
		        			temp_msg = "\n" + "\n";

		        			if(fMail.exists()) { loadStream = true; }
		        			else { temp_msg += getString(R.string.share_no_attachment_available); }
        	}

       	if(loadStream) {
        				File fTemp = fMail;
        				
        			if (fTemp != null) {        				
        				// file: address of the chosen image, used as the stream extra.
        				Uri U = Uri.fromFile(fTemp);        			
           				temp_msg = temp_msg + getString(R.string.share_info_data);
           				iMail.putExtra(Intent.EXTRA_STREAM, U);
        				}
        			else {
        				Log.i(TAG, "############################### Error Uri null 9887"); }
        			} 
    		     
        iMail.addCategory(Intent.CATEGORY_DEFAULT);                
      	// sms_body carries the text for messaging apps; EXTRA_TEXT also gets the attachment note.
      	iMail.putExtra("sms_body", myText);
	if(!noText) { 
       	iMail.putExtra(Intent.EXTRA_TEXT, myText + temp_msg);
       	iMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_data_subject));
       	}
	try {           	
     	startActivity(Intent.createChooser(iMail, this.getString(R.string.mail_sharing_title)));
		}

	catch(Exception e) {
      	Log.i(TAG, "########### Error - sharing:" + e.toString());
		Toast.makeText(this.getActivity(), this.getString(R.string.error), Toast.LENGTH_SHORT).show(); }                
	
	return true;
	    } 

	/**
	 * Inflates the custom toast layout with the small icon and the text, cancels the previous
	 * toast, then shows a long one at the bottom centre.
	 */
	private void printToast(String str) { // custom toast at bottom
		
		LayoutInflater inflater = getActivity().getLayoutInflater();    
	    View layout = inflater.inflate(R.layout.layout_toast,
	         (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

	    ImageView imgToast = (ImageView) layout.findViewById(R.id.imgToast);
		imgToast.setImageResource(R.drawable.icon_tiny);
	    
	    TextView txtToast = (TextView) layout.findViewById(R.id.txtToast);
	    txtToast.setText(str);
	    
	    // The first cancel targets the toast made in onCreateView; a failure is only logged.
	    try { data_print_toast.cancel(); } catch(Exception e) { Log.i(TAG, "###error toast 786"); }
	    
	    data_print_toast = new Toast(getActivity());
	    data_print_toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	    data_print_toast.setDuration(Toast.LENGTH_LONG);
	    data_print_toast.setView(layout);
	    data_print_toast.show();	    
		}
	
	/**
	 * Builds the five-entry menu for one row. The switch below dispatches on pos, so the order of
	 * the addActionItem calls must match its cases.
	 */
	@SuppressWarnings("deprecation")
	public void launchQuickActionImageItem(View v, final int position) {
	
		String title = this.list_data_ressources_title.get(position);
		
		// Long titles are cut for the menu entry: Homo neanderthalensis becomes Homo neanderthal..
		if(title.length() > 16)
			title = title.substring(0, 16) + "..";
		
    	 String[] items = new String[] {
    			 getString(R.string.informations), 
    			 title,
    			 getString(R.string.related_species),
    			 getString(R.string.share_object),
    			 getString(R.string.download_thumbnail)
     	};
    	 
     	 final ActionItem addAction0 = new ActionItem(0, items[0],
     			this.getResources().getDrawable(android.R.drawable.ic_menu_info_details));
     	 
     	 final ActionItem addAction1 = new ActionItem(1, items[1],
     			this.getResources().getDrawable(R.drawable.icon_view));

     	 final ActionItem addAction2 = new ActionItem(2, items[2],
     			this.getResources().getDrawable(R.drawable.icon_related));

     	 final ActionItem addAction3 = new ActionItem(3, items[3],
      			this.getResources().getDrawable(R.drawable.icon_share));
     	 
     	final ActionItem addAction4 = new ActionItem(4, items[4],
    			this.getResources().getDrawable(android.R.drawable.stat_sys_download));

         final QuickAction mQuickAction  = new QuickAction(this.getActivity());
         
         mQuickAction.addActionItem(addAction0);
         mQuickAction.addActionItem(addAction1);
         mQuickAction.addActionItem(addAction2);
         mQuickAction.addActionItem(addAction3);
         mQuickAction.addActionItem(addAction4);

         mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
             
        	 @Override
             public void onItemClick(QuickAction source, int pos, int actionId) {           	
                 @SuppressWarnings("unused")
				ActionItem actionItem = mQuickAction.getActionItem(pos);	                 
                 switch (pos) {              
                     case 0:
                     	sendTrackerEvent("click", "main_objects", "quick_click_item_information", 1);                     	
                     	
                     	// The title appears in orange bold italics, followed by the row's info
                     	// HTML. Html.fromHtml renders it, and LinkMovementMethod makes the Source
                     	// link tappable.
                     	String msg = "<font color='#FE9A2E'>" 
             	    			   	+ "<i>" + "<b>" + list_data_ressources_title.get(position) + "</b>" + "</i>" + "</font>" + "<br/>" + "<br/>"
                     	    	 	+ list_data_ressources_infos.get(position) + "<br/>";
                     	
                         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                         
                         TextView txtMsg = new TextView(getActivity());

                         txtMsg.setText(Html.fromHtml(msg));
                         txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                            
                         builder.setView(txtMsg);
                         
             	        builder.setPositiveButton(R.string.see, new DialogInterface.OnClickListener() {
             		           public void onClick(DialogInterface dialog, int item) {

                					// See fetches and opens the zoomed image; position_img already
                					// points at this row from the tap.
                					new dlImageTask().execute(new String[] {list_data_ressources_var.get(position)}); }});
                 	
             	        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
             		           public void onClick(DialogInterface dialog, int item) {
             		        	   dialog.cancel(); }});

                         final AlertDialog alert = builder.create();
                         alert.show();               	
                     	
                         break;
                     case 1: // OPEN ZOOM IMAGE

                         sendTrackerEvent("click", "main_objects", "quick_click_item_view", 1);       
                         
                         new dlImageTask().execute(new String[] {list_data_ressources_var.get(position)});

                         break;     
                         
                     case 2: // -- Related species
                     	sendTrackerEvent("click", "main_objects", "quick_click_item_related", 1);
                     	 
                    	// Related: finds the details fragment through the tag main_pager holds,
                    	// filters it to rows whose name_var equals this row's target_data, and
                    	// switches to tab index 1. Any exception, such as a null reference when
                    	// the fragment is missing, ends in an error toast.
                    	String TabOfFragmentDetails = ((main_pager) getActivity()).getTabFragmentDetails();
                    	
                    	main_details fragmentDetails = (main_details) getActivity().getSupportFragmentManager()
                    													   .findFragmentByTag(TabOfFragmentDetails);
                                	

			    		// Single quotes are doubled for the SQL literal, so a target a'b gives the
			    		// filter column_name_var='a''b'.
			    		String name_related = list_data_ressources_target.get(position);
			    		
			    		// quotes escaped for the SQL string literal
			    		String req_main = DBAdapter.column_name_var + "=" + "'" + String.valueOf(name_related).replace("'", "''") + "'";
			    		String data_main_var = name_related;
			    		try {
			    			fragmentDetails.loadData(req_main, data_main_var);

			    			main_pager.selectTabData(1,req_main,data_main_var); // select tab2, pass data field

				        	if(!sapiensPrefs.getBoolean("app_key_final", true))
				        		showAds(true); } // SET SHOW AD
				    		
				    		catch(Exception e) {
				    			printToast(getString(R.string.error)); }
			    		
                     	break;

                     case 3: // SHARE OBJ
                     	sendTrackerEvent("click", "main_objects", "quick_click_item_share", 1);
                     	launchShareObject(position, "");                   	
                     	
                     	break;    
                     case 4: // DL Thumbnail		
                     	sendTrackerEvent("click", "main_objects", "quick_click_item_download_thumbnail", 1);

                     	String nom = list_data_ressources_var.get(position);
                     	
                     	
                     	// Deleting the old file first makes getThumbnailCheckThreaded see it as
                     	// missing and queue a fresh download.
                     	File ftemp = new File(fdirLdpi, nom+".jpg");
                     	
                     	if(ftemp.exists())
                     		ftemp.delete();
                     	
                     	// The download runs in its own task, off the UI thread, and refreshes the
                     	// grid when the new file is there.
                     	getThumbnailCheckThreaded(nom);

                     	// Until the new file lands, the cell shows the loader's failure image; the
                     	// toast reports that the download was requested.
                     	imgAdapter.notifyDataSetChanged();
                     	Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                     	
                     	// Walks all rows again: existing thumbnails are left alone and missing
                     	// ones are fetched.
                     	new loadDataBgTask().execute(new String[] { "" });
                     	
                     	break;    

                     default:
                         break;
                   }	                   
               }
         });
         
         mQuickAction.show(v);
         mQuickAction.setAnimStyle(4);
   
		}
	
	
// ---------------------------------------------------------------------------------------------
//   GET IMAGE SAME NAME_VAR TAB-TAB2 ETC
// ---------------------------------------------------------------------------------------------
	
	public void loadData(String data_var) { // name_var

		// Looks up data_var among the loaded names and points position_img at the first match, so
		// launchZoomImage shows that row's title and info. If nothing matches, position_img stays
		// as it was; the mdpi download and the zoom start either way.
		int nb = list_data_ressources_var.size();
		
		for(int i=0; i<nb; i++) {
			if(data_var.equals(list_data_ressources_var.get(i))) {
				position_img = i;
				break;
			}}
		
		new dlImageTask().execute(new String[] { data_var });
	
	}
	
	
}
