/*
 * Shows one image from the app's explore folder in a WebView, with its description below it, and
 * offers info, open-in-viewer and share actions from the options menu or from a long-press
 * quick-action popup. onCreate copies the image name, path, title and descriptions from the
 * launching intent's extras into static fields. It then resolves the storage folders through
 * initSDDir, which asks setDefaultPath for a custom root, and loads HTML that refers to the image
 * by name relative to the explore folder. The action handlers read those same static fields later.
 * Fullscreen, analytics and storage location come from the default SharedPreferences, and
 * analytics events go out only while onStart has set tracker.
 */
package com.velvoria.sapiens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class display_image_explore extends Activity  {
	
	/**
	 * setLog writes to logcat only when this is true; nothing in this class sets it to true.
	 */
	private boolean DEBUG_ACTIVATED = false;
	private Tracker tracker = null;
	/**
	 * When true, sendTrackerEvent adds "_amz" to every event label.
	 */
	private boolean amazon_activated = false; 
	
	private WebView webview;
	int width, height;	
	Matrix matrix;
	private ImageView imageView;
	/**
	 * Menu item ids that onOptionsItemSelected switches on; there is no item with id 2.
	 */
	private static final int 
		MENU_INFO=1,
		MENU_QUIT=3,
		MENU_AFFICHER_FULLSCREEN=4,
		MENU_FOLDER=5,
		MENU_SHARE=6;
	/**
	 * Result code that launchEdit returns to the caller together with the image path.
	 */
	private static final int RESULT_EDIT_IMAGE=111;
	private static final String TAG = "sapiens_display_explore";
	/**
	 * onCreate fills these from intent extras and the menu and quick-action handlers read them;
	 * because they are static, every instance in the process shares them and each newer instance
	 * overwrites them.
	 */
	private static String InfoPasse,imageTitle,imageDescr,imageDescr_share,nomImg="";
	private static int pos,displayWidth=0,displayHeight=0;
	private static int goback_ok=0;
	private GestureDetector mGestureDetector;
	private static ProgressDialog progressDialog;
	private static List<String> tFileList ;
	private static Rect displayRect = null,scrollRect=null;
	private static int scrollRectX=0,scrollRectY=0;
	private static float scrollByX=0, scrollByY=0,
			startX=0,startY=0;
	private volatile static int zoomOK=1;
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT
            , FrameLayout.LayoutParams.WRAP_CONTENT
            , Gravity.BOTTOM);
	/**
	 * Full image path supplied by the caller; it is the share attachment and what launchEdit hands
	 * back, while display and launchOpen use nomImg inside the explore folder instead.
	 */
	private String complete_path=null;
	
    private static boolean code_FR = true;    
	/**
	 * checkSD reuses this array: index 0 means readable and index 1 means writable.
	 */
	private static boolean[] sdAvailable = {false,false};
	private static boolean mExternalStorageAvailable = false;
    private static boolean mExternalStorageWriteable = false;
    
    private static SharedPreferences appPrefs;
    private static final String urlDbTot = "http://data.appvendor.example/data/databases";
    private static final String urlDb= "http://data.appvendor.example/data/databases";
    private static final String urlArchives = "http://data.appvendor.example/data/archives";
    private static final String urlLdpi = "http://data.appvendor.example/data/artworks/ldpi";
    private static String urlMdpi = "http://data.appvendor.example/data/artworks/mdpi";
    private static final String urlStats="http://stats.appvendor.example";
  
    private static boolean doNotKeepData=false;
    /**
     * initSDDir computes these; every folder except SDCardRoot and fdirVelvoria is built under
     * fdirApp, so a custom root moves all of them together.
     */
    private static File SDCardRoot, fdirVelvoria, fdirApp,
    	fdirMdpi, fdirMdpi_temp,
    	fdirHdpi, fdirHdpi_temp,
    	fdirLdpi, fdirLdpi_temp, 
    	fdirDB, fDB, 
    	fdirExplore;
	private Button btn;
	
	private static String extension_dir_temp="_temp";
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item has order 0, so they appear in the order they are added.
		menu.add(0,MENU_INFO,0, getString(R.string.informations)).setIcon(android.R.drawable.ic_menu_info_details);
	    menu.add(0,MENU_FOLDER,0, getString(R.string.open)).setIcon(R.drawable.icon_folder);
	    menu.add(0,MENU_SHARE,0, getString(R.string.share)).setIcon(R.drawable.icon_share);    
	    menu.add(0,MENU_AFFICHER_FULLSCREEN,0,getString(R.string.fullscreen)).setIcon(R.drawable.icon_fullscreen);
	    menu.add(0,MENU_QUIT,0,getString(R.string.back)).setIcon(android.R.drawable.ic_menu_revert); 	
	    
	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	// Each handled id sets this; any other id returns false so the system can handle it.
	boolean return_true = false;
	switch (item.getItemId()) {	
	case MENU_INFO:
		return_true=true;
       launchInfos();
		break;
	case MENU_QUIT:
		return_true=true;
     finish();
		break;
	case MENU_AFFICHER_FULLSCREEN:
		boolean main_fullscreen = true; 
		// fullscreenDisplayOk falls back to mainFullscreen, which falls back to true. On a fresh
		// install the first toggle therefore reads true, stores false and takes the else branch,
		// leaving fullscreen.
		main_fullscreen= appPrefs.getBoolean("mainFullscreen", true);
		boolean fullscreenOk = appPrefs.getBoolean("fullscreenDisplayOk", main_fullscreen);
 		SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putBoolean("fullscreenDisplayOk", !fullscreenOk);
        prefsEditor.commit();
 		// Tests the value from before the toggle. Both flags are changed in each branch because
 		// FLAG_FORCE_NOT_FULLSCREEN would otherwise win over FLAG_FULLSCREEN.
 		if (!fullscreenOk) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		}
 		
		return_true=true;
		break;
	case MENU_FOLDER:
		return_true=true;
        launchOpen();
		break;
	case MENU_SHARE:
		return_true=true;		     	
         launchshareObject(imageDescr_share);
 	break;
	}
	if (return_true) {
		return true;
	}
	return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later at the end of
		// the layout setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
		// Display sizes are in pixels and are stored in static fields.
		displayWidth = display.getWidth(); 
		displayHeight = display.getHeight();
		
		Bundle objetbunble = this.getIntent().getExtras();
		
		// Each key comes from the caller; a missing key leaves its field null, and string
		// concatenation then renders a null imageDescr as the text "null".
		InfoPasse = objetbunble.getString("item");
		nomImg = objetbunble.getString("name");
		complete_path = objetbunble.getString("complete_path");
		imageTitle = objetbunble.getString("title");
		imageDescr = objetbunble.getString("descr");
		imageDescr_share = objetbunble.getString("descr_share");
		// Must be set before the preference reads below; initLocale and initSDDir assign the same
		// default preferences again.
		appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean setFullscreen = appPrefs.getBoolean("mainFullscreen", true);
		if (setFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}  	


		doNotKeepData = appPrefs.getBoolean("doNotKeepData", true);
		
		initLocale(this);
		
	    // Sets fdirExplore, which is used below to find the image. It creates folders only on
	    // writable storage, but the paths are set either way.
	    initSDDir();
	       
		RelativeLayout relativeLayout = new RelativeLayout(this);
		webview = new WebView(this);
		webview.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
				}
	});
		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Black button placed under the WebView in the RelativeLayout; the long-press handler uses
		// it as the anchor for the quick-action popup.
		btn = new Button(this);
		btn.setBackgroundColor(Color.BLACK);
		relativeLayout.addView(btn);
		relativeLayout.addView(webview, webViewLayoutParams);
		
	RelativeLayout.LayoutParams zoomControlsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	zoomControlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	zoomControlsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	WebSettings webSettings = webview.getSettings();
	webSettings.setSupportZoom(true); // Enables the built in zoom controls in the WebView	
	webSettings.setBuiltInZoomControls(true);
	webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	webSettings.setLightTouchEnabled(true);
	// A wide viewport with a 100 percent initial scale shows the image at its own size, and the
	// built-in zoom lets the user scale it.
	webSettings.setUseWideViewPort(true);
	webview.setInitialScale(100);
	webview.setDrawingCacheEnabled(true);
	webview.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);

	String nom = nomImg;
	File f_inter = fdirExplore;
	File f_inter_dir = fdirExplore;
	
	// File joins the child path to the parent, so the leading slash still gives explore/<name>.
	f_inter = new File(fdirExplore,"/"+nomImg);
	if (doNotKeepData) {}
    String testUriFile="";
    boolean check_exists=f_inter.exists();
	// Fall back to the default background when the image is not on storage
	if (!check_exists) {
	// The img src is relative, so this name is also looked up in the explore folder through the
	// base URL below.
	nom = "main_bg";
	}
	// nom and imageDescr are inserted as-is, so markup or links inside the description render as
	// HTML. The white text is meant for the transparent background set below.
	String html = "<html><body link='#FFFF00'><center><img src=\"" + nom + "\"><br><br><center><font color='white'>" + imageDescr+"</font></center></body></html>";	
	String temp = "file://"+f_inter_dir.toString();
	temp = temp.replace("mnt/", "");
	webview.loadDataWithBaseURL(temp+"/",html, "text/html", "utf-8","");
	
	webview.setBackgroundColor(Color.TRANSPARENT);
	
	// The detector only sees touches that reach the activity's onTouchEvent, meaning touches no
	// view consumed.
	mGestureDetector = new GestureDetector(this, new LearnGestureListener());
	 setContentView(relativeLayout);
	
	// A long press on the web view opens the quick-action popup. The gesture listener's
	// onLongPress, which closes the activity, only fires for touches that reach the activity
	// itself.
	webview.setOnLongClickListener(new View.OnLongClickListener() {
		  @Override
		  public boolean onLongClick(View v) {
			  launchQuickActionImageItem(btn);
		    return true;
		  }
		});
	
	
 	
	}
	
	
	/**
	 * Asks whether to copy the share description. The choice is saved as copy_description (0 =
	 * copy, 1 = don't) and is preselected next time. OK copies the text when the choice is 0, then
	 * calls launchEdit, which ends the activity; Back does nothing.
	 */
	private void launchEdit_init()	{
		sendTrackerEvent("click", "input", "display_menu_edit", 0);
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		 CharSequence[] array = {getString(R.string.copy_description),getString(R.string.copy_no)};
		
		 builder.setSingleChoiceItems(array,appPrefs.getInt("copy_description", 0),new DialogInterface.OnClickListener() {
		       	        public void onClick(DialogInterface dialog, int which) {
		       	         SharedPreferences.Editor prefsEditor = appPrefs.edit();
		       	         prefsEditor.putInt("copy_description", which);
		       	         prefsEditor.commit();                                
		       	          }}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
				    	       // Reads the saved preference rather than the dialog state, which
				    	       // works because every tap on a choice is committed at once.
				    	       if (appPrefs.getInt("copy_description", 0)==0) {
									copyToClipBoard (imageDescr_share);
									printToast(getString(R.string.description_copied));
				    	       }

					    	   
					    	   launchEdit();
				    	   }})
		    	           .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
		    	               public void onClick(DialogInterface dialog, int id) {
		    	               
		    	           }
		        }).create().show();
	}

	
	
	
	   private void launchInfos()
	    { sendTrackerEvent("click", "input", "display_menu_info", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Shows the title in orange, then the description, both parsed as HTML. The movement
			// method is set after show() because the message view exists only then, and it makes
			// links in the description clickable.
			builder.setMessage(Html.fromHtml("<font color='#FE9A2E'>"+imageTitle+"</font><br/><br/>"+imageDescr));
		final AlertDialog dialog = builder.create();
		dialog.show();
		((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	    }

		/**
		 * Builds three actions and shows them in a popup anchored to v. Clicks are dispatched by
		 * position, which matches both the order the items are added and the ids given to
		 * ActionItem.
		 */
		public void launchQuickActionImageItem(View v) {
	    	            
	    	 final String[] items = {getString(R.string.infos),
	    			 getString(R.string.open_in_folder),
	    			getString(R.string.share),
	    			};
		
		    ActionItem infoItem 	= new ActionItem(0, items[0], getResources().getDrawable(R.drawable.icon_info_tiny));
	        ActionItem folderItem 	= new ActionItem(1, items[1], getResources().getDrawable(R.drawable.icon_folder_tiny));
	        ActionItem shareItem 	= new ActionItem(2, items[2], getResources().getDrawable(R.drawable.icon_share));

	        
	        final QuickAction mQuickAction 	= new QuickAction(this);
	        
	        mQuickAction.addActionItem(infoItem);
	        mQuickAction.addActionItem(folderItem);
	        mQuickAction.addActionItem(shareItem);

	        //Set listener for action item clicked
	        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {				
					ActionItem actionItem = mQuickAction.getActionItem(pos);
					// This pos parameter hides the static pos field of the activity.
					switch (pos) {
					case 0:
						launchInfos();
						break;
					case 1:
						launchOpen();
						break;
					case 2:				
						launchshareObject(imageDescr_share);
							break;
						}
				}
			});			
			mQuickAction.show(v);
	        
	        mQuickAction.setAnimStyle(4);
	        
	    }

		  private void setLog(String str) {    
			  if (DEBUG_ACTIVATED) Log.i(TAG, "############" + str);
			  }

private void launchOpen()
{
  boolean check_exists=false;
	File f_inter_dir = new File(fdirExplore,"/"+nomImg);
	check_exists = f_inter_dir.exists();
	 		setLog("#######display:" + f_inter_dir.toString() + "###"+check_exists);
	if (check_exists) {

	Intent intent = new Intent();
	intent.setAction(android.content.Intent.ACTION_VIEW);
	File file = new File(f_inter_dir.toString());	

	intent.setDataAndType(Uri.fromFile(file),"image/*");
	startActivity(intent);
	} else {
		printToast(getString(R.string.nothing_to_show));
	}	        
    // The label records whether the file existed, for example "display_menu_folder_true".
    sendTrackerEvent("click", "input", "display_menu_folder_"+String.valueOf(check_exists), 0);
}	        
 
	/**
	 * Saves the path under edit_image_path and also returns it in the result intent with code 111,
	 * then closes the activity so a caller that started it for a result receives both.
	 */
	private void launchEdit()
	{   
		
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString("edit_image_path", complete_path);
		editor.commit();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("complete_path",complete_path);
		setResult(RESULT_EDIT_IMAGE,returnIntent);   
		  
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches no view consumed are passed to LearnGestureListener.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * A long press closes the activity and a single tap is consumed; all other gestures keep the
	 * SimpleOnGestureListener defaults.
	 */
	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent ev)
		{
			return true;
		}
		@Override public void  onShowPress(MotionEvent ev) {return;}
		@Override public void  onLongPress(MotionEvent ev) 
		{
		finish();
		}
		
	}
	
	@Override
	public void onStop() {	  
	        super.onStop();
	        
	        // Any exception from the analytics library is swallowed so that stopping the activity
	        // does not fail.
	        try {EasyTracker.getInstance(this).activityStop(this);} catch (Exception e) {}
	}

	@Override
	public void onStart() {
	        super.onStart();
	      
	        // onStart runs after onCreate, so appPrefs is already set. tracker is non-null only
	        // when sendStats is on, which is the default; otherwise sendTrackerEvent does nothing.
	        if (appPrefs.getBoolean("sendStats", true)) {
	            EasyTracker.getInstance(this).activityStart(this);
	    	    tracker = EasyTracker.getInstance(this);
	        } else tracker=null;
	        
	}
    
    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so an
     * overflow menu button shows even on devices with a hardware menu key. getDeclaredField throws
     * if the field is absent, and that exception is printed and ignored.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                        menuKeyField.setBoolean(config, false);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    
    private void copyToClipBoard (String myText) {
    	// "sapiens" becomes the ClipData label on the newer clipboard API.
    	copyToClipBoard(myText, "sapiens");
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyToClipBoard (String myText, String extra_text) {
    // Before Honeycomb only the text ClipboardManager exists; the TargetApi annotation covers the
    // ClipData branch for lint.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {	
    	android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
        clipboard.setText(myText);
    } else {				    
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
          ClipData clip = ClipData.newPlainText(extra_text, myText);
          clipboard.setPrimaryClip(clip);
    }
    }
    
  private boolean launchshareObject(String img_infos){
    String data_infos_share = img_infos;
    Intent iMail = new Intent(Intent.ACTION_SEND);
    iMail.setType("image/*");
    String myText = ""+data_infos_share;
    copyToClipBoard (myText);
    
    printToast(getString(R.string.copied_text));
    
    File fMail = null;
    boolean okRead = true;
    String state = Environment.getExternalStorageState();
	boolean noText = false;
	String temp_msg="";
	File fMail_orig= null;
	boolean loadStream = false;
	
	// Either a read-write or a read-only mount is enough, because the file only needs to be read.
	if (Environment.MEDIA_MOUNTED.equals(state)) {        
         okRead = true;
} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {        
		 okRead = true;
} else {	//could not be done                                                        
	     okRead = false;
}

if (okRead) {         	
	  
	fMail = new File(complete_path);
    fMail_orig = fMail;
	if (doNotKeepData) {}    		    	
	boolean check_exists=fMail.exists();
	if (doNotKeepData && !check_exists) {
		if (fMail_orig.exists()) fMail = fMail_orig;
	}		

	// Note added after the description in EXTRA_TEXT. With an attachment the text is description +
	// "\n\n" + share_info_painting; without one it is description + "\n\n" +
	// share_no_attachment_available.
	temp_msg = "\n\n";
    if (fMail.exists()) {
     	loadStream = true;
    } else {	 
		temp_msg = temp_msg+getString(R.string.share_no_attachment_available);
	 }  	
}

if (loadStream) {
	final File fTemp = fMail;
	if (fTemp!=null) {
	     Uri U = Uri.fromFile(fTemp);
	 	temp_msg =
	 	temp_msg+getString(R.string.share_info_painting);
	     iMail.putExtra(android.content.Intent.EXTRA_STREAM, U);
	} else {
		Log.i(TAG, "############################### Error Uri null 9887");
	}
}

iMail.addCategory(android.content.Intent.CATEGORY_DEFAULT);
// SMS apps read sms_body, which gets the description without the attachment note.
iMail.putExtra("sms_body", myText);	
// noText is never set to true in this method, so the text and subject are always added.
if (!noText) {iMail.putExtra(Intent.EXTRA_TEXT, myText + temp_msg);
iMail.putExtra(android.content.Intent.EXTRA_SUBJECT,
	getString(R.string.share_painting_subject));
}
		
try {
	// Failures to start the chooser are caught, logged and shown as a generic error toast.
	startActivity(Intent.createChooser(iMail, getString(R.string.mail_sharing_title)));
  } catch(Exception e) {
     Log.i(TAG, "########### Error - sharing:"+e.toString());
     Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
  }              
return true;            	
}    

  /**
   * Turns the storage state into the two static flags and returns the shared static array, so each
   * call overwrites the result of the previous one.
   */
  private boolean[] checkSD() {
	    String state = Environment.getExternalStorageState();

	    if ((Environment.MEDIA_MOUNTED.equals(state)) )  {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    sdAvailable[0] = mExternalStorageAvailable;
	    sdAvailable[1] = mExternalStorageWriteable;		      
		return sdAvailable;
	}

  private boolean initSDDir() {
	    checkSD();
		boolean result=false;
		// Paths are computed whether or not storage is mounted; only the folder creation below
		// depends on that.
		SDCardRoot = Environment.getExternalStorageDirectory();
		fdirVelvoria = new File(SDCardRoot, "/appvendor");
		fdirApp = new File(fdirVelvoria, "/sapiens");
		// Must run after fdirApp gets its default and before the subfolders are built, because a
		// custom path replaces fdirApp and every subfolder below is derived from it. fdirVelvoria
		// always keeps the default location.
		setDefaultPath("");
	    fdirHdpi = new File (fdirApp, "/hdpi");
		fdirMdpi = new File (fdirApp, "/mdpi");
		fdirExplore = new File (fdirApp, "/explore");
		fdirLdpi = new File (fdirApp, "/ldpi");
    	fdirDB = new File (fdirApp, "/databases");
    	// Path of the sapiens file inside the databases folder; only the folder is created here.
    	fDB = new File (fdirDB, "/sapiens");
    	
		if (doNotKeepData) {}    	

		try {
			// mkdirs also creates missing parents. result is true once this pass runs, even if
			// some mkdirs call fails, because their return values are ignored.
			if (mExternalStorageWriteable) {
		    	if (!fdirVelvoria.exists()) fdirVelvoria.mkdirs();  
		    	if (!fdirApp.exists()) fdirApp.mkdirs();  
		    	if (!fdirHdpi.exists()) fdirHdpi.mkdirs();  
		    	if (!fdirExplore.exists()) fdirExplore.mkdirs();  
		    	if (!fdirMdpi.exists()) fdirMdpi.mkdirs();  
		    	if (!fdirLdpi.exists()) fdirLdpi.mkdirs();  
		    	if (!fdirDB.exists()) fdirDB.mkdirs();
				result = true;
			} else result = false;
		} catch (Exception e) {		
			setLog("########## error in creating storage dir 9743");		
			result = false;
		}
		return result;
  }
    /**
     * An empty argument means read mode: if customPathEnabled is set and customPath is not empty,
     * fdirApp is replaced. A non-empty argument only saves it as the enabled custom path and
     * leaves fdirApp unchanged until initSDDir runs again.
     */
    private void setDefaultPath (String myPath) {
    	appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	boolean customPathEnabled = appPrefs.getBoolean("customPathEnabled", false);
		
		if (myPath.equals("")) {
			if (customPathEnabled) {
				String customPath = appPrefs.getString("customPath", "");
				if (!customPath.equals("")) {
					fdirApp = new File (customPath) ;
				}
			}
		} else {
			 SharedPreferences.Editor prefsEditor = appPrefs.edit();
			 prefsEditor.putString("customPath", myPath);
			 prefsEditor.putBoolean("customPathEnabled", true);
			 prefsEditor.commit();            
		}
    }
 
  private void printToast(String StringInput) {
	  printToast(StringInput, Toast.LENGTH_SHORT);
  }
  
  /**
   * Inflates a custom toast layout with the app icon and the text, shown at the bottom. If
   * inflation returns null, it shows a plain system toast instead.
   */
  private void printToast(String StringInput, int duration) {
	    LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.layout_toast,
		                               (ViewGroup) findViewById(R.id.toast_layout_root));
		if (layout!= null) {
		    ImageView image = (ImageView) layout.findViewById(R.id.imgToast);
		    image.setImageResource(R.drawable.icon_tiny);
		    TextView txtToast = (TextView) layout.findViewById(R.id.txtToast);
		    txtToast.setText(StringInput);
		    Toast toast = new Toast(this);
		    toast.setGravity(Gravity.BOTTOM, 0, 0);
		    toast.setDuration(duration);
		    toast.setView(layout);
		    toast.show();
		} else {Toast.makeText(this, StringInput, duration).show();}
  }        	    
    private boolean initLocale (Context ctx) {
		try {
			// code_FR starts true and is only ever set to false here, when the device language is
			// not French.
			if (!ctx.getResources().getConfiguration().locale.getLanguage().equals("fr")) {
				 code_FR=false;
			}
			appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
			String changeLang = appPrefs.getString("language","");
			if (changeLang.equals("Francais")) {
			} else if (changeLang.equals("English")) {
			}
		} catch (Exception e) {setLog("language error:" + e.toString());}	
		return true;
    }
    
    /**
     * Example: the label "display_menu_info" is sent as "display_menu_info_amz" when
     * amazon_activated is true. Nothing is sent while tracker is null, and any exception is
     * swallowed.
     */
    private void sendTrackerEvent (String cat, String action, String label, long value) {
    	try {
            String suff="";
            if (amazon_activated) 
            	suff="_amz";
            
            if (tracker!=null)
            tracker.send(MapBuilder
                    .createEvent(cat, action, label+suff, value)
                    .build());
        	} catch (Exception e) {}
    }
    
} //end class
