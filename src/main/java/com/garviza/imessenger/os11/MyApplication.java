/*
 * Sets up the shared session data, then Realm, once each time the app's process starts.
 */
package com.garviza.imessenger.os11;

import android.app.Application;

import io.realm.Realm;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContextSessionData.init(this);
        Realm.init(this);
    }
}
