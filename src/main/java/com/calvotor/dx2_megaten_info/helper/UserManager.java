/*
 * Keeps per-install user data in a private SharedPreferences file named after the app's app_name
 * string. It stores an agreement flag that reads as false until it is set, and a random UUID
 * identifier that is created on the first read and returned on every later read. Writes use apply,
 * so the in-memory values change at once and the disk write happens in the background.
 */
package com.calvotor.dx2_megaten_info.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvotor.dx2_megaten_info.R;

import java.util.UUID;

public class UserManager {

    private static SharedPreferences preferences(Context context) {
        // The file name comes from a string resource, so a different app_name, including a
        // localized one, opens a different file that lacks the saved values.
        String appName = context.getString(R.string.app_name);
        return context.getSharedPreferences(appName, Context.MODE_PRIVATE);
    }

    // -------------------------------------------------------------------
    // AGREED
    // -------------------------------------------------------------------

    public static boolean getAgreed(Context context) {
        return preferences(context).getBoolean(PreferencesKey.AGREED, false);
    }

    public static void setAgreed(Context context, boolean agreed){
        SharedPreferences.Editor editor = preferences(context).edit();
        editor.putBoolean(PreferencesKey.AGREED, agreed);
        editor.apply();
    }

    public static void unsetAgreedForTest(Context context){
        SharedPreferences.Editor editor = preferences(context).edit();
        // Removing the key makes getAgreed fall back to its default of false again.
        editor.remove(PreferencesKey.AGREED);
        editor.apply();
    }

    // -------------------------------------------------------------------
    // GUID
    // -------------------------------------------------------------------

    /**
     * 利用者を識別するためのID
     */
    public static String getGUID(Context context){
        SharedPreferences sharedPreferences = preferences(context);
        String guid = sharedPreferences.getString(PreferencesKey.GUID, null);
        // A null value means no identifier has been stored yet, so one is generated and saved.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences(context).edit();
            editor.putString(PreferencesKey.GUID, guid);
            // apply updates the in-memory preferences right away, so the next getGUID call returns
            // this same value.
            editor.apply();
        }
        return guid;
    }

    private class PreferencesKey {
        private static final String AGREED = "AGREED";
        private static final String GUID = "GUID";
    }

}
