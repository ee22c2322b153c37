/*
 * Shows one image file, chosen by name, in a zoomable WebView, and offers a menu to toggle
 * fullscreen, show the image's title and description, open the file in another app, or leave.
 * onCreate reads the "item", "name", "title" and "descr" extras into static fields and applies the
 * mainFullscreen preference. It then runs initLocale and initSDDir, which work out the folder
 * tree, honouring a custom root from preferences. Only then can it build a small HTML page whose
 * img tag names the file relative to the mdpi folder, since fdirMdpi is null until initSDDir sets
 * it. The menu handlers and the static InfoDialog read state that onCreate set, so onCreate must
 * run before any of them.
 */
package com.velvoria.sapiens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.List;

/**
 * Shows one image from the mdpi folder in a zoomable WebView. The menu offers the image info, a
 * fullscreen toggle, opening the file in another app, and going back. The fields below are static,
 * but for the views, so a second instance of this activity overwrites the values of the first.
 */
public class display_image extends SherlockFragmentActivity {

	/**
	 * Log tag used for the storage-folder and locale error messages below.
	 */
	private static final String TAG = "sapiens_display";
	private ImageView imageView;
	int height;
	int width;
	Matrix matrix;

	// Global Variables

    private static SharedPreferences sapiensPrefs;

	private static String InfoPasse;
	/**
	 * Static so the static nested InfoDialog can read them; they hold whatever the most recent
	 * onCreate stored.
	 */
	private static String imageTitle;
	private static String imageDescr;

    /**
     * Taken from the layout in onCreate; the long-click listener reaches it through this field.
     */
    private WebView webview;
    private static int pos;

    private static int displayWidth = 0;
    private static int displayHeight = 0;

    private static int goback_ok = 0;
    /**
     * File name from the "name" extra, relative to fdirMdpi; onCreate builds the page from it and
     * MENU_FOLDER builds the view intent from it.
     */
    private static String nomImg = "";

    private static Rect displayRect = null;
    private static Rect scrollRect = null;

    private static int scrollRectX = 0;
    private static int scrollRectY = 0;

    private static float scrollByX = 0;
    private static float scrollByY = 0;

    private static float startX = 0;
    private static float startY = 0;
    private static volatile int zoomOK = 1;
    private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

	// - Filesystem Vars ---------------------------------------------

    private static File SDCardRoot;

    /**
     * Filled by initSDDir; fdirSapiens may be replaced with a custom root by setDefaultPath, and
     * every folder below it is derived afterwards.
     */
    private static File fdirVelvoria;
    private static File fdirSapiens;
    private static File fdirHdpi;
    private static File fdirMdpi;
    private static File fdirLdpi;
    private static File fdirDB;
    private static File fDB;
	
	// - Locale Vars -------------------------------------------------

    private static boolean code_FR = true;

	// - Storage vars ------------------------------------------------

    private static boolean sdAvailable[] = {false, //mExternalStorageAvailable
            false, //mExternalStorageWriteable
    };

    /**
     * Set by checkSD from the external storage state; only the writeable flag decides whether
     * initSDDir creates folders.
     */
    private static boolean mExternalStorageAvailable = false;
    private static boolean mExternalStorageWriteable = false;

	// - Status Flags ------------------------------------------------

    private static ProgressDialog progressDialog;
	
	// - Strings Vars ------------------------------------------------

    private static List<String> tFileList;

	// - Constants ---------------------------------------------------
	
	// - Menu
	private static final int MENU_INFO = 1;
	/**
	 * onCreateOptionsMenu adds items under these ids, and onOptionsItemSelected switches on the
	 * same ids.
	 */
	private static final int MENU_AFFICHER_FULLSCREEN = 4;
	private static final int MENU_QUIT = 3;
	private static final int MENU_FOLDER = 5;
    private static final int MENU_COMMENT = 6;

