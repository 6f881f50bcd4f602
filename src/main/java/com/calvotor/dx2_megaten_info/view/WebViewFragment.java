/*
 * Hosts the info site in a retained WebView framed by a header with return and reload buttons and
 * a footer of five tab buttons. onCreateView inflates the layout once, and setupViews finds the
 * views, highlights home, sizes the footer, configures the WebView and attaches the touch
 * listeners; on recreation the kept view is returned. Every page start goes through dispatchURL,
 * which lights the matching tab and collapses the header only on the home page. URLs outside the
 * site prefix, or carrying external_open=1, are handed to other apps; the host activity is told of
 * each resume and can route Back through goBackIfPossible.
 */
package com.calvotor.dx2_megaten_info.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.calvotor.dx2_megaten_info.R;
import com.calvotor.dx2_megaten_info.helper.LayoutHelper;
import com.calvotor.dx2_megaten_info.helper.Util;
import com.calvotor.dx2_megaten_info.model.MyImageViewOnTouchListener;

import java.util.ArrayList;

public class WebViewFragment extends Fragment {
	/**
	 * Screen width, as returned by LayoutHelper.getDPScreenWidth, below which the footer buttons
	 * are resized to share the screen.
	 */
	private static final float REQUIRE_WIDTH = 391;
	private static final int HEADER_HEIGHT_HOME = 0;
	private static final int HEADER_HEIGHT = 58;
	
	private WebViewFragmentDelegate delegate;
	/**
	 * Root view, kept for the fragment's retained lifetime and reused by onCreateView;
	 * setHeaderHeight animates within it.
	 */
	private View view;
	/**
	 * Set only from onCreateWindow until the popup's first page start.
	 */
	private WebView popupWebView;
	
	// header
	private View header;
	
	// footer
	private View footerBtnsContainer;
	
	private ImageButton returnBtn;
	private ImageButton reloadBtn;
	private WebView webView;
	private ImageButton homeBtn;
	private ImageButton newsBtn;
	private ImageButton videoBtn;
	private ImageButton campaignBtn;
	private ImageButton snsBtn;
	
	private ArrayList<ImageButton> footerBtns;
	
	private static void log(String message) {
		Util.log(WebViewFragment.class.getSimpleName(), message);
	}
	
	/**
	 * Returns true when the WebView had history and stepped back, so the caller knows Back was
	 * consumed; it returns false when there is no history or no view yet.
	 */
	public boolean goBackIfPossible() {
		boolean goBack;
		if (webView != null && webView.canGoBack()) {
			log("goBackIfPossible true");
			webView.goBack();
			goBack = true;
		} else {
			log("goBackIfPossible false");
			goBack = false;
		}
		return goBack;
	}
	
	/**
	 * Order matters: view must be inflated and every button found before setHomeViews and
	 * adjustFooter, which use the buttons and animate within view.
	 */
	private void setupViews() {
		// header
		header = view.findViewById(R.id.header);
		
		// footer
		footerBtnsContainer = view.findViewById(R.id.footer_buttons_container);
		
		// buttons and web view
		returnBtn = (ImageButton)view.findViewById(R.id.return_button);
		reloadBtn = (ImageButton)view.findViewById(R.id.reload_button);
		webView = (WebView)view.findViewById(R.id.web_view);
		homeBtn = (ImageButton)view.findViewById(R.id.home_button);
		newsBtn = (ImageButton)view.findViewById(R.id.news_button);
		videoBtn = (ImageButton)view.findViewById(R.id.video_button);
		campaignBtn = (ImageButton)view.findViewById(R.id.campaign_button);
		snsBtn = (ImageButton)view.findViewById(R.id.sns_button);
		
		// header
		setHomeViews();

		// footer
		adjustFooter();
		
		// webView
		setupWebView();
		
		// buttons
		setButtonOnTouchListener();
	}
	
