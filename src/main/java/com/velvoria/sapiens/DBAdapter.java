package com.velvoria.sapiens;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBAdapter extends SQLiteOpenHelper {

	private static final String TAG = "sapiens_db";

	public static final int DATABASE_VERSION = 10;
	private static final String DATABASE_NAME = "sapiens";
	private static final String DATABASE_TABLE_MAIN = "main";
	private static final String DATABASE_TABLE_INFOS = "infos";
	private static final String DATABASE_TABLE_RESSOURCES = "ressources";

	public static final String KEY_ROWID_MAIN = "_id";
	private static final String KEY_VERSION_INFOS = "version";

	public static final String KEY_ROWID_RESSOURCES = "_id";

	// 01 - MAIN table
	public static String column_name_var = "name_var";
	public static String column_title = "title";
	public static String column_species_var = "species_var";
	public static String column_species = "species";
	public static String column_subspecies_var = "subspecies_var";
	public static String column_subspecies = "subspecies";
	public static String column_common_name = "common_name";
	public static String column_temporal_range = "temporal_range";
	public static String column_temporal_range_var = "temporal_range_var";
	public static String column_date_start = "date_start";
	public static String column_date_end = "date_end";
	public static String column_date_about = "date_about";
	// scientific parts
	public static String column_sci_kingdom = "sci_kingdom";
	public static String column_sci_phylum = "sci_phylum";
	public static String column_sci_subphylum = "sci_subphylum";
	public static String column_sci_class = "sci_class";
	public static String column_sci_subclass = "sci_subclass";
	public static String column_sci_order = "sci_order";
	public static String column_sci_suborder = "sci_suborder";
	public static String column_sci_parvorder = "sci_parvorder";
	public static String column_sci_superfamily = "sci_superfamily";
	public static String column_sci_family = "sci_family";
	public static String column_sci_subfamily = "sci_subfamily";
	public static String column_sci_tribe = "sci_tribe";
	public static String column_sci_subtribe = "sci_subtribe";
	public static String column_sci_genus = "sci_genus";
	public static String column_sci_species = "sci_species";
	public static String column_sci_subspecies = "sci_subspecies"; 
	// scientific name
	public static String column_sci_binomial_name = "sci_binomial_name";
	public static String column_sci_binomial_ref = "sci_binomial_ref";
	// location
	public static String column_location = "location";
	// informations
	public static String column_basic_info = "basic_info";
	public static String column_discovery_info = "discovery_info";
	public static String column_information = "information";
	public static String column_sources = "sources";
	
	// 02 - RESSOURCES (media files) table
	public static String column_ressources_target_data = "target_data";
	public static String column_ressources_related_target_data = "related_target_data";
	// Common to DATABASE_TABLE_MAIN
	public static String column_ressources_name_var = "name_var";
	public static String column_ressources_title = "title";
	public static String column_ressources_sci_ref = "sci_ref";
	public static String column_ressources_sci_age = "sci_age";
	public static String column_ressources_sci_age_var = "sci_age_var";
	public static String column_ressources_sci_age_start = "sci_age_start";
	public static String column_ressources_sci_age_end = "sci_age_end";
	public static String column_ressources_location = "location";
	public static String column_ressources_location_discovery = "discovery_location";
	public static String column_ressources_location_discovery_var = "discovery_location_var";
	// specific to DATABASE_TABLE_RESSOURCES
	public static String column_ressources_information = "information";
	public static String column_ressources_permission = "permission";
	public static String column_ressources_sources = "sources"; 
	
	
	private static File SDCardRoot, fdirVelvoria, fdirSapiens, fdirHdpi, fdirMdpi, fdirLdpi, fdirDB, fDB;
	private static String DATABASE_PATH = "";
	private static SharedPreferences sapiensPrefs;
	private final Context context;
	private static boolean[] sdAvailable = { false, false };
	private static boolean mExternalStorageAvailable = false,
			mExternalStorageWriteable = false;
	private static boolean dbExist;
	private SQLiteDatabase db;

	/**
	 * Returns the same shared static array on every call: [0] means readable and [1] means
	 * writable.
	 */
	private boolean[] checkSD() { // Verifying SD card available or not
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { // SD status: available
														// and read/write
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be external storage are not
			// available or are corrupt.
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		sdAvailable[0] = mExternalStorageAvailable;
		sdAvailable[1] = mExternalStorageWriteable;
		return sdAvailable;

	}

	/**
	 * Order matters: setDefaultPath("") runs after fdirSapiens is set, so an enabled custom path
	 * replaces it before the hdpi, mdpi, ldpi and databases folders are derived from it.
	 * fdirVelvoria is still created under the card root even when a custom path is used.
	 */
	private boolean initSDDir() {
		boolean storagePrepared  = false;
		checkSD();
		SDCardRoot = Environment.getExternalStorageDirectory();
		fdirVelvoria = new File(SDCardRoot, "/velvoria");
		fdirSapiens = new File(fdirVelvoria, "/sapiens");
		setDefaultPath("");
		fdirHdpi = new File(fdirSapiens, "/hdpi");
		fdirMdpi = new File(fdirSapiens, "/mdpi");
		fdirLdpi = new File(fdirSapiens, "/ldpi");
		fdirDB = new File(fdirSapiens, "/databases");
		fDB = new File(fdirDB, "/sapiens");
		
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
				
				// True whenever the card is writable, because the results of mkdirs() are not
				// checked. The folders are only created when the card is writable.
				storagePrepared = true;
			}
		
		} catch (Exception e) {
			Log.i(TAG, "########## error in creating storage dir");		
		}
		return storagePrepared;

	}
	
	/**
	 * With an empty argument, this reads the saved custom path and applies it to fdirSapiens. A
	 * non-empty path is only saved and switched on; fdirSapiens is not changed until initSDDir
	 * runs again.
	 */
	private void setDefaultPath(String myPath) {
		
		sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		final boolean customPathEnabled = sapiensPrefs.getBoolean("customPathEnabled", false);
		
		if (myPath.equals("")) {
		
			if (customPathEnabled) {
				final String customPath = sapiensPrefs.getString("customPath", "");
				if (!customPath.equals("")) {
					fdirSapiens = new File(customPath);
				}
			} 
		} else {
			SharedPreferences.Editor prefsEditor = sapiensPrefs.edit();
			prefsEditor.putString("customPath", myPath);
			prefsEditor.putBoolean("customPathEnabled", true);
			prefsEditor.commit();
		}
	}

	public DBAdapter(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = ctx;
		
		Log.i(TAG, "initialisation DB");
		initSDDir();
		
		// Derived from fdirDB, which may sit under a custom path. For example, with no custom path
		// this gives "<card root>/velvoria/sapiens/databases/", and open() then uses
		// ".../databases/sapiens". The fields are static, so every new instance overwrites them.
		DATABASE_PATH = fdirDB.toString() + "/" ;		
		
	}

	/**
	 * Copies the zipped database and its README from the assets folder
	 * to the storage directory, then unzips the database there.
	 *
	 * @return false if copying failed
	 */
	public boolean copyDataBase() {
		// An exception from the asset copy step, or an error while unzipping, sets this to false
		// and shows the error message instead of the installed one.
		boolean value_return;
		try {
			value_return = true;
		  
		  // Paths of the copies
		  String outFileName = DATABASE_PATH + "sapiens.zip"; 
		  String outFileNameGNU = DATABASE_PATH + "README.txt";
		 
		  //Open the empty db (zip) as the output stream 
		  OutputStream databaseOutput = new FileOutputStream(outFileName); 
		  OutputStream databaseOutputGNU = new FileOutputStream(outFileNameGNU); 
		  
		  //transfer bytes from the inputfile to the outputfile
		  byte[] buffer = new byte[1024]; 
		  int length; 
	  
		  //Open your local db as the input stream from the assets folder 
		  InputStream databaseInput = context.getAssets().open("databases/sapiens.zip"); 
		  InputStream databaseInputGNU = context.getAssets().open("databases/README.txt"); 
			  
		  // The README is copied first and the zip second. Both reuse the same 1024-byte buffer.
		  while ((length = databaseInputGNU.read(buffer))>0){ 
			  databaseOutputGNU.write(buffer, 0, length); 
		  } 
		  
		  while ((length = databaseInput.read(buffer))>0){ 
		    databaseOutput.write(buffer, 0, length); 
		  } 
		  
		  //Close the streams 
		  databaseOutput.flush(); 
		  databaseInput.close(); 
		  databaseOutputGNU.flush(); 
		  databaseInputGNU.close(); 		  
		  databaseOutput.close(); 
		  databaseOutputGNU.close();
		  
		  File fzip = new File(fdirDB, "/sapiens.zip");
		  
		  
		  //Unzip the db to the SD Card
		  String zipDir = fzip.toString();			
		  String outDir = fdirDB.toString();

			try
			{
		        FileInputStream fis = new FileInputStream(zipDir);
		        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		        ZipEntry ze;			        

		        int size;
		        byte[] buffer_zip = new byte[4096];

		        String zipEntryName;		    
		        
		        // Each entry is written directly to the databases folder under its own name, and
		        // an existing file with that name is overwritten.
		        while ((ze = zis.getNextEntry()) != null)
		        {
		            zipEntryName = ze.getName();

		            final File file = new File(outDir + "/" + zipEntryName);

		            OutputStream fos = new FileOutputStream(file);
		            BufferedOutputStream bos = new BufferedOutputStream(fos, buffer_zip.length);
		            while ((size = zis.read(buffer_zip, 0, buffer_zip.length)) != -1)
		            {
		                bos.write(buffer_zip, 0, size);
		            }
	                
		            bos.flush();
		            bos.close();		          
		        }
		        zis.close();		        
		    }
		    catch (FileNotFoundException e) { value_return = false; }
		    catch (IOException e) { value_return = false; }
			
		   // Delete the zipped database
		   if(fzip.exists()) fzip.delete();
		  
		  
		  Toast.makeText(context, context.getString(value_return ? R.string.database_installed : R.string.error), Toast.LENGTH_SHORT).show();
	
	
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
			value_return = false;
		}
		return value_return;
	} 

	/*
	 * Nothing to create: the database is copied from the assets
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {		
	}
	

	/**
	 * This drops main and ressources but keeps infos. Because onCreate is empty, nothing is
	 * rebuilt afterwards. open() and checkDataBase() open the file by path and bypass the helper,
	 * so these callbacks only run when the helper's getReadableDatabase or getWritableDatabase is
	 * used.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MAIN);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RESSOURCES);
		onCreate(db);
	}

	/*
	 * Opens data base
	 */
	 public void open() throws SQLException{ 
		  //Open the database
		String myPath = DATABASE_PATH + "sapiens";
		// Opens the file for reading and writing. NO_LOCALIZED_COLLATORS skips the locale setup
		// that would otherwise need an android_metadata table in the copied file. This throws if
		// the file is missing, so call checkDataBase first.
		db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS); 
	 }
	 
	 /**
	  * Checks if the database is opened
	  */
	 public boolean isOpen(){
		 // Needs open() to have been called first; before that, db is null.
		 boolean open = db.isOpen();
		 return open;
	 }

	/**
	 * Checks that the database exists and can be opened.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	public boolean checkDataBase() {
		SQLiteDatabase application_db = null;
		try {
			String myPath = DATABASE_PATH + "sapiens";
			application_db = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			// database does't exist yet.
		}

		if (application_db != null) {
			application_db.close();
		}

		return application_db != null;
	}

	/*
	 * Closes data base
	 */
	@Override
	public synchronized void close() {
		// The handle from open() is separate from the helper's own database, so both must be
		// closed.
		if (db != null) {
			db.close();
		}		
		super.close();
	}

	/**
	 * Queries on the main table
	 */
	public Cursor getQueryCustomMain(String[] cols, String condition, String order) {
		// The condition is inserted as raw SQL with no selection arguments, so callers must quote
		// values themselves, as getQueryMainSimpleRandom does with sqlEscapeString. Every query in
		// this class is DISTINCT.
		return db.query(true, DATABASE_TABLE_MAIN, cols, condition, null, null, null, order, null); 
	}
	
	public Cursor getQueryMainSimple(String requete, String order) {
		String[] cols = new String[] {KEY_ROWID_MAIN,
				column_name_var,
				column_title,
				column_species_var,
				column_species,
				column_subspecies_var,
				column_subspecies,
				column_common_name,
				column_temporal_range,
				column_temporal_range_var,
				column_date_start,
				column_date_end,
				column_date_about,
				column_sci_binomial_name,
				column_sci_binomial_ref,
				column_location};
		return db.query(true, DATABASE_TABLE_MAIN, cols, requete, null, null, null, order, null); 
	}
	
	public String getQueryRandom(){
		
		String[] cols = new String[] {KEY_ROWID_MAIN,
				column_name_var};	
		String temp = null;
		// Ordering by random() with a limit of "1" returns a single random row. The method returns
		// null when the table is empty or when that row's name_var is NULL.
		Cursor c = db.query(true, DATABASE_TABLE_MAIN, cols, null, null, null, null, "random()", "1");
		if (c != null) {
			int idColumnVar = c.getColumnIndex(column_name_var);
			if (c.moveToNext()) {
				temp = c.getString(idColumnVar);				
			}		
			c.close();
		}		
		return temp;
	}
	
	// returns a cursor with the content specified at several columns
	public Cursor getQueryMisc(String[] cols, String req) {
		
		Cursor c = db.query(true, DATABASE_TABLE_MAIN, cols, req, null, null, null, null, null);
		
		return c;
	}
	
	// returns a cursor with all the columns of a random entry
	public Cursor getQueryMainSimpleRandom() {
		
		// just here to pick a random fossil
		String varname = getQueryRandom();
		String req = null;
		// If no name was found, req stays null and getQueryMain returns every row. That cursor is
		// empty only when the table itself is empty.
		if (varname != null) {
			req = column_name_var + "=" + DatabaseUtils.sqlEscapeString(varname);
		}			
		return getQueryMain(req, null);
		
	}
	
	public Cursor getQueryMain(String requete, String order) {
		String[] cols = new String[] {KEY_ROWID_MAIN,
				column_name_var,
				column_title,
				column_species_var,
				column_species,
				column_subspecies_var,
				column_subspecies,
				column_common_name,
				column_temporal_range,
				column_temporal_range_var,
				column_date_start,
				column_date_end,
				column_date_about,
				column_sci_kingdom,
				column_sci_phylum,
				column_sci_subphylum,
				column_sci_class,
				column_sci_subclass,
				column_sci_order,
				column_sci_suborder,
				column_sci_parvorder,
				column_sci_superfamily,
				column_sci_family,
				column_sci_subfamily,
				column_sci_tribe,
				column_sci_subtribe,
				column_sci_genus,
				column_sci_species,
				column_sci_subspecies,
				column_sci_binomial_name,
				column_sci_binomial_ref,
				column_location,
				column_basic_info,
				column_discovery_info,
				column_information,
				column_sources};
		return db.query(true, DATABASE_TABLE_MAIN, cols, requete, null, null, null, order, null);
	}
	
	
	/**
	 * Query Methods for Ressource information
	 */
	public Cursor getQueryRessources(String requete, String order) {
		// The ressources table reuses several column names from main, such as name_var, title,
		// location, information and sources.
		String[] cols = new String[] {KEY_ROWID_RESSOURCES,
				column_ressources_target_data,
				column_ressources_related_target_data,
				column_ressources_name_var,
				column_ressources_title,
				column_ressources_sci_ref,
				column_ressources_sci_age,
				column_ressources_sci_age_var,
				column_ressources_sci_age_start,
				column_ressources_sci_age_end,
				column_ressources_location,
				column_ressources_location_discovery,
				column_ressources_location_discovery_var,
				column_ressources_information,
				column_ressources_permission,
				column_ressources_sources
				
				};
		return db.query(true, DATABASE_TABLE_RESSOURCES, cols, requete, null, null, null, order, null);
	}
	
	public Cursor getVersion() throws SQLException {		
		// KEY_ROWID_MAIN is reused here because infos also keys its rows on "_id".
		Cursor mCursor = db.query(true, DATABASE_TABLE_INFOS, new String[] { 
		KEY_ROWID_MAIN, KEY_VERSION_INFOS }, null, null, null, null, null, null);
		return mCursor;		
	}

}