	// - Urls
	private static final String urlStats = "http://stats.appdata.example";
	private static final String urlDbTot = "http://appdata.example/data/databases/sapiens";
	private static final String urlArchives = "http://appdata.example/data/archives";
	private static final String urlDb = "http://appdata.example/data/databases";
    private static final String urlLdpi = "http://appdata.example/data/ldpi";
    private static String urlMdpi = "http://appdata.example/data/mdpi";

	// - Column names

	private static String column_name_var = "name_var";
	/**
	 * initLocale assigns each of these column names again, with the same literals, on every
	 * onCreate.
	 */
	private static String column_title = "title";
	private static String column_species_var = "species_var";
	private static String column_species = "species";
	private static String column_subspecies_var = "subspecies_var";
	private static String column_subspecies = "subspecies";
	private static String column_common_name = "common_name";
    private static String column_temporal_range = "temporal_range";
    private static String column_date_start = "date_start";
    private static String column_date_end = "date_end";
    private static String column_date_about = "date_about";

    private static String column_sci_kingdom = "sci_kingdom";
    private static String column_sci_phylum = "sci_phylum";
    private static String column_sci_subphylum = "sci_subphylum";
    private static String column_sci_class = "sci_class";
    private static String column_sci_subclass = "sci_subclass";
    private static String column_sci_order = "sci_order";
    private static String column_sci_suborder = "sci_suborder";
    private static String column_sci_parvorder = "sci_parvorder";
    private static String column_sci_superfamily = "sci_superfamily";
    private static String column_sci_family = "sci_family";
    private static String column_sci_subfamily = "sci_subfamily";
    private static String column_sci_tribe = "sci_tribe";
    private static String column_sci_subtribe = "sci_subtribe";
    private static String column_sci_genus = "sci_genus";
    private static String column_sci_species = "sci_species";
    private static String column_sci_subspecies = "sci_subspecies";
    private static String column_sci_binomial_name = "sci_binomial_name";
    private static String column_sci_binomial_ref = "sci_binomial_ref";

	private static String column_location = "location";

	// - temporal ranges
	private static String column_discovery_info = "discovery_info";

	// - target data
	private static String column_basic_info = "basic_info";
	private static String column_information = "information";
	private static String column_sources = "sources";

	// - ressources_target_data
	private static String column_ressources_target_data = "target_data";
	private static String column_ressources_related_target_data = "related_target_data";


    private static String column_ressources_name_var = "name_var";
    private static String column_ressources_title = "title";
    private static String column_ressources_sci_ref = "sci_ref";
    private static String column_ressources_sci_age = "sci_age";
    private static String column_ressources_location = "location";
    private static String column_ressources_information = "information";
    private static String column_ressources_permission = "permission";
    private static String column_ressources_sources = "sources";


	// - Display names

	private static String name_column_name_var = "name_var";
	/**
	 * initLocale also reassigns these display names with the same literals, whatever the locale.
	 */
	private static String name_column_title = "Name";
	private static String name_column_species_var = "species_var";
	private static String name_column_species = "Species";
	private static String name_column_subspecies_var = "subspecies_var";
	private static String name_column_subspecies = "Subspecies";
	private static String name_column_common_name = "Nickname";
    private static String name_column_temporal_range = "Temporal range";
    private static String name_column_date_start = "Start (y)";
    private static String name_column_date_end = "End (y)";
    private static String name_column_date_about = "About (y)";

    private static String name_column_sci_kingdom = "Kingdom";
    private static String name_column_sci_phylum = "Phylum";
    private static String name_column_sci_subphylum = "Subphylum";
    private static String name_column_sci_class = "Class";
    private static String name_column_sci_subclass = "Subclass";
    private static String name_column_sci_order = "Order";
    private static String name_column_sci_suborder = "Suborder";
    private static String name_column_sci_parvorder = "Parvorder";
    private static String name_column_sci_superfamily = "Superfamily";
    private static String name_column_sci_family = "Family";
    private static String name_column_sci_subfamily = "Subfamily";
    private static String name_column_sci_tribe = "Tribe";
    private static String name_column_sci_subtribe = "Subtribe";
    private static String name_column_sci_genus = "Genus";
    private static String name_column_sci_species = "Species";
    private static String name_column_sci_subspecies = "Subspecies";
    private static String name_column_sci_binomial_name = "Sci. name";
    private static String name_column_sci_binomial_ref = "References";

