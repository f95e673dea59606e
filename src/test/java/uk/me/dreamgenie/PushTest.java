/*
 * Drives both push paths under Robolectric and checks what they store and post. Firebase messages
 * go straight into MyFirebaseMessagingService.onMessageReceived; GCM messages go out as an ordered
 * c2dm broadcast so that GcmBroadcastReceiver starts the intent service, and the started intent is
 * then handed to GCMNotificationIntentService by hand. Each test first switches options on in the
 * default preferences, then checks the JSON tally and the notifications by id. Robolectric gives
 * every test a fresh application, so preferences and notifications start empty.
 */
package uk.me.dreamgenie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = app.getSystemService(NotificationManager.class);

	/**
	 * Builds a new service for each message; RunApp and ScreensTest use this too. The push JSON
	 * travels as the data entry m.
	 */
	static void firebase(String json) {
		firebase(Robolectric.buildService(MyFirebaseMessagingService.class).create().get(), json);
	}

	private static void firebase(MyFirebaseMessagingService service, String json) {
		Bundle data = new Bundle();
		data.putString("m", json);
		service.onMessageReceived(new RemoteMessage(data));
	}

	/** Sends the c2dm broadcast as GCM does and returns the intent that the receiver starts. */
	static Intent gcmBroadcast(Application app, String type, String json) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("uk.me.dreamgenie");
		push.putExtra("message_type", type).putExtra("m", json);
		app.sendOrderedBroadcast(push, null);
		// Broadcast delivery is queued on the main looper; without idling it, onReceive has not
		// run yet and no service has been started.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the started service, so callers pass this intent to
		// onHandleIntent themselves.
		return shadowOf(app).getNextStartedService();
	}

	private void options(String... keys) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String key : keys) {
			editor.putBoolean(key, true);
		}
		// commit writes synchronously, so the service sees the options on its next message; keys
		// that are not named stay unset.
		editor.commit();
	}

	/**
	 * Null means that no push has ever been counted, which the tests use to show that a message
	 * left the tally alone.
	 */
	private String tally() {
		return app.getSharedPreferences("dream_genie", Context.MODE_PRIVATE).getString("VOTES", null);
	}

	private void assertOpens(Notification n, Class<?> screen, String extra) {
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		// The content intent holds a stack of activity intents, and the last one is the screen
		// that a tap brings up. The extra is compared as the string "true".
		Intent tap = stack[stack.length - 1];
		assertEquals(screen.getName(), tap.getComponent().getClassName());
		assertEquals("true", tap.getStringExtra(extra));
	}

	private void assertVoteNotification(String text) {
		Notification n = shadowOf(manager).getNotification(9001);
		assertEquals("Dream Genie", shadowOf(n).getContentTitle());
		assertEquals(text, shadowOf(n).getContentText());
		assertOpens(n, MainActivity.class, "FromNotification");
	}

	private void assertTop10Notification() {
		Notification n = shadowOf(manager).getNotification(9202);
		assertEquals("Congratulations, you have a Top 10 wish", shadowOf(n).getContentText());
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		// MainActivity sits below Vote in the started stack, so leaving Vote returns to the tally.
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		assertOpens(n, Vote.class, "FromTop10Notification");
	}

	@Test
	public void firebaseVoteIsCountedWithNotificationsOff() {
		firebase("{\"wishID\":\"5\",\"wish\":\"A bike\"}");
		assertEquals("[{\"WishID\":\"5\",\"Wish\":\"A bike\",\"Votes\":\"1\"}]", tally());
		firebase("{\"wishID\":\"6\",\"wish\":\"A boat\"}");
		// Wish 5 again bumps its entry from "1" to "2" in place; the count is kept as a string,
		// and wish 6 stays after it.
		firebase("{\"wishID\":\"5\",\"wish\":\"A bike\"}");
		assertEquals("[{\"WishID\":\"5\",\"Wish\":\"A bike\",\"Votes\":\"2\"},"
				+ "{\"WishID\":\"6\",\"Wish\":\"A boat\",\"Votes\":\"1\"}]", tally());
		// voteNotifications is unset here, so votes are still counted but nothing is posted.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void firebaseUnreadableMessageIsDropped() {
		options("voteNotifications");
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// A full vote, one without a wish, and text that is not JSON: only the first is counted
		// and notified, and the bad ones raise nothing out of the service.
		for (String json : new String[] {"{\"wishID\":\"5\",\"wish\":\"A bike\"}", "{\"wishID\":\"6\"}", "no json"}) {
			firebase(service, json);
		}
		assertEquals("[{\"WishID\":\"5\",\"Wish\":\"A bike\",\"Votes\":\"1\"}]", tally());
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void firebaseVoteNotificationUsesItsChannel() {
		options("voteNotifications");
		firebase("{\"wishID\":\"5\",\"wish\":\"A bike\"}");
		// The Firebase path capitalises every word of this text, unlike the GCM path's "Your wish
		// received a new vote".
		assertVoteNotification("Your Wish Received A New Vote");
		Notification n = shadowOf(manager).getNotification(9001);
		assertEquals("dreamGenieVote", n.getChannelId());
		assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
		assertEquals(0xff0000ff, n.color);
		// From API 26 the channel's sound, light and vibration apply, not the builder's.
		NotificationChannel channel = manager.getNotificationChannel("dreamGenieVote");
		assertEquals("android.resource://uk.me.dreamgenie/2131755009", channel.getSound().toString());
		assertEquals(0xff0000ff, channel.getLightColor());
		// This pattern is not the GCM path's {0, 300, 200, 300, 200}, so each path has to be
		// changed on its own.
		assertArrayEquals(new long[] {0, 200, 300, 200, 300}, channel.getVibrationPattern());
	}

	@Test
	public void firebaseTop10LeavesTheTallyAndOpensVote() {
		options("voteNotifications");
		// A top10 field turns the message into the Top 10 notification and keeps it out of the
		// tally.
		firebase("{\"wishID\":\"5\",\"wish\":\"A bike\",\"top10\":\"3\"}");
		assertNull(tally());
		assertTop10Notification();
		assertEquals("dreamGenieTop10", shadowOf(manager).getNotification(9202).getChannelId());
		// Clearing first means the second check sees a newly posted notification, not the one
		// posted at the real API level.
		manager.cancelAll();
		int sdk = Build.VERSION.SDK_INT;
		// Runs the same message as on a device below API 26, where notification channels do not
		// exist; finally puts the real level back even if the push throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			firebase("{\"wishID\":\"5\",\"wish\":\"A bike\",\"top10\":\"3\"}");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertTop10Notification();
	}

	@Test
	public void gcmVoteIsCountedThenNotifiedWithTheOptions() {
		GCMNotificationIntentService service = Robolectric.buildIntentService(GCMNotificationIntentService.class).create().get();
		// With no options set, the vote is counted but no notification is posted, and the wake
		// lock taken by startWakefulService must be released once the service is done.
		service.onHandleIntent(gcmBroadcast(app, "gcm", "{\"wishID\":\"7\",\"wish\":\"A kite\"}"));
		assertEquals("[{\"WishID\":\"7\",\"Wish\":\"A kite\",\"Votes\":\"1\"}]", tally());
		assertEquals(0, shadowOf(manager).size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// With these options on, sound, light, priority and vibration are read from the
		// notification's own fields rather than from a channel.
		options("voteNotifications", "tone", "led", "vibrate");
		service.onHandleIntent(gcmBroadcast(app, "gcm", "{\"wishID\":\"7\",\"wish\":\"A kite\"}"));
		assertEquals("[{\"WishID\":\"7\",\"Wish\":\"A kite\",\"Votes\":\"2\"}]", tally());
		assertVoteNotification("Your wish received a new vote");
		Notification n = shadowOf(manager).getNotification(9001);
		assertEquals("android.resource://uk.me.dreamgenie/2131099648", n.sound.toString());
		assertEquals(0xff0000ff, n.ledARGB);
		assertEquals(Notification.PRIORITY_HIGH, n.priority);
		assertArrayEquals(new long[] {0, 300, 200, 300, 200}, n.vibrate);
	}

	@Test
	public void gcmVoteAfterTop10OnOneInstanceIsCounted() {
		options("voteNotifications");
		GCMNotificationIntentService service = Robolectric.buildIntentService(GCMNotificationIntentService.class).create().get();
		service.onHandleIntent(gcmBroadcast(app, "gcm", "{\"wishID\":\"7\",\"wish\":\"A kite\",\"top10\":\"1\"}"));
		assertNull(tally());
		assertTop10Notification();
		// A plain vote on the same instance straight after still counts from 1, so the top10
		// message left nothing behind that blocks counting.
		service.onHandleIntent(gcmBroadcast(app, "gcm", "{\"wishID\":\"7\",\"wish\":\"A kite\"}"));
		assertEquals("[{\"WishID\":\"7\",\"Wish\":\"A kite\",\"Votes\":\"1\"}]", tally());
		assertVoteNotification("Your wish received a new vote");
	}

	@Test
	public void gcmErrorTypesAndEmptyExtrasPostNothing() {
		options("voteNotifications");
		GCMNotificationIntentService service = Robolectric.buildIntentService(GCMNotificationIntentService.class).create().get();
		service.onHandleIntent(new Intent().putExtras(new Bundle()));
		assertEquals(0, shadowOf(manager).size());
		assertNull(tally());
		// One real vote is stored and its notification cleared, so the last check shows that the
		// error types leave the tally as it was.
		service.onHandleIntent(gcmBroadcast(app, "gcm", "{\"wishID\":\"7\",\"wish\":\"A kite\"}"));
		manager.cancelAll();
		for (String type : new String[] {"send_error", "deleted_messages"}) {
			// Error messages carry no JSON; they post nothing, yet the wake lock from each
			// broadcast is still released.
			service.onHandleIntent(gcmBroadcast(app, type, null));
			assertEquals(0, shadowOf(manager).size());
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
		assertEquals("[{\"WishID\":\"7\",\"Wish\":\"A kite\",\"Votes\":\"1\"}]", tally());
	}
}
