package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FCMInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "SECURE_WEB";

    SharedPreferences pref;

    /**
     * Called when a new FCM token is generated. Stores the token and clears the
     * registration flag so that the token gets registered again.
     */
    @Override
    public void onNewToken(String s) {
        Log.v(TAG, "FCM token refreshed");
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FCM_TOKEN", s);

        // Removing "fcm_registered" makes the new token count as not yet registered.
        if (pref.contains("fcm_registered")) {
            editor.remove("fcm_registered");
        }

        editor.apply();
        // Runs after apply(), so it changes nothing already saved. A later apply() on this editor
        // would clear every key.
        editor.clear();
    }
}
