/*
 * Shows a searchable list of species records read from a local SQLite database and lets the user
 * narrow it by free text, by a date range on a seek bar and by a set of geological eras.
 * launchSearch turns the current text, date fields and saved era filter into an SQL WHERE fragment
 * and hands it to dlLoadDataTask. That task fills temporary arrays off the UI thread and, only
 * when rows were found, swaps them into the live arrays that dataListAdapter reads. Row thumbnails
 * are JPEG files kept in a directory on external storage; they are shown through the image loader
 * and fetched over HTTP by background tasks when missing. A tap stores the chosen record in
 * preferences and passes it to the details fragment. Most state sits in static fields, and
 * onCreateView must run before onStart, because it opens the database and builds the seek bar that
 * onStart wires up.
 */
package com.velvoria.sapiens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * A retained fragment whose widgets, database handle, result arrays and directories are static
 * fields, so they are shared by every instance and outlive a single fragment; onCreateView
 * reassigns the widget fields each time a view is built.
 */
public class main_overview extends Fragment {
  private static final String TAG = "sapiens_main";
  private static final int CODE_PREFS = 0;
  private static final int CODE_DISPLAY_DETAILS = 1;
  static final int DIALOG_ABOUT_ID = 0;
  static final int DIALOG_HELP_ID = 1;
  private static final int MENU_SETTINGS = Menu.FIRST;
  private static final int MENU_ABOUT = Menu.FIRST + 1;
  private static final int MENU_QUIT = Menu.FIRST + 2;
  private static final String app_version = "app_version_2";
  private static ImageButton btnSubmitSearch;
  private static EditText editTextDataSearch;
  private static EditText textDateEnd;
  private static EditText textDateStart;
  private static SharedPreferences sapiensPrefs;
  private static final String urlDb = "http://data.vendor.example/data/databases";
  private static final String urlArchives = "http://data.vendor.example/data/archives";
  private static final String urlDbTot = "http://data.vendor.example/data/databases/sapiens";
  private static final String urlLdpi = "http://data.vendor.example/data/ldpi";
  private static final String urlStats = "http://stats.vendor.example";
  /**
   * Margin in years added on both sides of the typed date range before it becomes SQL bounds; with
   * fields 5000 and 20000 the query uses 4000 and 21000. The long-press "same temporal range"
   * action widens a record's own dates by the same amount.
   */
  private static final int offset = 1000;

  // ad
  private static boolean ad_displayed = false;
  // db
  private static DBAdapter db = null;
  // async
  private static int TASKS_NUMBER = 0;
  /**
   * Ceiling compared with TASKS_NUMBER: loadDataBgTask starts background downloads only while the
   * count is at or below it, and dlThumbTask holds off its download while the count is above it.
   */
  private static int MAX_TASKS_NUMBER = 10;
  // sci data
  private static String[] list_data_var_temp = null;
  /**
   * Working copies, one slot per cursor row, that dlLoadDataTask fills on its worker thread
   * together with list_data_var_temp; index i in each array describes the same record.
   */
  private static String[] list_data_img_var_temp = null;
  private static String[] list_data_infos_temp = null;
  private static String[] list_data_global_temp = null;
  private static String[] list_data_date_start_temp = null;
  private static String[] list_data_date_end_temp = null;
  // sci data
  private static String[] list_data_var = null;
  /**
   * Live copies that the adapter reads, replaced together with list_data_var only when a query
   * returns at least one row, so an empty or failed search leaves the previous list on screen;
   * list_data_var's length sets the row count.
   */
  private static String[] list_data_img_var = null;
  private static String[] list_data_infos = null;
  private static String[] list_data_global = null;
  private static String[] list_data_date_start = null;
  private static String[] list_data_date_end = null;
  /**
   * WHERE fragments built by launchSearch; patternSearch, with the era filter appended, is the one
   * actually executed.
   */
  private static String patternInstantSearch = "";
  private static String patternSearch = "";
  /**
   * Position of the row most recently bound or clicked; a click also saves it in preferences under
   * "data_position".
   */
  private static int position_img = -1;
  // sd
  private static boolean[] sdAvailable = {false, false};
  private static boolean mExternalStorageAvailable = false;
  private static boolean mExternalStorageWriteable = false;
  /**
   * Checked state of the era dialog, index-aligned with the era keys in the options click handler;
   * it is rebuilt each time the dialog opens.
   */
  private static boolean[] list_data_dialog_bool = null;
  // colonne var
  private static String column_name_var = "name_var";
  private static String column_title = "title";
  private static String column_species_var = "species_var";
  private static String column_species = "species";
  private static String column_subspecies_var = "subspecies_var";
  private static String column_subspecies = "subspecies";
  private static String column_common_name = "common_name";
  private static String column_temporal_range = "temporal_range";
  private static String column_temporal_range_var = "temporal_range_var";
  private static String column_date_start = "date_start";
  private static String column_date_end = "date_end";
  private static String column_date_about = "date_about";
  // colonne var scientifique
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
  // colonne information
  private static String column_location = "location";
  private static String column_basic_info = "basic_info";
  private static String column_discovery_info = "discovery_info";
  private static String column_information = "information";
  private static String column_sources = "sources";
  // colonne ressources
  private static String column_ressources_target_data = "target_data";
  private static String column_ressources_related_target_data = "related_target_data";
  private static String column_ressources_name_var = "name_var";
  private static String column_ressources_title = "title";
  private static String column_ressources_sci_ref = "sci_ref";
  private static String column_ressources_sci_age = "sci_age";
  private static String column_ressources_sci_age_var = "sci_age_var";
  private static String column_ressources_sci_age_start = "sci_age_start";
  private static String column_ressources_sci_age_end = "sci_age_end";
  private static String column_ressources_location = "location";
  private static String column_ressources_information = "information";
  private static String column_ressources_permission = "permission";
  private static String column_ressources_sources = "sources";
  // variables
  private static String name_column_name_var = "name_var";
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
  // variables scientifique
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
  // variables information
  private static String name_column_location = "Location";
  private static String name_column_basic_info = "Measures";
  private static String name_column_discovery_info = "Discovery";
  private static String name_column_information = "Information";
  private static String name_column_sources = "Sources";
  // widgets
  private static ImageButton btnDelete;
  private static ImageButton btnOptions;
  private static TextView textNbRes;
  private static ListView listViewData;
  private static View layoutNews;
  private static View layoutInstantSearch;
  private static dataListAdapter myDataListAdapter;
  private static ProgressBar progressBarData;
  private static RelativeLayout relativeLayoutHandle;
  private static RelativeLayout layout;
  private static RangeSeekBar<Integer> seekBar;

  // inittilisation
  private static BitmapFactory.Options opts;
  private ImageLoader mImageLoader;
  /**
   * Display settings for list rows: a loading stub while decoding, a refresh icon for an empty URI
   * and an unavailable icon when the file is missing or unreadable, cached in memory and on disc.
   */
  private static DisplayImageOptions uil_options;

  /**
   * Thumbnail and database directory tree set up by initSDDir: velvoria/sapiens under external
   * storage, or a custom path from preferences, with hdpi, mdpi, ldpi and databases inside; list
   * thumbnails are fdirLdpi/<name_var>.jpg.
   */
  private static File SDCardRoot;
  private static File fdirVelvoria;
  private static File fdirSapiens;
  private static File fdirHdpi;
  private static File fdirMdpi;
  private static File fdirLdpi;
  private static File fdirDB;
  private static File fDB;

  private static String urlMdpi = "http://data.vendor.example/data/mdpi";

  /**
   * Starts true and is set false by initLocale when the device language is not French.
   */
  private static boolean code_FR = true;
  private View view;
  private Tracker tracker = null;
  /**
   * Held in a field because SharedPreferences keeps its change listeners only through weak
   * references, so an anonymous listener with no other reference could be collected.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener statsListener;
  /**
   * OR-joined SQL condition on the temporal range column for the eras ticked in the options
   * dialog; it is saved under "req_filter" and reloaded from there by updateSeekBar, and an empty
   * string means no era restriction.
   */
  private String req_filter = "";

