/*
 * Decides whether an update is required by comparing the major and minor parts of a fetched
 * version string with the installed version name, ignoring the patch part. Any difference counts,
 * in either direction. Input that cannot be parsed, including null, gives false.
 */
package com.calvotor.dx2_megaten_info.helper.force_update;

import android.content.Context;

import com.calvotor.dx2_megaten_info.helper.Util;

public class CheckUpdate {
    private CheckUpdate(){}

    public static boolean needUpdate(Context context, String latestVersionStr) {
        try {
            Version latest = new Version(latestVersionStr);
            Version current = new Version(Util.getVersionName(context));
            // The parts are compared as strings. Latest 2.1.0 against current 2.1.5 gives false.
            // Latest 2.2.0 or 2.0.0 against current 2.1.5 gives true.
            return !(latest.major.equals(current.major) && latest.minor.equals(current.minor));
        } catch (RuntimeException ignore) {
        }
        // Reached after a caught failure. A null latestVersionStr makes split throw a
        // NullPointerException, which is a RuntimeException, so it also ends here.
        return false;
    }

    private static class Version{

        private String major;
        private String minor;
        private String patch;

        Version(String versionStr) throws RuntimeException {
            // Splits on literal dots. "1.2" has two parts and is rejected, while "1.2.3-beta" has
            // three and is accepted, with patch "3-beta".
            String[] array = versionStr.split("\\.");
            if (array.length != 3) {
                throw new RuntimeException("Argument versionStr is invalid");
            }

            major = array[0];
            minor = array[1];
            patch = array[2];
        }

        @Override
        public String toString() {
            return "{ major: " + major + ", minor: " + minor + ", patch: " + patch + "}";
        }

    }

}
