package com.calvotor.dx2_megaten_info.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class Util {

    private Util() {}

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * @return object as T, or null when it is not a T
     */
    public static <T> T tryCast(Object object, Class<T> tClass) {
        return tClass.isInstance(object) ? tClass.cast(object) : null;
    }

    /**
     * @return the app's versionName, or null when it can't be read
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
