/*
 * A headless retained fragment that downloads a version text file over HTTPS in an AsyncTask,
 * pulls a three-part version out of it and hands the result to its host. onAttach takes the host
 * as the delegate and onDetach clears it. Because the instance survives configuration changes, the
 * task's callback reads the delegate field only when it finishes. It therefore reports to whatever
 * activity is attached at that moment. Each fetch call starts a new task, and the result is null
 * when the download failed or the text held no version.
 */
package com.calvotor.dx2_megaten_info.helper.force_update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvotor.dx2_megaten_info.helper.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FetchLatestVersionFragment extends Fragment {

    private static void log(String message) {
        Util.log(FetchLatestVersionFragment.class.getSimpleName(), message);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the callback its running task points at, across activity
        // re-creation.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No views, because the fragment only does background work.
        return null;
    }

    private FetchLatestVersionFragmentDelegate delegate;

    @MainThread
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the receiver of results.
        delegate = Util.tryCast(context, FetchLatestVersionFragmentDelegate.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A result that arrives with no host is skipped.
        delegate = null;
    }

    public interface FetchLatestVersionFragmentDelegate {
        void onFetch(String latestVersionStr);
    }

    public void fetch() {
        // The anonymous subclass is created inside an instance method, so it holds this fragment
        // and reads the current delegate when the result arrives.
        new FetchLatestVersion() {
            @Override
            void onFetch(String latestVersionStr) {
                if (delegate != null) {
                    delegate.onFetch(latestVersionStr);
                }
            }
        }.execute();
    }

    /**
     * No input or progress values, and the background result is the raw response text.
     */
    abstract static class FetchLatestVersion extends AsyncTask<Void,Void,String> {
        private static final String TAG = FetchLatestVersion.class.getSimpleName();
        private static final String ENCODING = "UTF-8";

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // onPostExecute runs on the main thread, so parsing and the callback happen there.
            String latestVersionStr = parseVersionText(response);
            onFetch(latestVersionStr);
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection con = null;
            // Returned when the status is not 200 or an exception is caught. It contains no
            // version, so parseVersionText turns it into null.
            String versionText = "empty";

            try{
                URL url = new URL("https://version-host.example/app/version/android-latest-version.txt");
                con = (HttpURLConnection)url.openConnection();
                // Turning caching off makes each fetch read the current file rather than a cached
                // copy.
                con.setUseCaches(false);
                con.connect();

                log("doInBackground status: " + con.getResponseCode());
                if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    log("doInBackground OK STATUS");
                    versionText = obtainText(con);
                }
            } catch(MalformedURLException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            } finally{
                // Disconnects in every path, including after a caught exception.
                if(con != null) {
                    con.disconnect();
                }
            }

            return versionText;
        }

        private String obtainText(URLConnection con) throws IOException {
            InputStream in = con.getInputStream();
            InputStreamReader inReader = new InputStreamReader(in, ENCODING);
            BufferedReader bufferedReader = new BufferedReader(inReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back after each line.
                sb.append(line + "\n");
            }
            return sb.toString();
        }

        private String parseVersionText(String versionText) {
            // A line such as version: "2.3.1" yields 2.3.1. The first match in the text is used.
            Pattern pattern = Pattern.compile("version: \"(\\d+\\.\\d+\\.\\d+)\"");
            Matcher matcher = pattern.matcher(versionText);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }

        /**
         * Called on the main thread with the parsed version, or with null when none was found.
         */
        abstract void onFetch(String latestVersionStr);
    }

}
