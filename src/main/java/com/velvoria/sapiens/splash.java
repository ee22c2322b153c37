/*
 * Asks for the database to be copied in when checkDataBase reports it absent, then opens
 * main_pager and finishes, so Back does not return here.
 */
package com.velvoria.sapiens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. On the first start the database is missing: it is installed from the assets (README
 * copied, zip unzipped into the databases folder). Then main_pager is opened.
 */
public class splash extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DBAdapter db = new DBAdapter(this);
		if (!db.checkDataBase()) {
			db.copyDataBase();
		}
		db.close();

		startActivity(new Intent(this, main_pager.class));
		finish();
	}
}
