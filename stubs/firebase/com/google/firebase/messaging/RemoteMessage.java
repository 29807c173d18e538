// Stand-in for a Firebase push message; the app reads none of its content.
package com.google.firebase.messaging;

public final class RemoteMessage {}
