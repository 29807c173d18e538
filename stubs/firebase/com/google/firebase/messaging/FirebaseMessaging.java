// Stand-in for Firebase Cloud Messaging's client: a random device token once an app is initialized, kept until deleteToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging instance=new FirebaseMessaging(); private String token;
  public static FirebaseMessaging getInstance(){return instance;}
  /** Nothing here generates a token on its own, so auto-init has no effect. */
  public void setAutoInitEnabled(boolean enabled){}
  public Task<String> getToken(){if(!FirebaseApp.initialized())return new Task<>(null,new IllegalStateException("Default FirebaseApp is not initialized")); if(token==null)token=UUID.randomUUID().toString(); return new Task<>(token,null);}
  public Task<Void> deleteToken(){token=null;return new Task<>(null,null);}
}
