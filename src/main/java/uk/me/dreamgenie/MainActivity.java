/*
 * Parses the JSON array kept under VOTES in the private dream_genie preferences into text rows for
 * a plain list, and gives the options menu one entry that opens Settings.
 */
package uk.me.dreamgenie;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The main screen: the vote tally that the services store, one row per wish.
public class MainActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> rows = new ArrayList<String>();
		// A stored value that is not a JSON array, or an entry that is not an object, ends the
		// loop, and the rows gathered before it are still shown.
		try {
			JSONArray votes = new JSONArray(getSharedPreferences("dream_genie", MODE_PRIVATE).getString("VOTES", "[]"));
			for (int i = 0; i < votes.length(); i++) {
				JSONObject wish = votes.getJSONObject(i);
				// Missing fields print as empty text; an entry with Wish "A bike" and Votes "3"
				// becomes "A bike: 3 votes", with no singular form for 1.
				rows.add(wish.optString("Wish") + ": " + wish.optString("Votes") + " votes");
			}
		} catch (JSONException e) {
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.settings);
		return true;
	}

	// The only item opens the settings screen.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, Settings.class));
		return true;
	}
}
