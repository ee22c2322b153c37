/*
 * Reads the key left in default SharedPreferences under "req_main", fetches that row through
 * DBAdapter and shows every column listed in fields in one TextView. Each column appears on its
 * own line as a bold label, a colon and the value, rendered from HTML. When its view is built, the
 * page registers its tag with main_pager, so other pages can find it and call loadData again for
 * another row.
 */
package com.velvoria.sapiens;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Page 1 of main_pager: every field of one species, each with its label.
 */
public class main_details extends Fragment {

	private static final String TAG = "sapiens_details";

	// column, display name
	private static final String[][] fields = {
			{DBAdapter.column_title, "Name"},
			{DBAdapter.column_species, "Species"},
			{DBAdapter.column_subspecies, "Subspecies"},
			{DBAdapter.column_common_name, "Nickname"},
			{DBAdapter.column_temporal_range, "Temporal range"},
			{DBAdapter.column_date_start, "Start (y)"},
			{DBAdapter.column_date_end, "End (y)"},
			{DBAdapter.column_date_about, "About (y)"},
			{DBAdapter.column_sci_kingdom, "Kingdom"},
			{DBAdapter.column_sci_phylum, "Phylum"},
			{DBAdapter.column_sci_subphylum, "Subphylum"},
			{DBAdapter.column_sci_class, "Class"},
			{DBAdapter.column_sci_subclass, "Subclass"},
			{DBAdapter.column_sci_order, "Order"},
			{DBAdapter.column_sci_suborder, "Suborder"},
			{DBAdapter.column_sci_parvorder, "Parvorder"},
			{DBAdapter.column_sci_superfamily, "Superfamily"},
			{DBAdapter.column_sci_family, "Family"},
			{DBAdapter.column_sci_subfamily, "Subfamily"},
			{DBAdapter.column_sci_tribe, "Tribe"},
			{DBAdapter.column_sci_subtribe, "Subtribe"},
			{DBAdapter.column_sci_genus, "Genus"},
			{DBAdapter.column_sci_species, "Species"},
			{DBAdapter.column_sci_subspecies, "Subspecies"},
			{DBAdapter.column_sci_binomial_name, "Sci. name"},
			{DBAdapter.column_sci_binomial_ref, "References"},
			{DBAdapter.column_location, "Location"},
			{DBAdapter.column_basic_info, "Measures"},
			{DBAdapter.column_discovery_info, "Discovery"},
			{DBAdapter.column_information, "Information"},
			{DBAdapter.column_sources, "Sources"}};

	private TextView txtDetails;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_details, container, false);

		// setting in main_pager which one is this fragment
		((main_pager) getActivity()).setTabFragmentDetails(this.getTag());

		txtDetails = (TextView) view.findViewById(R.id.txtDetails);

		// the species saved by main_overview.showDetails
		SharedPreferences sapiensPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String req_main = sapiensPrefs.getString("req_main", "");
		// With no saved key the text stays as the layout set it.
		if (!req_main.equals("")) {
			loadData(req_main, sapiensPrefs.getString("data_main_var", ""));
		}
		return view;
	}

	public void loadData(String req_main, String data_main_var) {
		try {
			DBAdapter db = new DBAdapter(getActivity());
			db.open();
			Cursor c = db.getQueryMain(req_main, null);
			// Only the first row is shown; with no row the text is left unchanged.
			if (c.moveToFirst()) {
				String text = "";
				for (String[] field : fields) {
					// For example, the pair {column_title, "Name"} with the value Lucy adds
					// "<b>Name</b>: Lucy<br/>".
					text += "<b>" + field[1] + "</b>: " + c.getString(c.getColumnIndex(field[0])) + "<br/>";
				}
				txtDetails.setText(Html.fromHtml(text));
			}
			c.close();
			db.close();
		} catch (Exception e) {
			// Any failure, such as a column that getColumnIndex cannot find, is logged with
			// data_main_var, which is used here only for the message.
			Log.i(TAG, "#### unable to load " + data_main_var + ": " + e.toString());
		}
	}
}
