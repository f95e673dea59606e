package uk.me.dreamgenie;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This service is called upon by the broadcast receive (GcmBroadcastReceiver)
public class GCMNotificationIntentService extends IntentService {
	
	/*
	 * this file defines the notification and also handles getting the
	 * message details from the server
	 */
	
	// key to find in GCM Message
	static final String MSG_KEY = "m";
	/**
	 * Static, so one value is shared by every instance in the process and keeps any later
	 * assignment.
	 */
	public static int notifyID = 9001;
	public static final String WISH_ID = "0"; //key for setting / getting in Preferences
	//String from the JSON from the GCM Message
	String msg_wish_details;
	String msg_wish_id;
	
	//following for Top 10
	String msg_top10;
	String votes;
		
	JSONArray jsonArrayVotesRead;
	// following used to increase votes by reading from message
	String wish_id;
	String wish_details;
	Boolean found_flag=false;
	NotificationCompat.Builder builder;
	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}
	static final String GOOGLE_PROJ_ID = "YOUR_GOOGLE_PROJECT_ID";
	/**
	 * Runs on the worker thread, one intent at a time. Intents whose extras are empty post
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Just ignore
			 * any message types you're not interested in, or that you don't
			 * recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// This text and the one below are not JSON, so sendNotification counts and posts
				// nothing for them.
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
				sendNotification("Deleted messages on server: "+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.
				equals(messageType)) {
				// The surrounding newlines are whitespace, which JSONObject skips when parsing.
				sendNotification("\n"+extras.get(MSG_KEY)+"\n");
			}
		}
		// Reached on every path, including empty extras, so the receiver's wakeful start is always
		// completed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/*
	 *Put the message into a notification and send it.
	 */
	private void sendNotification(String msg) {
		// Every preference defaults to false, so nothing is shown until the user enables it. The
		// vote count is saved either way.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean notify = sharedPrefs.getBoolean("voteNotifications",false);
		boolean tone = sharedPrefs.getBoolean("tone",false);
		boolean vib = sharedPrefs.getBoolean("vibrate",false);
		boolean led = sharedPrefs.getBoolean("led",false);		

		//This section contain typical notifications construction
		NotificationManager mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this);
		
		// use message to get JSON string to make / find wish id and details
		msg_top10 = null;
		try {
			JSONObject jsonObj = new JSONObject(msg);
			msg_wish_id = jsonObj.getString("wishID");
			msg_wish_details     = jsonObj.getString("wish");	
			// A message without "top10" is a vote. Text that is not JSON, or lacks "wishID" or
			// "wish", is dropped.
			if (jsonObj.has("top10")) {
				msg_top10 = jsonObj.getString("top10");
			}
			
			} catch (JSONException e) {
				return;
				}
		if (msg_top10 != null) {
		// create an intent to pass top10 message to the Vote screen.
			Intent resultIntent = new Intent(this, Vote.class);
			resultIntent.putExtra("FromTop10Notification", "true");
		// set up back stack for extra Intention Activities.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Add back stack for Intent
			stackBuilder.addParentStack(Vote.class);
		// Add intent
			stackBuilder.addNextIntent(resultIntent);
		//Get result Pending Intent
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			if (notify) {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// default notifyID allows multiple at once, fixed ID allows update
			notifyID = 9202;
			
			mNotifyBuilder.setContentTitle("Dream Genie")
			.setContentText("Congratulations, you have a Top 10 wish")
			.setSmallIcon(R.drawable.ic_launcher);
			
			// Set pending intent
			mNotifyBuilder.setContentIntent(resultPendingIntent);
			mNotifyBuilder.setContentText("Congratulations, you have a Top 10 wish");
			}
		}
		else {
		// update the number of votes
		//check whether the value is in the JSONArray. if so, increase the value by 1 if not add the wish in with value 1
		// 0. See if votes exist in shared preferences
			SharedPreferences prefs = getSharedPreferences("dream_genie", MODE_PRIVATE);
			
			// VOTES holds objects of the form {WishID, Wish, Votes}, where Votes is a decimal
			// string.
			if (prefs.contains("VOTES"))  {
				found_flag = false;
				try {
					//1. Read old values from shared preferences				
		    	    jsonArrayVotesRead = new JSONArray(prefs.getString("VOTES","[]"));
		    	//2. Read through the values to see if this communication
					//	is matched.
		    	   for (int i=0; i < jsonArrayVotesRead.length(); i++) {
		    		// jsonObj belongs to the array, so changing it changes what is written back.
		    		JSONObject jsonObj = jsonArrayVotesRead.getJSONObject(i);
		    		wish_id = jsonObj.getString("WishID");
		    		wish_details = jsonObj.getString("Wish");
		    		String votes = jsonObj.getString("Votes");
		    		// if Wish ID matches this message's ID
		    		// then increase votes value 
		    		if (wish_id.equals(msg_wish_id)) {
		    			// There is no break, so every entry with this ID is raised, for example
		    			// "4" to "5". A parse failure ends the loop.
		    			int present_value_int = Integer.parseInt(votes); 
		    			present_value_int = present_value_int+1;
		    			votes=String.valueOf(present_value_int);
		    			jsonObj.put("Votes", votes);
		    			found_flag = true;
		    		}
		    	}
				}
					catch (Exception e) {
					}
			}
			else {
				// not present start an array. need to add new wish in
				jsonArrayVotesRead = new JSONArray();
			}
		// Add any wish not found up. Only applicable for new Wishes found
			if (!found_flag) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("WishID",msg_wish_id);
				jsonObj.put("Wish",msg_wish_details);
				// Stored as a string to match the existing entries.
				jsonObj.put("Votes", "1");
				jsonArrayVotesRead.put(jsonObj);
				}
				catch(JSONException e)
				{
					
				}
		}
		//actually write back values
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("VOTES", jsonArrayVotesRead.toString());
		editor.commit();
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("FromNotification", "true");
		
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		if (notify) {
		notifyID = 9001;
		mNotifyBuilder.setContentTitle("Dream Genie")
        .setContentText("Your wish received a new vote.")
		.setSmallIcon(R.drawable.ic_launcher);
		// Set pending intent
		mNotifyBuilder.setContentIntent(resultPendingIntent);
		mNotifyBuilder.setContentText("Your wish received a new vote");
		}
		}
		if (notify) {
			if (tone) {
				// sound the tone made by the dream genie!
				Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/2131099648");
				mNotifyBuilder.setSound(sound);
		}
			// Flash the lights
			if (led) {
				// Blue, on for 2000 ms, then off for 20000 ms.
				mNotifyBuilder.setLights(Color.BLUE, 2000, 20000);
				mNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
		}
			// vibrate
				if (vib) {
				// Wait 0 ms, vibrate 300, pause 200, vibrate 300, pause 200.
				long[] vibrate = {0,300,200,300,200};
				mNotifyBuilder.setVibrate(vibrate);
		}
			
			// No system defaults apply, so only the sound, lights and vibration set above take
			// effect.
			mNotifyBuilder.setDefaults(0);
			//Cancel Notification if Intent is launched.
			mNotifyBuilder.setAutoCancel(true);
			// This is what causes the broadcast of the new or updated notification
			 mNotificationManager.notify(
				     notifyID, 
				     mNotifyBuilder.build());
		}
	}
}
