/*
 * Restores Firebase at process start so pushes can be received without calling enable again.
 */
package app.zallator.owner;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

/** Initializes Firebase at process start from the stored client configuration, if any. */
public final class CloudPushApplication extends Application {
  /**
   * Skips when no config is stored or Firebase is already running, and ignores any parsing or
   * initialization error so startup continues.
   */
  @Override public void onCreate(){ super.onCreate(); try{ String raw=DeviceStore.prefs(this).getString("firebaseClient",""); if(raw.isEmpty()||!FirebaseApp.getApps(this).isEmpty())return; JSONObject config=new JSONObject(raw); FirebaseApp.initializeApp(this,new FirebaseOptions.Builder().setApplicationId(config.getString("appId")).setApiKey(config.getString("apiKey")).setGcmSenderId(config.getString("senderId")).setProjectId(config.getString("projectId")).build()); }catch(Exception ignored){} }
}
