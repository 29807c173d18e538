// Stand-in for Firebase's client, which is not served here: one default app for each application process.
package com.google.firebase;

import android.content.Context;

import java.util.List;

public final class FirebaseApp {
  private static Context process; private static FirebaseApp app;
  public static List<FirebaseApp> getApps(Context context){return app!=null&&process==context.getApplicationContext()?List.of(app):List.of();}
  public static FirebaseApp initializeApp(Context context,FirebaseOptions options){if(!getApps(context).isEmpty())throw new IllegalStateException("FirebaseApp [DEFAULT] already exists"); process=context.getApplicationContext(); return app=new FirebaseApp();}
  public static boolean initialized(){return app!=null;}
}
