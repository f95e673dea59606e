/*
 * Ticks options through the real settings list, replays each script line through PushTest's
 * helpers, and prints and then clears the notifications after every line. The tap intent of the
 * last notification printed is the only state kept across lines, and it picks the screen that is
 * shown at the end.
 */
package uk.me.dreamgenie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.service.notification.StatusBarNotification;
import android.widget.ListAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in Robolectric, its host here. Turns on the options named in -Dsettings on
 * the settings screen, hands in the pushes of the -Dpushes file (default examples/pushes.txt), prints
 * each notification, then the screen that the last one opens and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = app.getSystemService(NotificationManager.class);

	@Test
	public void run() throws Exception {
		// With no -Dsettings this is a list holding just the empty string, which matches no key,
		// so nothing is ticked.
		List<String> options = Arrays.asList(System.getProperty("settings", "").split(","));
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (options.contains(screen.getPreference(i).getKey())) {
				// A click toggles the option, so it ends up on only because preferences start
				// empty; list position i is assumed to hold preference i, as on a flat screen.
				shadowOf(settings.getListView()).performItemClick(i);
				System.out.println("setting on: " + screen.getPreference(i).getTitle());
			}
		}

		GCMNotificationIntentService gcm = Robolectric.buildIntentService(GCMNotificationIntentService.class).create().get();
		Intent tap = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("pushes", "examples/pushes.txt")))) {
			// A line reads "fcm {json}" or "gcm {json}"; the limit of 2 keeps spaces inside the
			// JSON intact.
			String[] push = line.trim().split(" ", 2);
			// A blank line, or one with no space, has no push[1]; the index error is caught here
			// along with bad JSON, and the line is skipped.
			try {
				new JSONObject(push[1]);
			} catch (Exception e) {
				push[0] = "";
			}
			if (push[0].equals("fcm")) {
				PushTest.firebase(push[1]);
			} else if (push[0].equals("gcm")) {
				gcm.onHandleIntent(PushTest.gcmBroadcast(app, "gcm", push[1]));
			} else {
				System.out.println("malformed line, skipped: " + line);
				continue;
			}
			System.out.println(line);
			StatusBarNotification[] active = manager.getActiveNotifications();
			if (active.length == 0) {
				System.out.println("  no notification posted");
			}
			for (StatusBarNotification posted : active) {
				Notification n = posted.getNotification();
				Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
				tap = stack[stack.length - 1];
				// A notification on a channel takes its sound from the channel; one without a
				// channel keeps the sound in its own field.
				Uri sound = n.getChannelId() == null ? n.sound : manager.getNotificationChannel(n.getChannelId()).getSound();
				System.out.println("  notification " + posted.getId() + ": " + shadowOf(n).getContentTitle() + " / "
						+ shadowOf(n).getContentText() + ", channel " + n.getChannelId() + ", sound " + sound
						+ ", opens " + tap.getComponent().getShortClassName());
			}
			// Clearing after each line means that the next line prints only what it posts itself.
			manager.cancelAll();
		}
		if (tap != null) {
			// Builds that activity with the tap intent itself, so it gets the same extras as from
			// a real tap; nothing is shown if no notification was ever posted.
			show(Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get());
		}
		show(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private static void show(Activity screen) {
		System.out.println("screen " + screen.getLocalClassName() + ", title " + screen.getTitle());
		// Only a ListActivity, here the main screen, has rows to print.
		if (screen instanceof ListActivity) {
			ListAdapter rows = ((ListActivity) screen).getListAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				System.out.println("  " + rows.getItem(i));
			}
		}
	}
}
