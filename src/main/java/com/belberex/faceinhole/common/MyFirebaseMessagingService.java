package com.belberex.faceinhole.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

//This is the FCM Receiver

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    
	//New Token (receive)
	@Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is kept only in AppSettings.FIRToken and is replaced on each refresh.
        AppSettings.FIRToken = token;

        // The token is logged only when MyLog.LEVEL is Log.ERROR.
        if (MyLog.LEVEL == Log.ERROR) {
            MyLog.d("MyFirebaseMsgService", "Refreshed token: " + token);
        }
    }

    //A new push was received
	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

		//Print to Console Log
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        //Parse Data to Show Notification
        showNotification(remoteMessage);
        
    }

    /**
     * Intent's to show Notification
     * @param remoteMessage
     */
    private void showNotification(RemoteMessage remoteMessage) {
    	
    	// Notification fields take precedence. Data-only messages fall back to the "title" and
    	// "body" keys, which are null when absent.
    	String title, body;
    	
    	//check if have or not custom data
    	
    	if (remoteMessage.getNotification() == null) {
    		title = remoteMessage.getData().get("title");
    		body = remoteMessage.getData().get("body");
    	} else {
    		title = remoteMessage.getNotification().getTitle();
    		body = remoteMessage.getNotification().getBody();
    	}
    	
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("title", title);
        // With CLEAR_TOP, an existing MainActivity is brought forward instead of a new one being
        // stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is used for every notification. FLAG_ONE_SHOT lets each PendingIntent
        // fire only once. Android 12 and later need FLAG_IMMUTABLE or FLAG_MUTABLE here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // This id must match the channel created below on Oreo and later, or the notification is
        // not shown there.
        String channelId = getString(AppUtils.getIDString("default_notification_channel_id", this));
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(AppUtils.getIDDrawable("ic_stat_notify", this))
                        .setContentText(body)
                        .setContentTitle(title)
                        .setColor(0xFF0000FF)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating an existing channel does not reset its importance, so this call runs
                // on every message.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title", 
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The id is the current time in seconds. Notifications from different seconds stack,
            // and two within the same second replace each other.
            notificationManager.notify((int)(System.currentTimeMillis()/1000), notificationBuilder.build());
        }
    }
}
