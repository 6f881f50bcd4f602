/*
 * Checks the two halves of the update rule: CheckUpdate.needUpdate against the installed 1.0.0,
 * and the version parser in FetchLatestVersion's onPostExecute.
 */
package com.calvotor.dx2_megaten_info.helper.force_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own versionName is the manifest's 1.0.0. */
@RunWith(RobolectricTestRunner.class)
public class VersionRulesTest {

    @Test
    public void needUpdateComparesMajorAndMinorOnly() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CheckUpdate.needUpdate(context, "2.0.0"));
        assertTrue(CheckUpdate.needUpdate(context, "1.1.0"));
        assertFalse(CheckUpdate.needUpdate(context, "1.0.7"));
        // A version with only two parts, as in 1.1, never asks for an update.
        assertFalse(CheckUpdate.needUpdate(context, "1.1"));
        assertFalse(CheckUpdate.needUpdate(context, null));
    }

    @Test
    public void versionTextGivesItsFirstVersionOrNull() {
        // The first quoted version line wins; an unquoted version or a text with none gives null.
        assertEquals("1.2.3", parse("name: \"x\"\nversion: \"1.2.3\"\nversion: \"4.5.6\"\n"));
        assertNull(parse("version: 1.2.3\n"));
        assertNull(parse("empty"));
    }

    private static String parse(String response) {
        final String[] parsed = new String[1];
        // The anonymous subclass catches the parsed value in a one-element array; calling
        // onPostExecute directly on the test thread parses with no network.
        new FetchLatestVersionFragment.FetchLatestVersion() {
            @Override
            void onFetch(String latestVersionStr) {
                parsed[0] = latestVersionStr;
            }
        }.onPostExecute(response);
        return parsed[0];
    }
}
