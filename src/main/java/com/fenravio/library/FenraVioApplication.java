/*
 * Subscribes the device to two Firebase Cloud Messaging topics each time the app process starts,
 * so it receives pushes sent to either topic.
 */
package com.fenravio.library;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;

public class FenraVioApplication extends Application {

	@Override
	public void onCreate() {
        super.onCreate();
        FirebaseMessaging.getInstance().subscribeToTopic("library_all");
        FirebaseMessaging.getInstance().subscribeToTopic("library_android");
	}
}
