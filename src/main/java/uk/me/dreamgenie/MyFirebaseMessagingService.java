/*
 * Handles incoming push messages by pulling a JSON object out of the message data and turning it
 * into either a "Top 10 wish" alert or a recorded vote. A message carrying "top10" opens the Vote
 * screen and leaves stored votes alone. Any other message increments or creates the vote record
 * for its wish ID in the "dream_genie" preferences, then points at MainActivity. The user settings
 * "voteNotifications", "tone", "vibrate" and "led" decide whether anything is posted and with
 * which effects. The parsed values sit in instance fields, so they persist between messages
 * handled by the same service instance.
 */
package uk.me.dreamgenie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    static final String MSG_KEY = "m";
    static final String GOOGLE_PROJ_ID = "YOUR_GOOGLE_PROJECT_ID";
    /**
     * Notification ID: 9202 for top-10 alerts and 9001 for vote alerts, so a new alert of either
     * kind replaces the earlier one of the same kind.
     */
    public int notifyID = 9001;
    String msg_wish_id, msg_wish_details, msg_top10;
    String wish_id, wish_details, votes;
    /**
     * Set when a stored vote record matches the incoming wish ID; reset only when stored votes
     * exist.
     */
    Boolean found_flag = false;
    JSONArray jsonArrayVotesRead;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The data map is expected to hold the JSON object as a string under the key "m".
        Map<String, String> data = message.getData();
        String message_body = data.toString();
        // When the map holds only "m", its toString is {m={"wishID":"7","wish":"x"}}; dropping
        // "{m=" and turning the trailing "}}" into "}" leaves {"wishID":"7","wish":"x"}, which can
        // be parsed as JSON.
        message_body = message_body.replace("{m=", "").replace("}}", "}");
        try {
            // Any failure is swallowed so a bad message does not crash the messaging service.
            sendNotification(message_body);
        } catch (Exception e) {
            //Do nothing
        }
    }

    private void sendNotification(String msg) {

        Intent i;
        PendingIntent pending;
        SharedPreferences sp;
        TaskStackBuilder stackBuilder;
        SharedPreferences.Editor editor;
        NotificationChannel notificationChannel;
        NotificationCompat.Builder notificationBuilder = null;
        AudioAttributes audioAttributes;
        boolean voteNotifications, tone, vibrate, led;
        JSONObject jsonObject;

        // Every setting defaults to false, so nothing is posted until the user turns on vote
        // notifications.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        voteNotifications = prefs.getBoolean("voteNotifications", false);
        tone = prefs.getBoolean("tone", false);
        vibrate = prefs.getBoolean("vibrate", false);
        led = prefs.getBoolean("led", false);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            jsonObject = new JSONObject(msg);
            msg_wish_id = jsonObject.getString("wishID");
            msg_wish_details = jsonObject.getString("wish");
            // isNull is true both when "top10" is absent and when it is JSON null; either way the
            // message counts as a vote.
            if (jsonObject.isNull("top10") == false) { //Top 10
                msg_top10 = jsonObject.getString("top10");
            } else {
                msg_top10 = null;
            }

        } catch (Exception e) {
            // Text that is not JSON, or lacks "wishID" or "wish", is dropped.
            return;
        }
        if (msg_top10 != null) {
            i = new Intent(this, Vote.class);
            i.putExtra("FromTop10Notification", "true");
            stackBuilder = TaskStackBuilder.create(this);
            // Adds Vote's declared parent activities so Back from the opened screen goes up
            // through them rather than leaving the app.
            stackBuilder.addParentStack(Vote.class);
            stackBuilder.addNextIntent(i);
            // Request code 10 keeps this PendingIntent separate from the vote one (code 0);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
            pending = stackBuilder.getPendingIntent(10, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (voteNotifications) {
                notifyID = 9202; //Unique notification ID
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android fixes a channel's sound, lights and vibration once it is created, so
                    // an existing channel is reused as it is and these settings apply only on
                    // first creation.
                    notificationChannel = notificationManager.getNotificationChannel("dreamGenieTop10");
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel("dreamGenieTop10", "Top 10 Wish", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.BLUE);
                        // Alternating off/on times in milliseconds: no delay, buzz 300, pause 200,
                        // buzz 300, pause 200.
                        notificationChannel.setVibrationPattern(new long[]{0, 300, 200, 300, 200});
                        notificationChannel.enableVibration(true);
                        audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
                        notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.tone), audioAttributes);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
                    } else {
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
                    }
                } else { //API 26 below
                    // Before API 26 the channel ID is ignored, and effects come from the builder
                    // calls further down.
                    notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "dreamGenieTop10");
                }

                notificationBuilder.setContentTitle("Dream Genie")
                        .setContentText("Congratulations, you have a Top 10 wish")
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_notify)
                        .setColor(ContextCompat.getColor(this, R.color.blue));

                notificationBuilder.setContentIntent(pending);
            } //End Top 10 notification

        } else {
            // A separate preferences file whose "VOTES" entry is a JSON array of objects with
            // string fields WishID, Wish and Votes.
            sp = getSharedPreferences("dream_genie", Context.MODE_PRIVATE); //Load stored votes

            if (sp.contains("VOTES")) {
                found_flag = false;
                int vote_votes;
                try {
                    // A parse error stops the scan, and the catch below leaves the array as far as
                    // it was read.
                    jsonArrayVotesRead = new JSONArray(sp.getString("VOTES", "[]")); //Load the current vote data
                    for (int t = 0; t < jsonArrayVotesRead.length(); t++) {
                        jsonObject = jsonArrayVotesRead.getJSONObject(t); //Get next record from stored votes
                        wish_id = jsonObject.getString("WishID");
                        wish_details = jsonObject.getString("Wish");
                        String current_votes = jsonObject.getString("Votes");
                        if (wish_id.equals(msg_wish_id)) { //If wish matches
                            // Counts are stored as strings: a record with Votes "4" becomes "5".
                            // The record is edited inside the array, so the array saved below
                            // carries the new count.
                            vote_votes = Integer.parseInt(current_votes) + 1; //Add 1 vote to this vote
                            jsonObject.put("Votes", String.valueOf(vote_votes));
                            found_flag = true;
                        }
                    }
                } catch (Exception e) {
                }
            } else { //No Votes at this stage
                jsonArrayVotesRead = new JSONArray();
            }

            // A wish not yet stored is appended with one vote, e.g. [] becomes
            // [{"WishID":"7","Wish":"x","Votes":"1"}].
            if (found_flag == false) {
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("WishID", msg_wish_id);
                    jsonObject.put("Wish", msg_wish_details);
                    jsonObject.put("Votes", "1");
                    jsonArrayVotesRead.put(jsonObject);
                } catch (JSONException j) {
                }
            }

            editor = sp.edit();
            editor.putString("VOTES", jsonArrayVotesRead.toString()); //Save votes to prefs
            // commit writes synchronously, so the updated votes are saved before the notification
            // is shown and before MainActivity is opened from it.
            editor.commit();

            i = new Intent(this, MainActivity.class);
            i.putExtra("FromNotification", "true");

            // No parent stack here: tapping opens MainActivity directly, carrying the
            // "FromNotification" flag.
            pending = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (voteNotifications) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationChannel = notificationManager.getNotificationChannel("dreamGenieVote");
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel("dreamGenieVote", "New Vote Received", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.BLUE);
                        notificationChannel.setVibrationPattern(new long[]{0, 200, 300, 200, 300});
                        notificationChannel.enableVibration(true);
                        audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
                        notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.tone), audioAttributes);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
                    } else {
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
                    }
                } else { //API below 26
                    notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "dreamGenieVote");
                }

                notificationBuilder.setContentTitle("Dream Genie")
                        .setContentText("Your Wish Received A New Vote")
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_notify)
                        .setColor(ContextCompat.getColor(this, R.color.blue));

                notificationBuilder.setContentIntent(pending);
                // Reset here because notifyID is a field and may still hold 9202 from an earlier
                // top-10 message.
                notifyID = 9001;
            }
        }

        // The builder is only created when voteNotifications is true, so this guard also keeps it
        // from being used while still null.
        if (voteNotifications) {
            if (tone) {
                // Builder sound, lights, vibration and priority take effect before API 26; from
                // API 26 on, the channel settings apply instead.
                notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.tone));
            }
            if (led) {
                // Blue light, 2000 ms on and 20000 ms off.
                notificationBuilder.setLights(Color.BLUE, 2000, 20000);
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            }
            if (vibrate) {
                notificationBuilder.setVibrate(new long[]{0, 300, 200, 300, 200});
            }
            // Clears the default sound, vibration and light flags so that only the effects chosen
            // above are used.
            notificationBuilder.setDefaults(0);
            // Removes the notification once the user taps it.
            notificationBuilder.setAutoCancel(true);
            // Posting with an ID already on screen replaces that notification rather than adding
            // another.
            notificationManager.notify(notifyID, notificationBuilder.build());
        }
    }
}
