/*
 * Checks the three screens against seeded state: the main list renders a stored tally and its menu
 * starts Settings, a click on the first setting stores voteNotifications, and the Top 10
 * notification's intent opens Vote with MainActivity as its parent.
 */
package uk.me.dreamgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void mainScreenListsTheTallyAndItsMenuOpensSettings() {
		// Rows follow the stored order and copy Votes as it is stored, which is why a count of 1
		// still reads "1 votes".
		app.getSharedPreferences("dream_genie", Context.MODE_PRIVATE).edit().putString("VOTES",
				"[{\"WishID\":\"5\",\"Wish\":\"A bike\",\"Votes\":\"3\"},{\"WishID\":\"6\",\"Wish\":\"A boat\",\"Votes\":\"1\"}]").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListAdapter rows = main.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("A bike: 3 votes", rows.getItem(0));
		assertEquals("A boat: 1 votes", rows.getItem(1));

		// RoboMenu stands in for the real menu, so onCreateOptionsMenu can be called directly and
		// its single item read back.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Settings", item.getTitle());
		main.onOptionsItemSelected(item);
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tickingVoteNotificationsStoresTheOption() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// List position 0 is expected to be the voteNotifications preference, the first one in the
		// XML.
		shadowOf(settings.getListView()).performItemClick(0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("voteNotifications", false));
	}

	@Test
	public void top10NotificationOpensVote() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voteNotifications", true).commit();
		PushTest.firebase("{\"wishID\":\"5\",\"wish\":\"A bike\",\"top10\":\"3\"}");
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9202);
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		// stack[1] is the Vote intent; its title comes from the activity's label and its parent
		// from the manifest's parent activity entry.
		Vote vote = Robolectric.buildActivity(Vote.class, stack[1]).setup().get();
		assertEquals("Vote", vote.getTitle());
		assertEquals(MainActivity.class.getName(), vote.getParentActivityIntent().getComponent().getClassName());
	}
}
