/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that reopens
 * AppActivity. The data map is copied into a Bundle and attached as the "push" extra, and its
 * "title" and "body" entries become the notification text. Any exception is turned into a message
 * and a stack-trace string and reported through Cocos2dxAgent, so failures do not leave the
 * method.
 */
package org.cocos2dx.lua;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tencent.bugly.cocos.Cocos2dxAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	final String TAG = MyFirebaseMessagingService.class.getName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		String errorMsg = null,errorClass = null;
		try{
	        Log.v(TAG,"onMessageReceived " + remoteMessage.toString());

	        Bundle bundle = new Bundle();
	        // Only the data payload is copied, so text sent solely in the notification payload
	        // appears here as empty strings.
	        for (Map.Entry<String, String> entry: remoteMessage.getData().entrySet()) {
	        	bundle.putString(entry.getKey(),entry.getValue());
	        }
	        Context context = getApplicationContext();
			// CLEAR_TOP with SINGLE_TOP hands the intent to an AppActivity already on top through
			// onNewIntent instead of creating a second instance.
			Intent resultIntent =new Intent(context, AppActivity.class)
					.setAction(Intent.ACTION_VIEW)
					.putExtra("push",bundle)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			String title = bundle.getString("title");
			String body = bundle.getString("body");
	        
	    	// The launcher icon is looked up by name at runtime and also decoded for the large
	    	// icon.
	    	int icon = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
	    	NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
					.setSmallIcon(icon)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
	                .setContentTitle(title != null?title:"")
	                .setContentText(body != null?body:"")
	                .setAutoCancel(true);


			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent whose extras are replaced, so tapping delivers the latest push bundle.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        mBuilder.setContentIntent(contentIntent); 
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // The fixed id 123 makes each new message replace the previous notification rather
	        // than stack.
	        mNotificationManager.notify(123, mBuilder.build());
	        
		}catch (Exception e) {
			try {
				errorMsg = e.toString();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				pw.flush(); sw.flush();
				pw.close(); sw.close();
				errorClass = sw.toString();
				// A report is sent only when both strings were built.
				if(errorMsg!= null && errorClass != null){
					Cocos2dxAgent.postException(6, "MyFirebaseMessagingService", errorMsg, errorClass, false);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
    }
    

}
