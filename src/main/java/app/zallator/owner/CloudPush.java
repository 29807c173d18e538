/*
 * Connects the app to Firebase Cloud Messaging for instant booking alerts. enable fetches the
 * Firebase client settings from the service on a worker thread and saves them. It then starts
 * Firebase on the main thread, gets a device token and hands it to register, which posts the token
 * to the service and sets instantAlerts. onNewToken registers again while that flag is set,
 * onMessageReceived shows a fixed notification, and disable clears the flag and deletes the token.
 */
package app.zallator.owner;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class CloudPush extends FirebaseMessagingService {
  public static void enable(Context context,String token){
    // The config is saved as firebaseClient so that CloudPushApplication can start Firebase on
    // later process launches.
    new Thread(()->{try{JSONObject setup=Api.call("/api/native/push","GET",null,token); JSONObject config=setup.optJSONObject("client"); if(config==null)throw new Exception("Zallator has not configured this app’s Firebase client yet."); DeviceStore.prefs(context).edit().putString("firebaseClient",config.toString()).apply();
      // Firebase is initialized only if no app exists yet, so a second enable keeps the first
      // configuration.
      new Handler(Looper.getMainLooper()).post(()->{try{ if(FirebaseApp.getApps(context).isEmpty())FirebaseApp.initializeApp(context,new FirebaseOptions.Builder().setApplicationId(config.getString("appId")).setApiKey(config.getString("apiKey")).setGcmSenderId(config.getString("senderId")).setProjectId(config.getString("projectId")).build()); channel(context); FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(fcm->register(context,fcm,token)).addOnFailureListener(e->Toast.makeText(context,"Could not register push. Check Google Play services and retry.",Toast.LENGTH_LONG).show());}catch(Exception e){Toast.makeText(context,"Check Firebase app configuration in Zallator.",Toast.LENGTH_LONG).show();}});
    }catch(Exception e){new Handler(Looper.getMainLooper()).post(()->Toast.makeText(context,"Instant alerts need a configured Firebase connection and an active app sign-in.",Toast.LENGTH_LONG).show());}}).start();
  }
  /**
   * instantAlerts is set only after the service accepts the token, and a failure leaves it
   * unchanged.
   */
  private static void register(Context context,String fcm,String token){new Thread(()->{try{Api.call("/api/native/push","POST",new JSONObject().put("platform","android").put("token",fcm),token);DeviceStore.prefs(context).edit().putBoolean("instantAlerts",true).apply();new Handler(Looper.getMainLooper()).post(()->Toast.makeText(context,"Device registered for instant alerts. Send a delivery test from Zallator.",Toast.LENGTH_LONG).show());}catch(Exception e){new Handler(Looper.getMainLooper()).post(()->Toast.makeText(context,"Zallator could not register this device. Sign in again and retry.",Toast.LENGTH_LONG).show());}}).start();}
  /**
   * A refreshed token is sent only when the device is signed in and instant alerts are on.
   */
  @Override public void onNewToken(String fcm){String token=DeviceStore.token(this);if(!token.isEmpty()&&DeviceStore.prefs(this).getBoolean("instantAlerts",false))register(this,fcm,token);}
  /**
   * Uses the same bookings channel id as BookingJob, at high importance.
   */
  private static void channel(Context context){if(Build.VERSION.SDK_INT>=26)((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("bookings","Booking updates",NotificationManager.IMPORTANCE_HIGH));}
  /**
   * The message content is not read. Every push shows the same text under id 731, which differs
   * from BookingJob's id, so the two notifications do not replace each other.
   */
  @Override public void onMessageReceived(RemoteMessage remote){ if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;channel(this);Intent open=new Intent(this,MainActivity.class);open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);PendingIntent intent=PendingIntent.getActivity(this,731,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification.Builder builder=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"bookings"):new Notification.Builder(this);builder.setSmallIcon(R.drawable.app_icon).setContentTitle("Zallator booking update").setContentText("Your appointments have changed. Open Zallator to review.").setContentIntent(intent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE);((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(731,builder.build());}
  /**
   * FirebaseMessaging is called only when a Firebase app exists, and cancelAll also removes
   * BookingJob's notification.
   */
  public static void disable(Context context){DeviceStore.prefs(context).edit().putBoolean("instantAlerts",false).apply();if(!FirebaseApp.getApps(context).isEmpty()){FirebaseMessaging.getInstance().setAutoInitEnabled(false);FirebaseMessaging.getInstance().deleteToken();}((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();}
}
