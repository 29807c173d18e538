package app.zallator.owner;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one private preferences file: the sign-in token and flags, alert settings, the background baseline. */
final class DeviceStore {
  static SharedPreferences prefs(Context context){return context.getSharedPreferences("zallator",Context.MODE_PRIVATE);}
  static String token(Context context){return prefs(context).getString("token","");}
  /** Removes the stored session: what sign-in stored. */
  static void clear(Context context){prefs(context).edit().remove("token").remove("mustChangePassword").apply();}
}