  private AdView adView = null;
  /**
   * Enables, shows and loads the banner and sets ad_displayed, then schedules hiding it after
   * 7,200,000 ms, which is two hours; while ad_displayed is true showAds does not post this
   * runnable again.
   */
  private final Runnable runnableAdLayout = new Runnable() {
    public void run() {
      adView.setEnabled(true);
      adView.setVisibility(View.VISIBLE);
      adView.loadAd(new AdRequest.Builder().build());
      ad_displayed = true;
      // hide the ad again after a delay
      adView.postDelayed(new Runnable() {
        public void run() {
          adView.setEnabled(false);
          adView.setVisibility(View.GONE);
          ad_displayed = false;
        }
      }, 7200000);
    }
  };

  public main_overview() {

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }


  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this fragment object across configuration changes, so instance fields such as
    // req_filter and tracker survive a rotation; the views are still rebuilt in onCreateView.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The layout must be inflated first; every widget lookup below searches this view.
    view = inflater.inflate(R.layout.main_overview, container, false);

    setHasOptionsMenu(true);

    final Context ctx = view.getContext();
    final String myTag = this.getTag();
    // setting in main_pager which one is this fragment
    ((main_pager) getActivity()).setTabFragmentOverview(myTag);

    // widgets
    listViewData = (ListView) view.findViewById(R.id.lvInstantSearchListe);
    editTextDataSearch = (EditText) view.findViewById(R.id.instantSearch);
    textDateEnd = (EditText) view.findViewById(R.id.textDateEnd);
    textDateStart = (EditText) view.findViewById(R.id.textDateStart);
    textNbRes = (TextView) view.findViewById(R.id.textNbRes);
    btnSubmitSearch = (ImageButton) view.findViewById(R.id.btnSubmitSearch);
    btnDelete = (ImageButton) view.findViewById(R.id.btnDelete);
    btnOptions = (ImageButton) view.findViewById(R.id.btnOptions);
    relativeLayoutHandle = (RelativeLayout) view
        .findViewById(R.id.relativeLayoutHandle);

    // app_key_final defaults to true, so ads are shown only when the preference has been
    // explicitly stored as false.
    sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean app_mode_final = sapiensPrefs.getBoolean("app_key_final", true);
    // ads
    if (!app_mode_final) {
      adView = (AdView) view.findViewById(R.id.adView);
      this.showAds(true);
    }

    // initialisation layout time
    layout = (RelativeLayout) view.findViewById(R.id.relativeLayoutRange);
    listViewData.setItemsCanFocus(true);
    final TextView txtFooter = new TextView(ctx);
    listViewData.addFooterView(txtFooter); // permet de garder une marge en bas
    // qd pas d'ecran supplementaire
    listViewData.addFooterView(new TextView(ctx));
    // Reuses the shared DBAdapter when one exists and only reopens it if it was closed, for
    // example by onPause or onStop.
    try{
      if (db == null) {
        db = new DBAdapter(getActivity());
        db.open();
      } else if (db.isOpen() == false) {
        db.open();
      }
    } catch (Exception e){
      Log.i(TAG, "####unable to load database 8790");
      // force_restart works as a one-shot flag here: the first failure launches the splash screen
      // and stores 1, so later failures only finish this activity instead of launching the splash
      // again.
      int fc = this.sapiensPrefs.getInt("force_restart", 0);
      if(fc == 0){
        // restart splash
        final Intent defineIntent = new Intent(getActivity(), splash.class);
        startActivity(defineIntent);
        SharedPreferences.Editor prefsEditor = this.sapiensPrefs.edit();
        prefsEditor.putInt("force_restart", 1);
        prefsEditor.commit();
      }
      getActivity().finish();
      // nothing below can work without the database; the next start opens it again
      db = null;
      return view;
    }

    // check db existing, creating if not
    checkDB();
    // update seekbar times
    this.updateSeekBar();

    this.initImageLoader(getActivity().getApplicationContext());


