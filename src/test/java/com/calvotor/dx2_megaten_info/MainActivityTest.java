/*
 * Drives MainActivity under Robolectric through the user's flows: the terms screen and its detail
 * page, agreeing and refusing, the web view's footer sections and history, link and auth handling,
 * narrow-screen layout, press states of the terms buttons, and the GUID. The helpers start an
 * activity, optionally after storing agreement through UserManager. They idle the main looper
 * before reading the container's fragment, and they send raw touch events so the buttons' own
 * touch handling runs. Agreement stored through UserManager carries over into later activities in
 * the same test, which the agree and restore checks rely on.
 */
package com.calvotor.dx2_megaten_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.calvotor.dx2_megaten_info.helper.UserManager;
import com.calvotor.dx2_megaten_info.view.AutoFitFontSizeTextView;
import com.calvotor.dx2_megaten_info.view.TermsOfServiceDetailFragment;
import com.calvotor.dx2_megaten_info.view.TermsOfServiceFragment;
import com.calvotor.dx2_megaten_info.view.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** One test a job of ../shared/JOBS.md, each through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Base address the web screens are expected to load; each footer section's path is appended to
	 * it.
	 */
	private static final String APP = "https://www.game-info.example/app/";
	/**
	 * Footer button ids, in the same order as the image and path arrays in
	 * webViewScreenLoadsSectionsAndGoesBack.
	 */
	private static final int[] FOOTER = {R.id.home_button, R.id.news_button, R.id.video_button, R.id.campaign_button, R.id.sns_button};
	
	/**
	 * Passing false does not clear a stored agreement, so a false start shows the terms screen
	 * only while nothing has been stored yet.
	 */
	private MainActivity start(boolean agreed) {
		if (agreed) {
			UserManager.setAgreed(RuntimeEnvironment.getApplication(), true);
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private static Fragment screen(MainActivity activity) {
		// Idling runs pending fragment transactions and posted work, so the container holds the
		// screen the last action asked for.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}
	
	private static void touch(MainActivity activity, int id, int action) {
		long now = SystemClock.uptimeMillis();
		// A single pointer at (1, 1) with no meta state; dispatchTouchEvent runs the view's touch
		// listeners, which performClick would bypass.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}
	
	private static void tap(MainActivity activity, int id) {
		touch(activity, id, MotionEvent.ACTION_DOWN);
		touch(activity, id, MotionEvent.ACTION_UP);
	}
	
	private static int image(MainActivity activity, int id) {
		// Gives the drawable resource currently set on the button, so the on and off images can be
		// compared by id.
		return shadowOf(((ImageButton)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
	
	private static WebView webView(MainActivity activity) {
		return (WebView)screen(activity).getView().findViewById(R.id.web_view);
	}
	
	/** What the page's client answers to a basic-auth request from the app's host, then from another. */
	private static String authAnswers(WebView webView) {
		// Each answer is appended in order, so the expected credentials-then-cancel string means
		// the app host was answered and the other host refused.
		final StringBuilder answers = new StringBuilder();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override public void proceed(String user, String password) { answers.append(user + ":" + password + ";"); }
			@Override public void cancel() { answers.append("cancel;"); }
		};
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onReceivedHttpAuthRequest(webView, handler, "www.game-info.example", "realm");
		client.onReceivedHttpAuthRequest(webView, handler, "other.example", "realm");
		return answers.toString();
	}
	
	@Test
	public void startShowsTermsUntilAgreedThenTheWebView() {
		MainActivity activity = start(false);
		assertTrue(screen(activity) instanceof TermsOfServiceFragment);
		AutoFitFontSizeTextView text = (AutoFitFontSizeTextView)activity.findViewById(R.id.message_text_view);
		assertTrue(text.getText().toString().contains("利用規約"));
		assertEquals(16f, text.getTextSize(), 0f);
		// The 1000 NUL characters of a fresh char array become 1000 x characters, enough that the
		// text view must shrink its font from 16 to 10 on the next layout.
		text.setModelText(new String(new char[1000]).replace('\0', 'x'));
		text.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10f, text.getTextSize(), 0f);
		assertNotNull(activity.findViewById(R.id.check_btn));
		assertNotNull(activity.findViewById(R.id.disagree_btn));
		assertNotNull(activity.findViewById(R.id.agree_btn));
		
		// A second activity started with agreement stored opens straight on the web view screen.
		assertTrue(screen(start(true)) instanceof WebViewFragment);
	}
	
	@Test
	public void checkShowsTheRulesUntilCloseOrBack() {
		MainActivity activity = start(false);
		tap(activity, R.id.check_btn);
		assertTrue(screen(activity) instanceof TermsOfServiceDetailFragment);
		// The detail page loads setting/rule.html under the app base address.
		assertEquals(APP.replace("app/", "app/setting/rule.html"), shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD;cancel;", authAnswers(webView(activity)));
		tap(activity, R.id.close_btn);
		assertTrue(screen(activity) instanceof TermsOfServiceFragment);
		
		// Back on the detail screen pops it, the same as Close, and the activity keeps running.
		tap(activity, R.id.check_btn);
		activity.onBackPressed();
		assertTrue(screen(activity) instanceof TermsOfServiceFragment);
		assertFalse(activity.isFinishing());
	}
	
	@Test
	public void agreeStoresAndShowsTheWebView() {
		MainActivity activity = start(false);
		tap(activity, R.id.agree_btn);
		assertTrue(UserManager.getAgreed(activity));
		assertTrue(screen(activity) instanceof WebViewFragment);
		// The agreement stored by the tap carries over, so a new activity started without setting
		// it still opens on the web view.
		assertTrue(screen(start(false)) instanceof WebViewFragment);
	}
	
	@Test
	public void disagreeStoresFalseAndFinishes() {
		MainActivity activity = start(false);
		tap(activity, R.id.disagree_btn);
		assertFalse(UserManager.getAgreed(activity));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void webViewScreenLoadsSectionsAndGoesBack() {
		MainActivity activity = start(true);
		WebView webView = webView(activity);
		View returnBtn = activity.findViewById(R.id.return_button);
		// Initial state: base address loaded, home image on, Return hidden and the header
		// collapsed to height 0.
		assertEquals(APP, shadowOf(webView).getLastLoadedUrl());
		assertEquals(R.drawable.btn01_home_on, image(activity, R.id.home_button));
		assertEquals(View.GONE, returnBtn.getVisibility());
		assertEquals(0, activity.findViewById(R.id.header).getLayoutParams().height);
		
		// the engine starts each page it is asked to load, and keeps it in its history
		ShadowWebView engine = shadowOf(webView);
		// Fires the page-finished callbacks so the screen reacts to a completed load.
		engine.performSuccessfulPageLoadClientCallbacks();
		int[] on = {R.drawable.btn01_home_on, R.drawable.btn02_news_on, R.drawable.btn03_video_on, R.drawable.btn04_cp_on, R.drawable.btn05_sns_on};
		String[] paths = {"", "webinfo/", "movie/", "before-regist/", "twitter/"};
		// Each tap must load its section and light its own image; pushing the address into the
		// history lets the later Return and Back steps walk back through it.
		for (int i = 0; i < FOOTER.length; i++) {
			tap(activity, FOOTER[i]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(APP + paths[i], engine.getLastLoadedUrl());
			assertEquals(on[i], image(activity, FOOTER[i]));
			engine.pushEntryToHistory(APP + paths[i]);
		}
		// After the last tap, SNS is lit and home is off; with history behind the page, Return
		// shows and the header opens to 58.
		assertEquals(R.drawable.btn01_home_off, image(activity, R.id.home_button));
		assertEquals(View.VISIBLE, returnBtn.getVisibility());
		assertEquals(58, activity.findViewById(R.id.header).getLayoutParams().height);
		
		// History is blank, sections 1 to 4, so Return lands on before-regist/ and Reload loads it
		// again.
		tap(activity, R.id.return_button);
		assertEquals(APP + "before-regist/", webView.getUrl());
		tap(activity, R.id.reload_button);
		assertEquals(APP + "before-regist/", engine.getLastLoadedUrl());
		// Each Back moves one entry further: movie/, webinfo/, then the base; the next Back finds
		// no history and no back stack, so the activity finishes.
		for (String path : new String[] {"movie/", "webinfo/", ""}) {
			activity.onBackPressed();
			assertEquals(APP + path, webView.getUrl());
		}
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		
		// a screen restored after the process was killed is built and loads again
		Bundle saved = new Bundle();
		// The saved state comes from one activity and is given to a new one, whose non-null bundle
		// skips the replace in onCreate; the restored screen still loads the base address.
		Robolectric.buildActivity(MainActivity.class).setup().saveInstanceState(saved);
		activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		assertEquals(APP, shadowOf(webView(activity)).getLastLoadedUrl());
	}
	
	@Test
	public void linksOutsideTheSiteOpenTheBrowserAndAuthAnswersTheAppHost() {
		MainActivity activity = start(true);
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A page of the same site returns false, so the web view loads it itself and no activity
		// is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, APP + "webinfo/1.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Another host, or a same-site address with external_open=1, returns true and starts an
		// ACTION_VIEW intent for the exact address.
		for (String url : new String[] {"https://other.example/", APP + "a.html?external_open=1"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		
		assertEquals("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD;cancel;", authAnswers(webView));
	}
	
	@Test
	@Config(qualifiers = "w300dp-h600dp-xhdpi")
	public void narrowScreensShareTheFooterAndShrinkThePlate() {
		// At xhdpi one dp is two pixels, so the 260 dp plate is 520 px; the message view scales
		// 574 by 260/327, giving (int)456.39 = 456.
		MainActivity activity = start(false);
		// 300 dp less 20 a side leaves 260 of the plate's 327 dp
		assertEquals(520, activity.findViewById(R.id.popup_plate).getLayoutParams().width);
		assertEquals((int)(574 * (260f / 327)), activity.findViewById(R.id.message_text_view).getLayoutParams().width);
		
		activity = start(true);
		for (int id : FOOTER) {
			View button = activity.findViewById(id);
			// The 300 dp width less 4 is split five ways: 59.2 dp, or (int)118.4 = 118 px, with no
			// left margin.
			assertEquals((int)((300 - 4) / 5f * 2), button.getLayoutParams().width);
			assertEquals(0, ((android.view.ViewGroup.MarginLayoutParams)button.getLayoutParams()).leftMargin);
		}
	}
	
	@Test
	public void aPressDarkensAndDisarmsTheOtherTermsButtons() {
		MainActivity activity = start(false);
		ImageButton check = (ImageButton)activity.findViewById(R.id.check_btn);
		// A cancelled press leaves no tint and does not act, so the activity keeps running.
		touch(activity, R.id.disagree_btn, MotionEvent.ACTION_DOWN);
		touch(activity, R.id.disagree_btn, MotionEvent.ACTION_CANCEL);
		assertNull(((ImageButton)activity.findViewById(R.id.disagree_btn)).getColorFilter());
		assertFalse(activity.isFinishing());
		// Pressing darkens the held button; a second button going down while it is held disarms
		// it, so its release neither navigates nor keeps the tint, and only the second button's
		// release acts.
		touch(activity, R.id.check_btn, MotionEvent.ACTION_DOWN);
		assertNotNull(check.getColorFilter());
		touch(activity, R.id.agree_btn, MotionEvent.ACTION_DOWN);
		touch(activity, R.id.check_btn, MotionEvent.ACTION_UP);
		assertNull(check.getColorFilter());
		assertTrue(screen(activity) instanceof TermsOfServiceFragment);
		touch(activity, R.id.agree_btn, MotionEvent.ACTION_UP);
		assertTrue(screen(activity) instanceof WebViewFragment);
	}
	
	@Test
	public void guidStaysTheSame() {
		// The GUID is 36 characters long and stays the same for a second activity.
		String guid = UserManager.getGUID(start(false));
		assertEquals(36, guid.length());
		assertEquals(guid, UserManager.getGUID(start(false)));
	}
}