	private static String name_column_location = "Location";

	// - temporal ranges

	private static String name_column_basic_info = "Measures";
	private static String name_column_discovery_info = "Discovery";
	private static String name_column_information = "Information";
	private static String name_column_sources = "Sources";

	//---------------------------------------------------------------------------------
	// Overriden Functions
	//---------------------------------------------------------------------------------

    public boolean onCreateOptionsMenu(Menu menu) {
		// All four items share group 0 and order 0; returning true lets the menu be shown.
		menu.add(0,MENU_INFO, 0, getString(R.string.informations)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0,MENU_AFFICHER_FULLSCREEN, 0, getString(R.string.fullscreen)).setIcon(android.R.drawable.ic_dialog_dialer);
        menu.add(0,MENU_FOLDER, 0, getString(R.string.open)).setIcon(R.drawable.icon_folder);
		menu.add(0,MENU_QUIT, 0, getString(R.string.back)).setIcon(android.R.drawable.ic_menu_revert);
		return true;
	}

    /**
     * status stays false for an id not matched below, so the framework goes on with its normal
     * handling of that item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
		switch (item.getItemId()) {
			case MENU_AFFICHER_FULLSCREEN:
				status = true;
				boolean main_fullscreen = sapiensPrefs.getBoolean("mainFullscreen", false);
				// When fullscreenDisplayOk was never stored, it defaults to mainFullscreen, so the
				// first toggle starts from the state onCreate applied. Example: mainFullscreen
				// true and nothing stored gives fullscreenOk true, so the first press stores false
				// and leaves fullscreen.
				boolean fullscreenOk = sapiensPrefs.getBoolean("fullscreenDisplayOk", main_fullscreen);

				SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
				// The stored flag is inverted, and the window flags below follow the stored value.
				// Example: with mainFullscreen false and no stored flag, the first press stores
				// true and applies fullscreen; the second press stores false and applies
				// non-fullscreen.
				prefsEditor.putBoolean("fullscreenDisplayOk", !fullscreenOk);
				// commit writes synchronously, so the new flag is on disk before the window
				// changes below.
				prefsEditor.commit();
				
				if (fullscreenOk == false)
                {
					// Each branch adds one flag of the pair and clears the other, so only one of
					// the two is ever set by this code.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
				else {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				
				break;

			case MENU_QUIT:
				status = true;
				// finish closes this activity and returns to the one below it on the back stack.
				finish();
				break;
			case MENU_INFO:
				status = true;
				// Id 1 is the only case InfoDialog builds a dialog for.
				showDialogCustom(1);
				break;
            case MENU_FOLDER:
                status = true;

                // Same file the page shows, but with no main_bg fallback here; the intent carries
                // this path whether the file exists or not.
                File f = new File(fdirMdpi, "/" + nomImg);

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(f), "image/*");
                startActivity(intent);

                break;
        }

		return status;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hide the title bar
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);

		// Getting back values from others activities
		Bundle objetbunble  = this.getIntent().getExtras();
		// The starting intent must carry extras, or getExtras returns null; a key that is absent
		// yields null for its field.
		InfoPasse= objetbunble.getString("item");
		nomImg =  objetbunble.getString("name");
		imageTitle = objetbunble.getString("title");
		imageDescr = objetbunble.getString("descr");
		
		// Preferences
	    sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	    // Only the startup state comes from mainFullscreen; the menu toggle keeps its own key,
	    // fullscreenDisplayOk.
	    boolean setFullscreen = sapiensPrefs.getBoolean("mainFullscreen",false);

		if (setFullscreen == true)
        {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		// The no-title feature and window flags above must be set before the content view, because
		// window features cannot be requested once content is set.
		setContentView(R.layout.layout_display_image);

        webview = (WebView) findViewById(R.id.webView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Screen size in pixels of the default display, stored in static fields.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

	    // Locale & File System init
	    initLocale(this);
	    // Must run before the page is built below, since fdirMdpi is only assigned inside
	    // initSDDir.
	    initSDDir();

        // The progress callback is empty, so loading progress is not shown.
        webview.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        WebSettings webSettings = webview.getSettings();

        // Zoom is enabled with the built-in controls, and the wide viewport together with FAR
        // density lets a large image start zoomed out.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setLightTouchEnabled(true);
        webSettings.setUseWideViewPort(true);

        // The initial scale of 100 starts the page at 100 percent.
        webview.setInitialScale(100);
        webview.setDrawingCacheEnabled(true);
        webview.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);

        String nom = "";
        String temp = "";

        // nomImg must not be null here; File with a null child name throws NullPointerException.
        File f = new File(fdirMdpi + "/", nomImg);
        nom = nomImg;

        // Fall back to the default background when the image is missing
        if(!f.exists())
            nom = "main_bg";

        String data = "<html><center><img src=\"" + nom + "\"></html>";
        temp = "file://" + fdirMdpi.toString();
        // replace removes every "mnt/" in the string, not only the leading one.
        temp = temp.replace("mnt/", "");

        // The trailing slash makes the base a folder; without it, "a.jpg" would resolve next to
        // mdpi, in sapiens, rather than inside it.
        webview.loadDataWithBaseURL(temp+"/", data, "text/html", "utf-8", "");
        // A transparent background lets the layout behind the WebView show around the image.
        webview.setBackgroundColor(Color.TRANSPARENT);

        // Built here, before any touch can arrive; onTouchEvent passes each activity-level touch
        // to this detector.
        mGestureDetector = new GestureDetector(this, new LearnGestureListener());

        webview.setOnLongClickListener(new WebView.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Each long click zooms in one step; returning true consumes the event, so no
                // further long-click handling runs.
                webview.zoomIn();
                return true;
            }
        });
	}

    private GestureDetector mGestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns the detector's verdict, so a touch the listener does not claim counts as
        // unhandled.
        return mGestureDetector.onTouchEvent(event);
    }


    /**
     * Single taps and show-press are only logged, with single taps reported as handled; a long
     * press that reaches the activity closes it.
     */
    class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            Log.d("onSingleTapUp", ev.toString());
            return true;
        }

        @Override
        public void onShowPress(MotionEvent ev) {
            Log.d("onShowPress",ev.toString());
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            Log.d("onLongPress", ev.toString());
            finish();
        }

    }

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
        super.onDestroy();
    }

	@Override
	public void onPause()
	{
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	//---------------------------------------------------------------------------------
	// Functions
	//---------------------------------------------------------------------------------

	private void showDialogCustom(final int id)
	{
		// Each call adds a new dialog fragment under the tag "Sapiens", carrying the id in its
		// arguments.
		Bundle args = new Bundle();
		args.putInt("id", id);
		DialogFragment info = new InfoDialog();
		info.setArguments(args);
		info.show(getSupportFragmentManager(), "Sapiens");
	}

	// Named, static and with an empty constructor, so that the fragment manager can make it again
	// when the activity is recreated, rotated for one; the id comes back from its arguments.
	public static class InfoDialog extends DialogFragment
	{
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {

				// The arguments must hold "id"; showDialogCustom always puts it there before show.
				final int id = getArguments().getInt("id");
				final Context ctx = getActivity();
				AlertDialog dialog = null;

				switch(id)
				{
					case 1:
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						// The title is wrapped in a coloured font tag and followed by two line
						// breaks; descr is parsed as HTML too, so markup in it is rendered. A null
						// title or descr appears as the text "null" through string concatenation.
						builder.setMessage(Html.fromHtml("<font color='#FE9A2E'>" + imageTitle + "</font><br/><br/>" + imageDescr));
						dialog = builder.create();
						break;
					}

					default:
					{
						break;
					}
				}

				// For any id other than 1 this returns null.
				return dialog;
			}
	}

	//---------------------------------------------------------------------------------

	private boolean[] checkSD()
	{
		// Maps the storage state onto two flags. Example: MEDIA_MOUNTED_READ_ONLY gives available
		// true and writeable false. The array returned is the shared static one, so every caller
		// sees the values from the latest call.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

        sdAvailable[0] = mExternalStorageAvailable;
        sdAvailable[1] = mExternalStorageWriteable;

		return sdAvailable;
	}

	//---------------------------------------------------------------------------------

	private boolean initSDDir()
	{
		// Becomes true only when storage is writeable and folder creation throws nothing.
		boolean housekeeping = false;
		checkSD();
		
		// create SDcard directory
		SDCardRoot = Environment.getExternalStorageDirectory();

        fdirVelvoria = new File(SDCardRoot,"/velvoria");
        fdirSapiens = new File(fdirVelvoria,"/sapiens");

		// Must come after the default fdirSapiens and before the subfolders, so they hang off a
		// custom root when one is set. Example: customPath "/sdcard/pics" makes fdirMdpi
		// "/sdcard/pics/mdpi".
		setDefaultPath("");

        fdirHdpi = new File(fdirSapiens,"/hdpi");
        fdirMdpi = new File(fdirSapiens,"/mdpi");
        fdirLdpi = new File(fdirSapiens,"/ldpi");
        fdirDB = new File(fdirSapiens,"/databases");
        fDB = new File(fdirDB,"/sapiens");

		try
		{
			// On read-only or missing storage the File paths are still computed, but no folder is
			// created.
			if(mExternalStorageWriteable == true )
	        {
	            if(!fdirVelvoria.exists())
	                fdirVelvoria.mkdirs();

	            if (!fdirSapiens.exists())
	            	fdirSapiens.mkdirs();

	            if (!fdirHdpi.exists())
	            	fdirHdpi.mkdirs();

                if (!fdirMdpi.exists())
                	fdirMdpi.mkdirs();
                
                if (!fdirLdpi.exists())
                	fdirLdpi.mkdirs();

                if (!fdirDB.exists())
                	fdirDB.mkdirs();
                                
	            housekeeping = true;
	        }
		}
		catch(Exception e)
		{
			// An exception here is logged only; housekeeping stays false and the paths set above
			// remain.
			Log.i(TAG, "########## error in creating storage dir");
		}

		return housekeeping;
	}
	
    //---------------------------------------------------------------------------------

    private void setDefaultPath(String myPath)
    {
        // Fetched again here, because setDefaultPath reads preferences itself rather than relying
        // on onCreate.
        sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean customPathEnabled = sapiensPrefs.getBoolean("customPathEnabled", false);

        // An empty argument means read the stored custom path. A non-empty one only stores the
        // path and enables it, without changing fdirSapiens during this call.
        if(myPath.equals("") == true)
        {
            if(customPathEnabled == true)
            {
                String customPath = sapiensPrefs.getString("customPath", "");

                // An enabled custom path left empty keeps the default velvoria/sapiens folder.
                if(customPath.equals("") == false)
                    fdirSapiens = new File(customPath);
            }
        }
        else
        {
            SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
            prefsEditor.putString("customPath", myPath);
            prefsEditor.putBoolean("customPathEnabled", true);
            prefsEditor.commit();
        }

        return;
    }

	//---------------------------------------------------------------------------------

    private boolean initLocale(Context ctx)
    {
        // code_FR is only ever set to false here, never back to true, and is static, so once
        // cleared it stays false for the process.
        try
        {
	    	// Get the Locale
	        if(!ctx.getResources().getConfiguration().locale.getLanguage().equals("fr"))
	        	code_FR = false;
	
	        // Get the Preference
	        sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        String changeLang = sapiensPrefs.getString("language", "");

        }
        catch(Exception e)
        {
            // A failure is logged and the column mapping below still runs.
            Log.i(TAG, "language error:" + e.toString());
        }

        // Mapping Columns

        column_name_var = "name_var";
        // These assignments run on every call, whatever the locale or code_FR, and repeat the
        // declared values.
        column_title = "title";
         column_species_var = "species_var";
        column_species = "species";
        column_subspecies_var = "subspecies_var";
         column_subspecies = "subspecies";
         column_common_name = "common_name";
        column_temporal_range = "temporal_range";
         column_date_start = "date_start";
         column_date_end = "date_end";
         column_date_about = "date_about";

        column_sci_kingdom = "sci_kingdom";
        column_sci_phylum = "sci_phylum";
         column_sci_subphylum = "sci_subphylum";
         column_sci_class = "sci_class";
         column_sci_subclass = "sci_subclass";
         column_sci_order = "sci_order";
         column_sci_suborder = "sci_suborder";
         column_sci_parvorder = "sci_parvorder";
         column_sci_superfamily = "sci_superfamily";
         column_sci_family = "sci_family";
         column_sci_subfamily = "sci_subfamily";
        column_sci_tribe = "sci_tribe";
        column_sci_subtribe = "sci_subtribe";
         column_sci_genus = "sci_genus";
        column_sci_species = "sci_species";
         column_sci_subspecies = "sci_subspecies";
         column_sci_binomial_name = "sci_binomial_name";
         column_sci_binomial_ref = "sci_binomial_ref";

        column_location = "location";

        // - temporal ranges

         column_discovery_info = "discovery_info";

        // - target data

        column_basic_info = "basic_info";
        column_information = "information";
        column_sources = "sources";

        // - ressources_target_data
         column_ressources_target_data = "target_data";
         column_ressources_related_target_data = "related_target_data";


         column_ressources_name_var = "name_var";
         column_ressources_title = "title";
         column_ressources_sci_ref = "sci_ref";
         column_ressources_sci_age = "sci_age";
         column_ressources_location = "location";
         column_ressources_information = "information";
         column_ressources_permission = "permission";
         column_ressources_sources = "sources";

         // Display names are likewise reset to their English literals on every call.
         name_column_name_var = "name_var";
         name_column_title = "Name";
         name_column_species_var = "species_var";
         name_column_species = "Species";
        name_column_subspecies_var = "subspecies_var";
        name_column_subspecies = "Subspecies";
         name_column_common_name = "Nickname";
        name_column_temporal_range = "Temporal range";
         name_column_date_start = "Start (y)";
         name_column_date_end = "End (y)";
         name_column_date_about = "About (y)";

        name_column_sci_kingdom = "Kingdom";
         name_column_sci_phylum = "Phylum";
         name_column_sci_subphylum = "Subphylum";
         name_column_sci_class = "Class";
         name_column_sci_subclass = "Subclass";
         name_column_sci_order = "Order";
         name_column_sci_suborder = "Suborder";
         name_column_sci_parvorder = "Parvorder";
         name_column_sci_superfamily = "Superfamily";
         name_column_sci_family = "Family";
         name_column_sci_subfamily = "Subfamily";
         name_column_sci_tribe = "Tribe";
         name_column_sci_subtribe = "Subtribe";
         name_column_sci_genus = "Genus";
         name_column_sci_species = "Species";
         name_column_sci_subspecies = "Subspecies";
        name_column_sci_binomial_name = "Sci. name";
        name_column_sci_binomial_ref = "References";


         name_column_location = "Location";


         name_column_basic_info = "Measures";
         name_column_discovery_info = "Discovery";
         name_column_information = "Information";
         name_column_sources = "Sources";

        // Returns true whether or not the try block threw.
        return true;
    }
}