    // initialisation des donnees
    this.initData(req_filter);
    return view;
  }

  /**
   * Configures the shared image loader: five worker threads, LIFO ordering so the most recently
   * requested images (the rows just scrolled into view) load first, a 2 MB LRU memory cache with
   * one size per image, and disc-cache file names made from MD5 hashes of the URI.
   * IN_SAMPLE_POWER_OF_2 downsamples by powers of two toward the view size.
   */
  public void initImageLoader(Context context) {
    uil_options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.icon_loading)
        .showImageForEmptyUri(R.drawable.icon_refresh)
        .showImageOnFail(R.drawable.icon_unavailable).cacheInMemory(true)
        .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
        context)
        .threadPoolSize(5).threadPriority(3)
        .denyCacheImageMultipleSizesInMemory()
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
        .memoryCacheSize(2 * 1024 * 1024).build();
    mImageLoader = ImageLoader.getInstance();
    mImageLoader.init(config);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    // closing for the splash restart: onCreateView did not set up the search panel
    if (getActivity().isFinishing()) {
      return;
    }

    // sendStats defaults to true; when it is off, tracker stays null and sendTrackerEvent sends
    // nothing.
    boolean send_stats = sapiensPrefs.getBoolean("sendStats", true);
    // stats ******
    if (send_stats) {
      EasyTracker.getInstance(getActivity()).activityStart(getActivity());
      tracker = EasyTracker.getInstance(getActivity());
    } else {
      tracker = null;
    }
    // kept in a field: the preferences hold their listeners only weakly
    sapiensPrefs
        .registerOnSharedPreferenceChangeListener(statsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
          final String TRACKING_PREF_KEY_SEND_STATS = "sendStats";

          @Override
          public void onSharedPreferenceChanged(
              SharedPreferences sharedPreferences, String key) {
            // Reacts only to the statistics switch: the global opt-out flag follows the new value,
            // and switching it on restarts activity tracking and sets tracker again. Errors, such
            // as the fragment having lost its activity, are logged and ignored.
            if (key.equals(TRACKING_PREF_KEY_SEND_STATS)) {
              try {
                boolean val = sharedPreferences.getBoolean(
                    TRACKING_PREF_KEY_SEND_STATS, true);
                GoogleAnalytics.getInstance(
                    getActivity().getApplicationContext()).setAppOptOut(
                    !val);
                if(val){
                  EasyTracker.getInstance(
                      getActivity().getApplicationContext())
                      .activityStart(getActivity());
                  tracker = EasyTracker
                      .getInstance(getActivity()
                          .getApplicationContext());
                }
              } catch (Exception e) {
                Log.i(TAG, "#### error preferences 862165");
              }
            }
          }
        });

    // seekbar ******
    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
      @Override
      public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
          Integer minValue, Integer maxValue) {
        textDateStart.setVisibility(View.VISIBLE);
        textDateEnd.setVisibility(View.VISIBLE);
        textDateStart.setText(String.valueOf(minValue));
        textDateEnd.setText(String.valueOf(maxValue));
      }
    });
    // handler end date
    textDateEnd.addTextChangedListener(new TextWatcher() {
      // Moves the bar's thumbs when both fields hold integers and start is below end; an empty
      // field, a non-number or start at or above end leaves the bar unchanged and only logs.
      public void afterTextChanged(Editable s) {
        String requete = s.toString();
        String req_start = textDateStart.getText() + "";
        int t_end;
        int t_start;
        try {
          t_end = Integer.parseInt(requete);
          t_start = Integer.parseInt(req_start);
          if (t_start < t_end) {
            // set as start
            int minValue = t_start;
            int maxValue = t_end;
            seekBar.setSelectedMaxValue(maxValue);
            seekBar.setSelectedMinValue(minValue);
          }
        } catch (Exception e) {
          Log.i(TAG, "##### error parse integer 768");
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }
    });
    // handler start date
    textDateStart.addTextChangedListener(new TextWatcher() {
      // Same rule as the end-date watcher, triggered from the start field: the bar follows only
      // when both values parse and start is below end.
      public void afterTextChanged(Editable s) {
        String requete = s.toString();
        String req_end = textDateEnd.getText() + "";
        int t_end;
        int t_start;
        try {
          t_start = Integer.parseInt(requete);
          t_end = Integer.parseInt(req_end);
          if (t_start < t_end) {
            int minValue = t_start;
            int maxValue = t_end;
            seekBar.setSelectedMaxValue(maxValue);
            seekBar.setSelectedMinValue(minValue);
          }
        } catch (Exception e) {
          Log.i(TAG, "##### error parse integer 7689");
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }
    });

    editTextDataSearch.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }
    });
    editTextDataSearch.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of Enter starts a search, so one press runs it once; returning
        // true consumes that event, and every other key is left to the normal text handling.
        boolean launchOk = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          launchSearch();
          // Perform action on key press
          launchOk = true;
        }
        return launchOk;
      }
    });

    btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // A long press on the clear button hides the search panel instead of clearing it.
        relativeLayoutHandle.setVisibility(View.GONE);
        return true;
      }
    });

    btnOptions.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // stats
        sendTrackerEvent("click", "main_overview", "btn_options_search",
            1);

        // Era keys matched with LIKE against the temporal range column, index-aligned with the
        // labels shown in the dialog below.
        final String[] list_data_var_dialog = {"pleistocene",
            "pleistocene_late", "pleistocene_middle", "pleistocene_early",
            "pliocene", "miocene", "miocene_late", "cretaceous",
            "cretaceous_late", "cretaceous_early", "jurassic_late"};
        final String[] list_data_str_dialog = {
            "Pleistocene (11K-2.6Ma)", "Pleistocene - late (11-126k)",
            "Pleistocene - middle (700K-1.8Ma)",
            "Pleistocene - early (1.8-2.6Ma)", "Pliocene (2.6-5.3Ma)",
            "Miocene (5.3-23Ma)", "Miocene - late (5.3-11.6Ma)",
            "Cretaceous (66-145Ma)", "Cretaceous - late (66-100Ma)",
            "Cretaceous - early (100-145Ma)",
            "Jurassic - late (145-163Ma)"};

        int nb_time = list_data_var_dialog.length;
        int[] geo_time_start = new int[nb_time];
        int[] geo_time_end = new int[nb_time];

        geo_time_start[0] = 0;
        geo_time_end[0] = 11700;

        geo_time_start[0] = 11700;
        geo_time_end[0] = 2588000;

        geo_time_start[0] = 11700;
        geo_time_end[0] = 2588000;

        int nbD = list_data_var_dialog.length;

        // Every era starts ticked; when a saved list exists, an era is ticked only if its key
        // followed by "#" occurs in it, so "pliocene#miocene#" ticks exactly pliocene and miocene,
        // and "miocene#" does not match "miocene_late#".
        main_overview.list_data_dialog_bool = new boolean[nbD];
        Arrays.fill(list_data_dialog_bool, true);
        // get current filter
        String tmp = sapiensPrefs.getString("list_checked", "");
        if (!tmp.equals("")) {
          int nbC = list_data_dialog_bool.length;
          for (int i = 0; i < nbC; i++) {
            if (tmp.contains(list_data_var_dialog[i] + "#")) {
              list_data_dialog_bool[i] = true;
            } else {
              list_data_dialog_bool[i] = false;
            }
          }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
            getActivity())
            .setMultiChoiceItems(list_data_str_dialog,
                list_data_dialog_bool,
                new DialogInterface.OnMultiChoiceClickListener() {
                  public void onClick(DialogInterface dialog,
                      int whichButton, boolean isChecked) {
                    // The same array was handed to the dialog as its initial state, so it always
                    // reflects what is on screen when the positive button is pressed.
                    list_data_dialog_bool[whichButton] = isChecked;
                  }
                })
            .setPositiveButton(R.string.filter,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                      int whichButton) {
                    // filtering.
                    req_filter = "";
                    int nb = list_data_dialog_bool.length;
                    int touch = 0;
                    for (int i = 0; i < nb; i++) {
                      if (list_data_dialog_bool[i]) {
                        if (touch == 0) {
                          req_filter = "(" + DBAdapter.column_temporal_range_var
                              + " LIKE '%" + list_data_var_dialog[i]
                                  + "%')";
                          touch = 1;
                        } else {
                          req_filter += " OR ("
                              + DBAdapter.column_temporal_range_var
                              + " LIKE '%" + list_data_var_dialog[i]
                                  + "%')";
                        }
                      }
                    }

                    // Saves the ticked keys in the "key#" form read back when the dialog opens,
                    // and the filter itself; updateSeekBar then recomputes the date span of the
                    // filtered rows before launchSearch uses the date fields.
                    String tmp = "";
                    int nbtmp = main_overview.list_data_dialog_bool.length;
                    for (int i = 0; i < nbtmp; i++) {
                      if (main_overview.list_data_dialog_bool[i]) {
                        tmp += list_data_var_dialog[i] + "#";
                      }
                    }
                    SharedPreferences.Editor prefsEditor = main_overview.sapiensPrefs
                        .edit();
                    prefsEditor.putString("list_checked", tmp);
                    prefsEditor.putString("req_filter", req_filter);
                    prefsEditor.commit();
                    updateSeekBar();
                    launchSearch();
                  }
                })
            .setNegativeButton(R.string.back,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                      int whichButton) {
                    dialog.cancel();
                  }
                });

        builder.create().show();

      }
    });

    btnSubmitSearch.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // stats
        sendTrackerEvent("click", "main_overview", "btn_submit_search",
            1);
        // Runs the same search as pressing Enter in the text field, after logging the click.
        launchSearch();
      }
    });

    btnDelete.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Clearing the text makes launchSearch take the date-only branch; updateSeekBar replaces
        // the bar and resets both date fields to the full span of rows matching the era filter.
        editTextDataSearch.setText("");
        seekBar.setSelectedMaxValue(0);
        updateSeekBar();
        launchSearch();
      }
    });

  }

  @Override
  public void onResume() {
    super.onResume();
    // Reopens the database closed by onPause or onStop; any failure here, including a null db, is
    // logged and the fragment carries on.
    try {
      if (db.isOpen() == false) {
        db.open();
      }
      boolean app_mode_final = sapiensPrefs.getBoolean("app_key_final", true);
      // ads
      if (!app_mode_final) {
        if (adView != null) {
          adView.resume();
        }
      }
    } catch (Exception e) {
      Log.i(TAG, "db problem....");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The ad view is only looked up when ads are enabled, so it is destroyed only in that mode and
    // when it exists.
    boolean app_mode_final = sapiensPrefs.getBoolean("app_key_final", true);
    // ads
    if (!app_mode_final) {
      if (adView != null) {
        adView.destroy();
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      // Stops activity tracking and closes the database; onPause may already have closed it, and
      // the isOpen check makes that second close a no-op. Background loads reopen it through
      // checkDB.
      EasyTracker.getInstance(getActivity()).activityStop(getActivity());
      if (db.isOpen()) {
        db.close();
      }
    } catch (Exception e) {
      Log.i(TAG, "db problem....");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses the ad in ad mode, then closes the database, which onResume reopens.
    boolean app_mode_final = sapiensPrefs.getBoolean("app_key_final", true);
    // ads
    if (!app_mode_final) {
      if (adView != null) {
        adView.pause();
      }
    }
    try {
      if (db.isOpen()) {
        db.close();
      }
    } catch (Exception e) {
      Log.i(TAG, "db problem....");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  // autres methodes
  private void sendTrackerEvent(String cat, String action, String label,
      long value) {
    // stats
    String suff = "";
    // Every category, action and label gets the "sapiens_main_" prefix, so ("click",
    // "main_overview", "btn_submit_search", 1) is sent as sapiens_main_click,
    // sapiens_main_main_overview, sapiens_main_btn_submit_search. Nothing is sent while tracker is
    // null, and send errors are swallowed so statistics never interrupt the UI.
    String app = "sapiens_main_";
    try {
      if (tracker != null) {
        tracker.send(MapBuilder.createEvent(app + cat, app + action,
            app + label + suff, value).build());
      }
    } catch (Exception e) {
    }
  }

  /**
   * Rebuilds the seek bar over the date span of the rows matching the saved era filter, or of all
   * rows when the filter is empty. dmin starts at 0, so only negative start dates lower it, while
   * dmax starts very low, so the first end date raises it; rows (5000, 20000) and (-100, 300) give
   * a bar from -100 to 20000. With no rows the bar spans 0 to -1000000000.
   */
  private boolean updateSeekBar() {
    // get min max
    req_filter = sapiensPrefs.getString("req_filter", "");
    int dmin = 0;
    int dmax = -1000000000;
    String[] cols = {DBAdapter.column_name_var, DBAdapter.column_date_start, DBAdapter.column_date_end};
    String req = null;
    if (!req_filter.equals("")) {
      req = req_filter;
    }
    Cursor c = db.getQueryMisc(cols, req);
    if (c != null) {
      if (c.moveToNext()) {
        int idColumnDateStart = c.getColumnIndex(column_date_start);
        int idColumnDateEnd = c.getColumnIndex(column_date_end);
        do {
          int t = c.getInt(idColumnDateStart);
          int tmax = c.getInt(idColumnDateEnd);
          if (t < dmin) {
            dmin = t;
          }
          if (tmax > dmax) {
            dmax = tmax;
          }
        } while (c.moveToNext());
      }
      c.close();
    }
    // A new bar object replaces the old one; the date fields are reset to the full span and the
    // previous bar view is removed from the container before the new one is added.
    seekBar = new RangeSeekBar<Integer>(dmin, dmax, getActivity());
    textDateStart.setText(String.valueOf(dmin));
    textDateEnd.setText(String.valueOf(dmax));
    if (layout.getChildCount() > 0) {
      layout.removeAllViews();
    }
    layout.addView(seekBar);
    // actualise
    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
      @Override
      public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
          Integer minValue, Integer maxValue) {
        textDateStart.setVisibility(View.VISIBLE);
        textDateEnd.setVisibility(View.VISIBLE);
        textDateStart.setText(String.valueOf(minValue));
        textDateEnd.setText(String.valueOf(maxValue));
      }
    });
    return true;
  }

  /**
   * With true, the ad is scheduled only when not already shown and the device is online; any
   * pending post is removed first, so calls within the 10 ms delay collapse into one. With false,
   * the ad is hidden at once. The result is always true.
   */
  private boolean showAds(boolean choix) {
    if (choix) {
      if (!ad_displayed) {
        boolean checkInternetConnection = isOnline();
        if (checkInternetConnection) {
          adView.removeCallbacks(runnableAdLayout);
          adView.postDelayed(runnableAdLayout, 10);
        }
      }
    } else {
      adView.setEnabled(false);
      adView.setVisibility(View.GONE);
    }
    return true;
  }

  private void launchSearch() {
    // quotes are doubled so the text stays inside the SQL literal
    final String requete = editTextDataSearch.getText().toString().replace("'", "''");
    int t_end;
    int t_start;
    boolean launchOk = false;
    if (requete.equals("") == false) {
      try {
        // Both fields must parse as integers, otherwise the exception skips the search and the
        // current list stays. The bounds are widened by offset, so 5000 and 20000 become 4000 and
        // 21000.
        t_start = Integer.parseInt((textDateStart.getText() + "")) - offset;
        t_end = Integer.parseInt((textDateEnd.getText() + "")) + offset;
        String pattern = "";
        if (t_start < t_end) {
          int minValue = t_start;
          int maxValue = t_end;
          // ecapsulant
          pattern = "(" + "(cast(" + column_date_start + " as integer)>=" +
              minValue
              + ")" + " AND " + "(cast(" + column_date_start +
              " as integer)<=" + maxValue + ")" + ")";
          pattern += " OR " + "(" + "(cast(" + column_date_end + " as integer)>=" +
              minValue
              + ")" + " AND " + "(cast(" + column_date_end +
              " as integer)<=" + maxValue + ")" + ")";
          pattern += " OR " + "(" + "(cast(" + column_date_start + " as integer)<=" +
              minValue
              + ")" + " AND " + "(cast(" + column_date_end +
              " as integer)>=" + maxValue + ")" + ")";
        }
        // Substring match of the typed text over eleven columns; SQLite's LIKE ignores case for
        // ASCII letters, so "homo" also finds "Homo".
        patternInstantSearch = column_species + " LIKE '%" + requete + "%'"
            + " OR " + column_date_start + " LIKE '%" + requete + "%'"
            + " OR " + column_date_end + " LIKE '%" + requete + "%'"
            + " OR " + column_temporal_range + " LIKE '%"
            + requete + "%'" + " OR " + column_temporal_range_var
            + " LIKE '%" + requete + "%'" + " OR " + column_basic_info
            + " LIKE '%" + requete + "%'" + " OR " + column_discovery_info
            + " LIKE '%" + requete + "%'" + " OR " + column_location
            + " LIKE '%" + requete + "%'" + " OR " + column_common_name
            + " LIKE '%" + requete + "%'" + " OR " + column_sci_binomial_name
            + " LIKE '%" + requete + "%'" + " OR " + column_sci_binomial_ref
            + " LIKE '%" + requete + "%'";
        // When a date window exists it is ANDed with the grouped text clauses; without one, the
        // text clauses are used alone.
        if (pattern.equals("") == false) {
          patternInstantSearch = "(" + patternInstantSearch + ")"
              + " AND (" + pattern + ")";
        }

        patternSearch = patternInstantSearch;
        launchOk = true;
      } catch (Exception e) {
        Log.i(TAG, "#### error instant search");
      }
    } else {
      try {
        t_start = Integer.parseInt((textDateStart.getText() + "")) - offset;
        t_end = Integer.parseInt((textDateEnd.getText() + "")) + offset;
        String pattern = "";
        // In this branch a usable date window is required; if start is not below end after
        // widening, no search runs.
        if (t_start < t_end) {
          int minValue = t_start;
          int maxValue = t_end;
          // ecapsulant
          pattern = "(" + "(cast(" + column_date_start + " as integer)>=" +
              minValue
              + ")" + " AND " + "(cast(" + column_date_start +
              " as integer)<=" + maxValue + ")" + ")";
          pattern += " OR " + "(" + "(cast(" + column_date_end + " as integer)>=" +
              minValue
              + ")" + " AND " + "(cast(" + column_date_end +
              " as integer)<=" + maxValue + ")" + ")";
          pattern += " OR " + "(" + "(cast(" + column_date_start + " as integer)<=" +
              minValue
              + ")" + " AND " + "(cast(" + column_date_end +
              " as integer)>=" + maxValue + ")" + ")";
        }
        if (pattern.equals("") == false) {
          // wrapped, so that the era filter added below applies to the whole range
          patternSearch = "(" + pattern + ")";
          launchOk = true;
        }
      } catch (Exception e) {
        Log.i(TAG, "#### error instant search 9876");
      }
    }

    if (launchOk) {
      // on filters possible
      String req = sapiensPrefs.getString("req_filter", "");
      if (!req.equals("")) {
        patternSearch += " AND (" + req + ")";
      }
      new dlLoadDataTask().execute(patternSearch);
    }
  }


  /**
   * Finds the details fragment through the tag that main_pager keeps for it.
   */
  public void showDetails(String req_main, String data_main_var) {
    final String TabOfFragmentDetails = ((main_pager) getActivity()).getTabFragmentDetails();
    main_details fragmentDetails = (main_details) getActivity().getSupportFragmentManager().findFragmentByTag(TabOfFragmentDetails);

    // The selection is saved first, so the preferences hold it even when the fragment lookup or
    // the hand-off below throws and is ignored.
    SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
    prefsEditor.putString("req_main", req_main);
    prefsEditor.putString("data_main_var", data_main_var);
    prefsEditor.commit();

    try{
      // loadData is called directly on the details fragment, then main_pager switches to the
      // details tab; if either step throws, the exception is swallowed and the user stays on this
      // list.
      fragmentDetails.loadData(req_main, data_main_var);
      // laucnhing details
      main_pager.selectTabData(1, req_main, data_main_var); // changement
    } catch (Exception e){

    }
    // Each opened record gives the ad a chance to show again, limited by showAds to when it is not
    // already displayed.
    boolean app_mode_final = sapiensPrefs.getBoolean("app_key_final", true);
    // ads
    if (!app_mode_final) {
      showAds(true);
    }
  }

  private void setListviewSelection(final ListView list, final int pos) {
    // Posted so the selection runs after the list has laid out its rows; getChildAt counts from
    // the first visible row, and the focus request is skipped when no such child exists.
    list.post(new Runnable() {
      @Override
      public void run() {
        list.setSelection(pos);
        View v = list.getChildAt(pos);
        if (v != null) {
          v.requestFocus();
        }
      }
    });
  }

  /**
   * Row view cache stored as the row's tag, so recycled rows skip the findViewById lookups.
   */
  private class ViewHolder {
    ImageView imgTitre;
    TextView textTitre;
    TextView textInfo;
    CheckBox checkBox;

    public void ViewHolder() {
      textInfo.setTextSize(15);
      textTitre.setTextSize(17);
    }

    public void setBackgroundSelected() {
      // Orange highlight, RGB 205,133,0, painted behind all three row views.
      textTitre.setBackgroundColor(Color.rgb(205, 133, 0));
      imgTitre.setBackgroundColor(Color.rgb(205, 133, 0));
      textInfo.setBackgroundColor(Color.rgb(205, 133, 0));
    }

    public void setBackgroundUnSelected() {
      imgTitre.setBackgroundColor(Color.TRANSPARENT);
      textTitre.setBackgroundColor(Color.TRANSPARENT);
      textInfo.setBackgroundColor(Color.TRANSPARENT);
    }

  }

  /**
   * Row source for the result list; it reads the static live arrays, so calling
   * notifyDataSetChanged or notifyDataSetInvalidated after those arrays change is what redraws the
   * list.
   */
  private class dataListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    @SuppressWarnings("unused")
    private Context mContext;

    public dataListAdapter(Context context) {
      mContext = context;
      mLayoutInflater = LayoutInflater.from(getActivity());
    }

    @Override
    public int getCount() {
      // No rows until the first successful query has filled list_data_var.
      return list_data_var == null ? 0 : list_data_var.length;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public Object getItem(int position) {
      // Items are identified by position only; callers index the static arrays with it.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A recycled row keeps its holder, so the text styles and scale type are set only once, when
      // the row is first inflated.
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.data_row, parent, false);
        holder = new ViewHolder();

        holder.imgTitre = ((ImageView) convertView.findViewById(R.id.imgTitreRes));
        holder.textInfo = ((TextView) convertView.findViewById(R.id.infoRes));
        holder.textTitre = ((TextView) convertView.findViewById(R.id.titreRes));

        holder.textInfo.setTextSize(14);
        holder.textTitre.setTextSize(15);
        holder.textTitre.setTypeface(null, Typeface.BOLD);
        holder.textInfo.setTypeface(null, Typeface.ITALIC);
        holder.imgTitre.setScaleType(ImageView.ScaleType.FIT_XY);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // set item contents
      String textTmp = "<font color='#A4A4A4'>" + list_data_infos[position]
          + "</font>";
      holder.textInfo.setText(Html.fromHtml(textTmp));

      textTmp = "<font color='#000000'>" + list_data_global[position]
          + "</font>";
      holder.textTitre.setText(Html.fromHtml(textTmp));

      // The thumbnail is read from the local cache file named after the record's name_var; when
      // the file is missing, the loader shows the unavailable icon until a download task refreshes
      // the list.
      String name_img = list_data_var[position];
      File f = new File(fdirLdpi, "/" + name_img + ".jpg");
      mImageLoader.displayImage("file://" + f.toString(), holder.imgTitre,
          uil_options);

      position_img = position;

      // Listeners are set again on every bind because they capture this position; a recycled row
      // would otherwise open its previous record.
      convertView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          sendTrackerEvent("click", "main_overview", "click_item", 1);
          position_img = position;
          SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
          prefsEditor.putInt("data_position", position_img);
          prefsEditor.commit();
          // write in pref -- launch detail
          final String req_main = column_name_var + "="
              + "'" + list_data_var[position] + "'";
          final String data_main_var = list_data_var[position];
          showDetails(req_main, data_main_var);
        }
      });

      convertView.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
          sendTrackerEvent("click", "main_overview", "long_click_item", 1);
          // The item order here matches the switch cases below: same range, view, web search,
          // reload thumbnail, toggle search panel.
          final String[] items = {
              getString(R.string.see_same_temporal_range),
              getString(R.string.see) + " "
                  + list_data_global[position],
              getString(R.string.search_web_for) + " "
                  + list_data_global[position],
              getString(R.string.download_thumbnail),
              getString(R.string.search)};

          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
              switch (item) {
                case 0:
                  sendTrackerEvent("click", "main_overview", "click_item_coexisting",
                      1);
                  // near seekbar values
                  try {
                    // The record's own dates are widened by offset and the start is clamped at
                    // zero. A zero-width window, for example start 2000 and end 0 giving 1000 to
                    // 1000, is widened by a further 50000 years to -49000 and 51000. Otherwise the
                    // fields get the raw record dates, because launchSearch adds offset itself;
                    // the text is cleared so the search that follows is date-only.
                    final String strMin = list_data_date_start[position];
                    final String strMax = list_data_date_end[position];
                    // check if offset > 0y !!!
                    int minValue = Integer.parseInt(strMin) - offset;
                    int maxValue = Integer.parseInt(strMax) + offset;
                    if (minValue < 0) {
                      minValue = 0;
                    }
                    if (minValue == maxValue) {
                      int offset_eq = 50000;
                      minValue = minValue - offset_eq;
                      maxValue = maxValue + offset_eq;
                      String strMin_eq = String.valueOf(minValue);
                      String strMax_eq = String.valueOf(maxValue);
                      seekBar.setSelectedMaxValue(maxValue);
                      seekBar.setSelectedMinValue(minValue);

                      textDateStart.setText(strMin_eq);
                      textDateEnd.setText(strMax_eq);
                      editTextDataSearch.setText("");
                    } else {
                      seekBar.setSelectedMaxValue(maxValue);
                      seekBar.setSelectedMinValue(minValue);
                      textDateStart.setText(strMin);
                      textDateEnd.setText(strMax);
                      editTextDataSearch.setText("");
                    }
                    // The search panel is made visible so the date fields that produced these
                    // results can be seen.
                    if (relativeLayoutHandle.getVisibility() != View.VISIBLE) {
                      relativeLayoutHandle.setVisibility(View.VISIBLE);
                    }
                    // enter data for search
                    launchSearch();
                  } catch (Exception e) {
                    Log.i(TAG, "##### error long click:" + e.toString());
                  }
                  break;
                case 1:
                  sendTrackerEvent("click", "main_overview", "click_item_view",
                      1);
                  // Same action as a plain tap on the row.
                  position_img = position;
                  SharedPreferences.Editor prefsEditor = sapiensPrefs
                      .edit();
                  prefsEditor.putInt("data_position", position_img);
                  prefsEditor.commit();
                  // write in pref -- launch detail
                  final String req_main = column_name_var + "="
                      + "'" + list_data_var[position]
                          + "'";
                  final String data_main_var = list_data_var[position];
                  showDetails(req_main, data_main_var);
                  break;
                case 2:
                  // web search
                  sendTrackerEvent("click", "main_overview",
                      "click_item_search_web", 1);
                  // Hands the displayed title to any app that handles web searches.
                  Intent search = new Intent(
                      Intent.ACTION_WEB_SEARCH);
                  search.putExtra(
                      SearchManager.QUERY,
                      list_data_global[position]);
                  startActivity(search);
                  break;
                case 3:
                  // remove file
                  sendTrackerEvent("click", "main_overview",
                      "click_item_download_thumbnail", 1);
                  // The cached thumbnail is removed, then downloaded again in its own task, off the
                  // UI thread, which refreshes the list when the new file is there.
                  File f = new File(fdirLdpi, "/"
                      + list_data_var[position] + ".jpg");
                  if (f.exists()) {
                    f.delete();
                  }
                  getThumbnailCheckThreaded(list_data_var[position]);
                  myDataListAdapter.notifyDataSetChanged();
                  break;
                case 4:
                  sendTrackerEvent("click", "main_overview",
                      "click_item_search_toggle", 1);
                  // Opens or closes the search panel without changing the current results.
                  togglePanel();
                  break;
              }
            }
          });

          builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });

          AlertDialog dialog = builder.create();
          dialog.show();
          return true;
        }
      });

      return convertView;
    }
  }

  // ************* methods and functions
  @SuppressWarnings("unused")
  public void showProgress(boolean val) {
    // Drives the activity's progress indicators; errors, such as having no activity attached, are
    // ignored.
    try {
      ((main_pager) getActivity())
          .setSupportProgressBarIndeterminateVisibility(val);
      ((main_pager) getActivity()).setSupportProgressBarVisibility(val);
    } catch (Exception e) {
    }

  }

  // get BitmapDownloaderTask
  public void download(String url, ImageView imageView) {
    // Starts a background bitmap task only when the view is not already waiting for the same URL.
    // The placeholder drawable links the view to its task, so a later request or the task itself
    // can tell which download the view currently expects. The URL string reaches getVignette as
    // the image name.
    if (cancelPotentialDownload(url, imageView)) {
      BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
      DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
          task);
      imageView.setImageDrawable(downloadedDrawable);
      task.execute(url);
    }
  }

  /**
   * Returns false when the view's current task already targets this URL; any other pending task on
   * the view is cancelled and true is returned.
   */
  private static boolean cancelPotentialDownload(String url,
      ImageView imageView) {
    boolean startDownload = true;
    BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

    if (bitmapDownloaderTask != null) {
      String bitmapUrl = bitmapDownloaderTask.url;
      if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
        bitmapDownloaderTask.cancel(true);
      } else {
        // The same URL is already being downloaded.
        startDownload = false;
      }
    }
    return startDownload;
  }

  /**
   * Null when the view is null, shows something other than the placeholder, or the task has
   * already been garbage collected.
   */
  private static BitmapDownloaderTask getBitmapDownloaderTask(
      ImageView imageView) {
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      if (drawable instanceof DownloadedDrawable) {
        DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
        return downloadedDrawable.getBitmapDownloaderTask();
      }
    }
    return null;
  }

  public void togglePanel() {
    // tog ends up true only when the panel was opened, so the tracker label reads
    // search_toggle_true on opening and search_toggle_false on closing.
    boolean tog = false;
    if (relativeLayoutHandle.getVisibility() == View.VISIBLE) {
      relativeLayoutHandle.setVisibility(View.GONE);
    } else {
      relativeLayoutHandle.setVisibility(View.VISIBLE);
      tog = true;
      editTextDataSearch.requestFocus();
      ((InputMethodManager) getActivity().getSystemService(
          Context.INPUT_METHOD_SERVICE)).showSoftInput(editTextDataSearch, 0);
    }
    sendTrackerEvent("click", "main_overview", "search_toggle_" + String.valueOf(tog), 0);
  }

  public void showPanel() {
    // Opens the panel unconditionally and raises the soft keyboard on the search field.
    relativeLayoutHandle.setVisibility(View.VISIBLE);
    editTextDataSearch.requestFocus();
    ((InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE)).showSoftInput(editTextDataSearch, 0);
  }

  // initialisation
  private boolean initData() {
    // Loads every record, with no filter.
    return initData("");
  }

  /**
   * Order matters: initSDDir sets fdirLdpi, which the adapter needs to find thumbnails, and the
   * decode options and database must exist before the asynchronous load starts. inTempStorage
   * gives the decoder a 4096-byte scratch buffer.
   */
  private boolean initData(String req) {
    // load pref data last time using
    this.initLocale(getActivity());
    // initialisation
    this.initSDDir();
    opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = false;
    opts.inPreferredConfig = Bitmap.Config.RGB_565;
    opts.inSampleSize = 1;
    opts.inTempStorage = new byte[4096];
    // init database
    if (db == null) {
      db = new DBAdapter(getActivity());
      db.open();
    } else if (db.isOpen() == false) {
      db.open();
    }

    myDataListAdapter = new dataListAdapter(getActivity());
    listViewData.setAdapter(myDataListAdapter);

    // Keeps later string concatenation in launchSearch from producing the text "null".
    if (patternSearch == null) {
      patternSearch = "";
    }
    new dlLoadDataTask().execute(req);
    return true;
  }

  /**
   * Mounted means readable and writable, mounted read-only means readable only, and any other
   * state means neither. The shared static array is updated and returned, so every caller sees the
   * latest check.
   */
  private boolean[] checkSD() {
    // test if SDcard write/read access is available
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      // Something else is wrong.
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }
    sdAvailable[0] = mExternalStorageAvailable;
    sdAvailable[1] = mExternalStorageWriteable;
    return sdAvailable;
  }

  /**
   * setDefaultPath may point fdirSapiens at a custom path before the subfolders are derived from
   * it, so hdpi, mdpi, ldpi and databases follow that path while fdirVelvoria stays under the
   * external root. Directories are created only when storage is writable, and only then is true
   * returned.
   */
  private boolean initSDDir() {
    boolean good_state = false;
    // creating directories
    checkSD();
    SDCardRoot = Environment.getExternalStorageDirectory();
    fdirVelvoria = new File(SDCardRoot, "/velvoria");
    fdirSapiens = new File(fdirVelvoria, "/sapiens");
    // default
    setDefaultPath("");

    // init
    fdirHdpi = new File(fdirSapiens, "/hdpi");
    fdirMdpi = new File(fdirSapiens, "/mdpi");
    fdirLdpi = new File(fdirSapiens, "/ldpi");
    fdirDB = new File(fdirSapiens, "/databases");
    fDB       = new File(fdirDB, "/sapiens");
    // test it
    try {
      if (mExternalStorageWriteable) {
        if (!fdirVelvoria.exists()) {
          fdirVelvoria.mkdirs();
        }
        if (!fdirSapiens.exists()) {
          fdirSapiens.mkdirs();
        }
        if (!fdirHdpi.exists()) {
          fdirHdpi.mkdirs();
        }
        if (!fdirMdpi.exists()) {
          fdirMdpi.mkdirs();
        }
        if (!fdirLdpi.exists()) {
          fdirLdpi.mkdirs();
        }
        if (!fdirDB.exists()) {
          fdirDB.mkdirs();
        }
        good_state = true;
      }
    } catch (Exception e) {
      Log.i(TAG, "########## error in creating storage dir");
    }

    return good_state;
  }

  private void setDefaultPath(String myPath) {
    // With an empty argument, a saved custom path replaces fdirSapiens only when the custom path
    // is enabled and not empty. With a non-empty argument, the path is saved and enabled, but
    // fdirSapiens is not changed until the next call with an empty argument.
    sapiensPrefs = PreferenceManager
        .getDefaultSharedPreferences(this.getActivity());
    // load custom path if any
    boolean customPathEnabled = sapiensPrefs.getBoolean(
        "customPathEnabled", false);
    if (myPath.equals("")) {
      // check if prefs
      if (customPathEnabled) {
        String customPath = sapiensPrefs.getString("customPath", "");
        if (!customPath.equals("")) {
          fdirSapiens = new File(customPath);
        }
      }
    } else {
      // set it
      SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
      prefsEditor.putString("customPath", myPath);
      prefsEditor.putBoolean("customPathEnabled", true);
      prefsEditor.commit();
    }
  }

  private void checkDB() {
    // Creates the adapter lazily and opens it if needed; dlLoadDataTask calls this from its worker
    // thread before each query.
    if (db == null) {
      db = new DBAdapter(getActivity());
    }
    if (db.isOpen() == false) {
      db.open();
    }
  }

  private boolean initLocale(Context ctx) {
    // code_FR is only ever set to false here, never back to true; any error reading the locale or
    // preferences is logged and the names below are still assigned.
    try {
      if (!ctx.getResources().getConfiguration().locale.getLanguage()
          .equals("fr")) {
        code_FR = false;
      }
      sapiensPrefs = PreferenceManager
          .getDefaultSharedPreferences(this.getActivity());
      String changeLang = sapiensPrefs.getString("language", "");
      if (changeLang.equals("Francais")) {
      } else if (changeLang.equals("English")) {
      }
    } catch (Exception e) {
      Log.i(TAG, "language error:" + e.toString());
    }

    // changing
    column_name_var = "name_var";
    column_title = "title";
    column_species_var = "species_var";
    column_species = "species";
    column_subspecies_var = "subspecies_var";
    column_subspecies = "subspecies";
    column_common_name = "common_name";
    column_temporal_range = "temporal_range";
    column_temporal_range_var = "temporal_range_var";
    column_date_start = "date_start";
    column_date_end = "date_end";
    column_date_about = "date_about";
    // colonne var scientifique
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
    // colonne information
    column_location = "location";
    column_basic_info = "basic_info";
    column_discovery_info = "discovery_info";
    column_information = "information";
    column_sources = "sources";
    // colonne ressources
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
    // variables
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
    // variables scientifique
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
    // variables information
    name_column_location = "Location";
    name_column_basic_info = "Measures";
    name_column_discovery_info = "Discovery";
    name_column_information = "Information";
    name_column_sources = "Sources";
    return true;
  }

  @SuppressWarnings("unused")
  private boolean checkExists(String nom) {
    // Looks for the name directly inside the sapiens directory, which may be the custom path.
    File f = new File(fdirSapiens, "/" + nom);
    return f.exists();
  }

  public boolean isOnline() {
    // getActiveNetworkInfo returns null when no network is active; the resulting exception is
    // caught and reported as offline.
    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    try {
      return cm.getActiveNetworkInfo().isConnected();
    } catch (Exception e) {
      return false;
    }
  }

  private InputStream OpenHttpConnection(String urlString) throws IOException {
    // Returns null when offline, when the URL contains the text "null" (as concatenating a null
    // image name produces), on any response other than 200, or when connecting fails. The connect
    // timeout is one second and no read timeout is set; a non-HTTP URL throws IOException instead.
    InputStream in = null;
    int response = -1;
    // testing if connected
    if (!isOnline()) {
      return null;
    }
    if (urlString.contains("null")) {
      return null;
    }
    URL url = new URL(urlString);
    URLConnection conn = url.openConnection();

    conn.setConnectTimeout(1000);
    if (!(conn instanceof HttpURLConnection)) {
      throw new IOException("Not an HTTP connection");
    }
    try {
      HttpURLConnection httpConn = (HttpURLConnection) conn;
      httpConn.setConnectTimeout(1000);
      httpConn.setAllowUserInteraction(false);
      httpConn.setInstanceFollowRedirects(true);
      httpConn.connect();
      response = httpConn.getResponseCode();
      if (response == HttpURLConnection.HTTP_OK) {
        in = httpConn.getInputStream();
      }
    } catch (Exception ex) {
      Log.i(TAG, "Error connecting...");
    }
    return in;
  }

  @SuppressWarnings("resource")
  private Bitmap getVignette(String nomImg, boolean check_exists_done) {
    // Runs on a BitmapDownloaderTask worker thread. A cached file is decoded directly; when
    // check_exists_done is false, a missing file is first downloaded in 16 KB chunks and then
    // decoded. Any failure gives the bundled unavailable icon, while a file that decodes to
    // nothing gives null.
    checkSD();
    InputStream is = null;
    FileOutputStream out = null;
    boolean inconnu = false;
    boolean mExternalStorageWriteable_temp = true;
    Bitmap bmVignette = null;
    if (mExternalStorageAvailable == false) {
      Log.i(TAG, "unable to read memory card !");
      inconnu = true;
    } else {
      boolean check_done = false;
      File f = new File(fdirLdpi, nomImg + ".jpg");
      String monURL = urlLdpi + "/" + nomImg + ".jpg";
      check_done = true;
      if (!check_exists_done) {
        check_done = f.exists();
      }
      // si existe ok on charge l'image
      if (check_done) {
        try {
          bmVignette = BitmapFactory.decodeFile(f
              .toString(), opts);
        } catch (Exception e) {
          Log.e("Error reading file", e.toString());
          inconnu = true;
        }
      } else {
        if (mExternalStorageWriteable_temp == true) {
          // telechargement
          int maxBuffer = 16384;
          try {
            is = OpenHttpConnection(monURL);
            if (is != null) {
              out = new FileOutputStream(f);
              int bufferLength = 0;
              byte[] buffer = new byte[maxBuffer];
              while ((bufferLength = is.read(buffer)) > 0) {
                out.write(buffer, 0, bufferLength);
              }
              // close the output stream when complete //
              is.close();
              out.flush();
              out.close();
              bmVignette = BitmapFactory.decodeFile(f
                  .toString(), opts);
            } else {
              inconnu = true;
            }
          } catch (Exception e) {
            Log.i(TAG, "InputStream problem");
            inconnu = true;
            // a cut copy is closed and dropped, so that it is not taken for a thumbnail later
            if (out != null) { try { out.close(); } catch (IOException e2) { } f.delete(); }
            if (is != null) { try { is.close(); } catch (IOException e2) { } }
          }
        } else {
          inconnu = true;
        }
      }
    }

    // test si thumbnail manque
    if (inconnu) {
      bmVignette = BitmapFactory.decodeResource(getResources(),
          R.drawable.icon_unavailable);
    }
    return bmVignette;
  }

  @SuppressWarnings("unused")
  private Bitmap getThumbnail(String nomImg, boolean check_exists_done, boolean local_only) {
    return getThumbnail(nomImg, check_exists_done, local_only, false);
  }

  @SuppressWarnings("unused")
  private Bitmap getThumbnail(String nomImg, boolean check_exists_done, boolean local_only, boolean load_bitmap) {
    // local_only forces the not-writable path, so a missing file counts as an error instead of
    // being downloaded. When load_bitmap is true, the file is decoded, or the unavailable icon is
    // returned on any error; otherwise the result is null.
    checkSD();
    boolean check_done;
    File f = null;
    boolean check_error = false;
    boolean mExternalStorageWriteable_temp = mExternalStorageWriteable;
    if (local_only) {
      mExternalStorageWriteable_temp = false;
    }
    if (mExternalStorageAvailable == false) {
      Log.i(TAG, "unable to read memory card !");
      check_error = true;
    } else {
      // *********************************
      f = new File(fdirLdpi, nomImg + ".jpg");
      String monURL = urlLdpi + File.separator + nomImg + ".jpg";
      check_done = false;
      if (!check_exists_done) {
        check_done = f.exists();
      }
      // download the image if it is not there
      if (!check_done) {
        if (mExternalStorageWriteable_temp == false) {
          check_error = true;
        } else {
          check_error = dlThumb(f, monURL);
        }
      }
    }

    Bitmap bm;
    if (load_bitmap) {
      // test si thumbnail manque
      if (check_error) {
        bm = BitmapFactory.decodeResource(getResources(),
            R.drawable.icon_unavailable);
      } else {
        try {
          bm = BitmapFactory.decodeFile(f.toString(), opts);
        } catch (Exception e) {
          Log.i(TAG, "Error reading file Bitmap:" + e.toString());
          bm = null;
        }
      }
    } else {
      bm = null;
    }

    return bm;
  }

  // classes internes

  static class DownloadedDrawable extends ColorDrawable {
    /**
     * Black placeholder that links an image view to its pending BitmapDownloaderTask through a
     * weak reference, so a finished or cancelled task can be collected even while the view still
     * shows the placeholder.
     */
    private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

    public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
      super(Color.BLACK);
      bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
          bitmapDownloaderTask);
    }

    public BitmapDownloaderTask getBitmapDownloaderTask() {
      return bitmapDownloaderTaskReference.get();
    }
  }

  /**
   * The view is held weakly so a row leaving the screen can be collected during a download;
   * onPostExecute then finds no view and does nothing.
   */
  class BitmapDownloaderTask extends
      AsyncTask<String, Void, Bitmap> {
    private String url;
    private final WeakReference<ImageView> imageViewReference;

    public BitmapDownloaderTask(ImageView imageView) {
      imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    // Actual download method, run in the task thread
    protected Bitmap doInBackground(String... params) {
      // params comes from the execute() call: params[0] is the image name.
      return getVignette(params[0], false);
    }

    @Override
    // Once the image is downloaded, associates it to the imageView
    protected void onPostExecute(Bitmap bitmap) {
      // A cancelled task never delivers its bitmap.
      if (isCancelled()) {
        bitmap = null;
      }

      if (imageViewReference != null) {
        ImageView imageView = imageViewReference.get();
        // A recycled row may already wait for another download, so the bitmap is set only when the
        // view's placeholder still points at this task.
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        // Change bitmap only if this process is still associated with it
        if (this == bitmapDownloaderTask) {
          imageView.setImageBitmap(bitmap);
        }
      }
    }
  }

  /**
   * Downloads one missing thumbnail, given the image name and the target file path. The task
   * counts itself in TASKS_NUMBER before checking the limit, then afterwards refreshes the list so
   * the image loader can read the new file.
   */
  private class dlThumbTask extends
      AsyncTask<String, Integer, Long> {
    private int error_type = 0;

    @Override
    protected Long doInBackground(String... urls) {
      String nomImg = urls[0];
      String fstr = urls[1];
      synchronized (main_overview.class) { TASKS_NUMBER++; }
      boolean escape = false;
      // wait until the number of running tasks allows the download
      do{
        if(TASKS_NUMBER <= MAX_TASKS_NUMBER){
          escape = true;
          File f = new File(fstr);
          String monURL = urlLdpi + "/" + nomImg + ".jpg";
          boolean check_error = false;
          check_error = dlThumb(f, monURL);
          if (check_error) {
            error_type = 1;
          }
        }
      }while(!escape);
      return (long) error_type;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Long result) {
      synchronized (main_overview.class) {
        TASKS_NUMBER--;
        if(TASKS_NUMBER < 0){
          TASKS_NUMBER = 0;
        }
      }
      // Rebinding the rows makes each row ask the image loader for its file again, now that it may
      // exist.
      myDataListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPreExecute() {
    }

  }

  /**
   * Walks every listed record after a successful query and makes sure its thumbnail is cached.
   * Records at even positions get a separate download task while TASKS_NUMBER is within the limit;
   * the others are fetched on this worker thread. The list is refreshed every ten records, so 25
   * records give refreshes at positions 0, 10 and 20.
   */
  private class loadDataBgTask extends AsyncTask<String, Integer, Long> {
    private final int DATA_EXIT_SUCCESS = 0;
    @SuppressWarnings("unused")
    private final int DATA_EXIT_NODATA = 1;
    private final int DATA_EXIT_FAILURE = -1;
    private int error_loadData = DATA_EXIT_FAILURE;

    @Override
    protected Long doInBackground(String... urls) {
      int iter = 0;
      int nb = list_data_var.length;
      for (int i = 0; i < nb; i++) {
        String name_img = list_data_var[i];
        if (iter % 2 == 0) {
          if (TASKS_NUMBER <= MAX_TASKS_NUMBER) {
            getThumbnailCheckThreaded(name_img); // async
          } else {
            getThumbnail(name_img, false, false); // sync
          }
        } else {
          getThumbnail(name_img, false, false); // sync
        }
        if (iter % 10 == 0) {
          publishProgress(0);
        }
        iter++;
      }
      error_loadData = DATA_EXIT_SUCCESS;
      return (long) error_loadData;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      myDataListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Long result) {
      showProgress(false);
    }

    @Override
    protected void onPreExecute() {
      showProgress(true);
    }
  }

  private void getThumbnailCheckThreaded(String nomImg) {
    getThumbnailCheckThreaded(nomImg, false, false);
  }

  @SuppressWarnings("unused")
  private void getThumbnailCheckThreaded(String nomImg, boolean load_bitmap) {
    getThumbnailCheckThreaded(nomImg, load_bitmap, false);
  }

  // use this to directly launch a thread !
  private Bitmap getThumbnailCheckThreaded(String nomImg, boolean load_bitmap, boolean local_only) {
    // Uses the storage state from the most recent checkSD without checking again. A missing file
    // starts a dlThumbTask unless local_only is true; an existing file is decoded only when
    // load_bitmap is true, so most calls return null.
    Bitmap bm = null;
    boolean check_error = false;
    boolean mExternalStorageWriteable = main_overview.mExternalStorageWriteable;
    if (mExternalStorageAvailable == false) {
      Log.i(TAG, "unable to read memory card !");
    } else {
      // *********************************
      File f = new File(fdirLdpi, nomImg + ".jpg");
      if (!f.exists()) {
        // missing: download it in background
        if (!local_only) {
          new dlThumbTask().execute(nomImg, f.toString());
        }
      } else if (load_bitmap) {
        if (check_error) {
          bm = BitmapFactory.decodeResource(getResources(),
              R.drawable.icon_unavailable);
        } else {
          try {
            bm = BitmapFactory.decodeFile(f.toString(), opts);
          } catch (Exception e) {
            Log.i(TAG, "Error reading file Bitmap:" + e.toString());
            bm = null;
          }
        }
      }
    }

    return bm;
  }

  private boolean dlThumb(File f, String monURL) {
    // Returns true on failure, false on success. The body is copied in 16 KB chunks until read
    // reports no more bytes; a missing stream (offline, HTTP error) writes nothing, and an
    // exception mid-copy deletes the partial file.
    boolean check_error;
    InputStream is = null;
    FileOutputStream out = null;
    int maxBuffer = 16384;
    try {
      check_error = false;
      is = OpenHttpConnection(monURL);
      if (is != null) {
        out = new FileOutputStream(f);
        int bufferLength = 0;
        byte[] buffer = new byte[maxBuffer];
        while ((bufferLength = is.read(buffer)) > 0) {
          out.write(buffer, 0, bufferLength);
        }
        // close the output stream when complete //
        is.close();
        out.flush();
        out.close();
      } else {
        check_error = true;
        Log.i(TAG, "#########connexion problem 765");
      }
    } catch (Exception e) {
      check_error = true;
      // a cut copy is closed and dropped, so that it is not taken for a thumbnail later
      if (out != null) { try { out.close(); } catch (IOException e2) { } f.delete(); }
      if (is != null) { try { is.close(); } catch (IOException e2) { } }
    }
    return check_error;
  }

  /**
   * Runs one query off the UI thread and fills the temporary arrays, then, on the UI thread,
   * publishes them and starts the thumbnail pass.
   */
  private class dlLoadDataTask extends AsyncTask<String, Integer, Long> {
    public dlLoadDataTask() {

    }

    @Override
    protected Long doInBackground(String... urls) {
      final String pattern = urls[0];
      int loadOk = -1;
      String patternReq =  pattern;
      // An empty pattern is passed as a null selection, which selects every row.
      if(pattern.equals("")){
        patternReq = null;
      }
      // check db
      checkDB();
      // requete
      Cursor c = db.getQueryMainSimple(patternReq, "cast(" + column_date_end + " as integer) DESC");

      if (c != null) {
        if (c.moveToFirst()) {
          int nb = c.getCount();
          list_data_var_temp = new String[nb];
          list_data_global_temp = new String[nb];
          list_data_img_var_temp = new String[nb];
          list_data_infos_temp = new String[nb];
          list_data_date_start_temp = new String[nb];
          list_data_date_end_temp = new String[nb];
          int i = 0;
          int idColumnNameVar = c.getColumnIndex(column_name_var);
          int idColumnSpecies = c.getColumnIndex(column_species);
          @SuppressWarnings("unused")
          int idColumnTempRange = c
              .getColumnIndex(column_temporal_range);
          int idColumnDateStart = c.getColumnIndex(column_date_start);
          int idColumnDateEnd = c.getColumnIndex(column_date_end);
          int idColumnCommonName = c.getColumnIndex(column_common_name);
          @SuppressWarnings("unused")
          int idColumnSciBinomialName = c
              .getColumnIndex(column_sci_binomial_name);
          int idColumnSciBinomialRef = c
              .getColumnIndex(column_sci_binomial_ref);
          do {
            // A common name of "?" is left out, so species X with common name Y is shown as "X
            // (Y)", and as just "X" when the common name is "?". The info line reads "reference,
            // [start;end]".
            if(!c.getString(idColumnCommonName).equals("?")){
              list_data_global_temp[i] = c.getString(idColumnSpecies) + " (" + c.getString(idColumnCommonName) + ")";
            } else {
              list_data_global_temp[i] = c.getString(idColumnSpecies);
            }
            list_data_var_temp[i] = c.getString(idColumnNameVar);
            list_data_img_var_temp[i] = c.getString(idColumnNameVar);
            list_data_infos_temp[i] = c.getString(idColumnSciBinomialRef) + ", ["
                + c.getString(idColumnDateStart) + ";"
                + c.getString(idColumnDateEnd) + "]";
            list_data_date_start_temp[i] = c.getString(idColumnDateStart);
            list_data_date_end_temp[i] = c.getString(idColumnDateEnd);
            i++;
          } while (c.moveToNext());
          // Set only when at least one row was read; an empty result or a null cursor keeps -1, so
          // the previous list stays.
          loadOk = 0;
        }
        c.close();
      }

      return (long) loadOk;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      myDataListAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onPostExecute(Long result) {
      showProgress(false);
      // The search field's normal background is restored first; it turns orange below when the
      // query found nothing.
      editTextDataSearch.setBackgroundResource(getResources()
          .getIdentifier("bg_search", "drawable", "com.velvoria.sapiens"));

      if (result == 0) {
        // All six arrays are swapped together, so each index keeps pointing at the same record
        // across arrays.
        list_data_var = list_data_var_temp;
        list_data_global = list_data_global_temp;
        list_data_img_var = list_data_img_var_temp;
        list_data_infos = list_data_infos_temp;
        list_data_date_start = list_data_date_start_temp;
        list_data_date_end = list_data_date_end_temp;

        // The thumbnail pass starts only after the live arrays are in place, because it iterates
        // over list_data_var.
        new loadDataBgTask().execute("");

        myDataListAdapter.notifyDataSetInvalidated();

        if (list_data_var != null) {
          textNbRes.setText(" (" + list_data_var.length + ") ");
        }
      } else {
        editTextDataSearch.setBackgroundColor(Color.rgb(250, 172, 88));
        if (result == 1) {

        }
      }
    }

    @Override
    protected void onPreExecute() {
      showProgress(true);
    }

  }

}
