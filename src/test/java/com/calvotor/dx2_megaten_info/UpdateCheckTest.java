/*
 * Runs the update check end to end. A local HttpServer answers the version path, every https
 * connection in the JVM is routed to it, and AsyncTasks run on one background thread. Each run
 * starts the web view screen, waits for the background fetch, and idles the main looper so the
 * result reaches the activity. It then reads the latest alert dialog, if any.
 */
package com.calvotor.dx2_megaten_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.calvotor.dx2_megaten_info.helper.UserManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job 9. The version host is stood in for by a server on this machine: every https URL of this
 * JVM is sent to it, path kept, and it answers with {@link #versionText}, or 404 when that is null.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * Written on the test thread and read on the server's handler thread, so it is volatile.
	 */
	private static volatile String versionText;
	private static HttpServer server;
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private MainActivity activity;
	
	/**
	 * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
	 * call, so the server and factory are static and made once.
	 */
	private static synchronized void serveVersionText() throws IOException {
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port, which is read back for the routing below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/version/android-latest-version.txt", exchange -> {
			if (versionText == null) {
				// A length of -1 sends a 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = versionText.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		final int port = server.getAddress().getPort();
		// Returning null for other protocols keeps their default handlers; https is reopened as
		// http on the local port with the path and query kept.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
			}
		});
	}
	
	@After
	public void stopBackground() {
		background.shutdownNow();
	}
	
	/** Starts the web view screen, whose resume fetches; waits for the fetch and its result. Null text: 404. */
	private AlertDialog startWithLatestVersion(String text) throws Exception {
		versionText = text;
		// Cleared so that a null result means this run showed no dialog, not an earlier one.
		ShadowAlertDialog.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting on an empty task in the single-thread executor ensures the fetch queued before
		// it has finished.
		background.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	@Test
	public void anotherMinorAsksForTheUpdateAndOpensTheStore() throws Exception {
		serveVersionText();
		// Sends AsyncTask work to the background executor that startWithLatestVersion waits on.
		ShadowPausedAsyncTask.overrideExecutor(background);
		UserManager.setAgreed(RuntimeEnvironment.getApplication(), true);
		
		// Against installed 1.0.0, the minor 1.1.0 is newer, so the dialog appears.
		AlertDialog dialog = startWithLatestVersion("name: \"app\"\nversion: \"1.1.0\"\n");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.calvotor.dx2_megaten_info", intent.getDataString());
		
		// A newer patch only, a text with no version, and a 404 each show no dialog.
		assertNull(startWithLatestVersion("version: \"1.0.9\"\n"));
		assertNull(startWithLatestVersion("no version here\n"));
		assertNull(startWithLatestVersion(null));
	}
}