	private void setupWebView() {
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// From Lollipop on, http resources inside https pages are blocked by default; this lets
		// them load.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		webView.loadUrl("https://www.game-info.example/app/");
		
		// setWebViewClient and setWebChromeClient
		{
			// Popups are intercepted only on KitKat and older; newer versions get neither the
			// chrome client nor multi-window support.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				webView.getSettings().setSupportMultipleWindows(true);
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
							final Message resultMsg) {
						
						log("onCreateWindow");
						
						// The popup is never added to a layout; it only catches the URL the page
						// tries to open in a new window.
						popupWebView = new WebView(getContext());
						
						/**
						 * WebViewClient
						 */
						popupWebView.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageStarted(final WebView view, String url, Bitmap favicon) {
								
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								try {
									getContext().startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// no app opens this link; the popup is still closed
								}
								
								// Stopping the popup, detaching both clients and destroying it on
								// its first page start means it never shows content, and clearing
								// the field drops the reference held here.
								popupWebView.stopLoading();
								popupWebView.setWebViewClient(null);
								popupWebView.setWebChromeClient(null);
								popupWebView.destroy();
								popupWebView = null;
							}
						});
						
						// Handing the new WebView back through the transport message and returning
						// true tells the WebView that a window was created.
						WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
						transport.setWebView(popupWebView);
						resultMsg.sendToTarget();
						
						return true;
					}
				});
			}
			
			webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					log("shouldOverrideUrlLoading(WebView view, String url), url: " + url);
					boolean override;
					if (url == null) {
						override = super.shouldOverrideUrlLoading(view, url);
					} else if (isInDomain(url)) {
						override = super.shouldOverrideUrlLoading(view, url);
					} else {
						try {
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							// no app opens this link; it is not loaded here either
						}
						override = true;
					}
					return override;
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					log("onPageStarted, url: " + url);
					super.onPageStarted(view, url, favicon);
					
					// Every page start, including those from the tab and reload buttons, updates
					// the tab images and the header.
					dispatchURL(url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					log("onPageFinished(WebView view, String url), url: " + url);
					super.onPageFinished(view, url);
				}
				
				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
					String appHost = Uri.parse("https://www.game-info.example/app/").getHost();
					if (host != null && host.equalsIgnoreCase(appHost)) {
						handler.proceed("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
					} else {
						super.onReceivedHttpAuthRequest(view, handler, host, realm);
					}
				}
			});
		}
	}
	
	/**
	 * A URL counts as part of the site only if it starts with the site prefix and holds no
	 * external_open=1 anywhere; a link under the prefix with that marker in its query is sent out.
	 */
	private boolean isInDomain(String url) {
		boolean inDomain;
		if (url.contains("external_open=1")) {
			inDomain = false;
		} else {
			inDomain = url.startsWith("https://www.game-info.example/app/");
		}
		return inDomain;
	}
	
	private void adjustFooter() {
		setupFooterButtons();
		
		final float screenWidth = LayoutHelper.getDPScreenWidth(getContext());
		if (screenWidth < REQUIRE_WIDTH) {
			// Example: with a screen width of 360, which is below 391, each of the five buttons
			// gets (360-4)/5 = 71.2, and every button but home loses its left margin so the row
			// fits.
			final float buttonWidth = (screenWidth-4) / 5;
			for (ImageButton b : footerBtns) {
				LayoutHelper.setLayoutWidth(b, buttonWidth);
			}
			for (ImageButton b : footerBtns) {
				if (b != homeBtn) {
					LayoutHelper.setLayoutLeftMargin(b, 0);
				}
			}
		}
	}
	
	private void setupFooterButtons() {
		// The list is rebuilt on each call and is used only for footer sizing.
		footerBtns = new ArrayList<>();
		footerBtns.add(homeBtn);
		footerBtns.add(newsBtn);
		footerBtns.add(videoBtn);
		footerBtns.add(campaignBtn);
		footerBtns.add(snsBtn);
	}
	
	private void setButtonOnTouchListener() {
		returnBtn.setOnTouchListener(new MyImageViewOnTouchListener() {
			@Override
			public void onActionUp() {
				webView.goBack();
			}
		});
		
		reloadBtn.setOnTouchListener(new MyImageViewOnTouchListener() {
			@Override
			public void onActionUp() {
				webView.loadUrl(webView.getUrl());
			}
		});
		
		// home, news, video, campaign, sns
		setOnTouchListenerOfLoadUrl(homeBtn, "https://www.game-info.example/app/");
		setOnTouchListenerOfLoadUrl(newsBtn, "https://www.game-info.example/app/webinfo/");
		setOnTouchListenerOfLoadUrl(videoBtn, "https://www.game-info.example/app/movie/");
		setOnTouchListenerOfLoadUrl(campaignBtn, "https://www.game-info.example/app/before-regist/");
		setOnTouchListenerOfLoadUrl(snsBtn, "https://www.game-info.example/app/twitter/");
	}
	
	private void setOnTouchListenerOfLoadUrl(View view, final String url) {
		view.setOnTouchListener(new MyImageViewOnTouchListener() {
			@Override
			public void onActionUp() {
				webView.loadUrl(url);
			}
		});
	}
	
	/**
	 * Home state: home tab lit, return button hidden and header height HEADER_HEIGHT_HOME (0).
	 */
	private void setHomeViews() {
		homeBtn.setImageResource(R.drawable.btn01_home_on);
		returnBtn.setVisibility(View.GONE);
		setHeaderHeight(HEADER_HEIGHT_HOME);
	}
	
	private void dispatchURL(String url) {
		// homeだけ例外処理
		resetButtonImages();
		// The checks use contains, so a URL holding a tab path anywhere lights that tab, and the
		// first match in this order wins.
		if (url.contains("https://www.game-info.example/app/webinfo/")) {
			newsBtn.setImageResource(R.drawable.btn02_news_on);
		} else if (url.contains("https://www.game-info.example/app/movie/")) {
			videoBtn.setImageResource(R.drawable.btn03_video_on);
		} else if (url.contains("https://www.game-info.example/app/before-regist/")) {
			campaignBtn.setImageResource(R.drawable.btn04_cp_on);
		} else if (url.contains("https://www.game-info.example/app/twitter/")) {
			snsBtn.setImageResource(R.drawable.btn05_sns_on);
		} else {
			// Home is shown only for the exact site prefix or the prefix followed by a fragment;
			// other site URLs, such as the prefix with a query, leave every tab off and the header
			// expanded.
			if (url.equals("https://www.game-info.example/app/") || url.startsWith("https://www.game-info.example/app/#")) {
				setHomeViews();
			}
		}
	}
	
	/**
	 * Default state before dispatchURL picks a tab: every tab off, return shown, header at
	 * HEADER_HEIGHT.
	 */
	private void resetButtonImages() {
		homeBtn.setImageResource(R.drawable.btn01_home_off);
		newsBtn.setImageResource(R.drawable.btn02_news_off);
		videoBtn.setImageResource(R.drawable.btn03_video_off);
		campaignBtn.setImageResource(R.drawable.btn04_cp_off);
		snsBtn.setImageResource(R.drawable.btn05_sns_off);
		returnBtn.setVisibility(View.VISIBLE);
		setHeaderHeight(HEADER_HEIGHT);
	}
	
	private void setHeaderHeight(float height) {
		ChangeBounds changeBounds = new ChangeBounds();
		changeBounds.setDuration(250);
		TransitionSet transitionSet = new TransitionSet().addTransition(changeBounds);
		// beginDelayedTransition must come before the height change so that ChangeBounds animates
		// the header over 250 ms instead of jumping.
		TransitionManager.beginDelayedTransition((ViewGroup)view, transitionSet);
		LayoutHelper.setLayoutHeight(header, height);
	}
	
	@Override
	public void onAttach(Context context) {
		log("onAttach");
		super.onAttach(context);
		try {
			delegate = (WebViewFragmentDelegate) context;
		} catch (ClassCastException e) {
			// Replaces the cast error with one that names the context lacking the interface.
			throw new ClassCastException(context.toString() + " doesn't implement WebViewFragmentDelegate");
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		log("onCreate");
		super.onCreate(savedInstanceState);
		// The instance and its fields survive configuration changes, which lets onCreateView hand
		// back the same view and WebView page.
		setRetainInstance(true);
	}
	
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView, savedInstanceState is " + (savedInstanceState != null ? savedInstanceState.toString() : "null"));
		
		// A new view is built on first creation or when none is kept; with saved state and a kept
		// view, the existing one is returned with its loaded page.
		if(savedInstanceState == null || view == null) {
			view = inflater.inflate(R.layout.fragment_web_view, container, false);
			setupViews();
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(delegate != null) {
			delegate.onResumeWebViewFragment();
		}
	}
	
	public interface WebViewFragmentDelegate {
		void onResumeWebViewFragment();
	}
}
