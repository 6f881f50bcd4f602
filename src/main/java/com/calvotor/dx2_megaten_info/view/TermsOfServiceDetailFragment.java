/*
 * Shows the terms page in a WebView beneath a close button whose release is passed to the host
 * activity, which must implement TermsOfServiceDetailFragmentDelegate or onAttach throws. After
 * the first layout, the plate is narrowed through LayoutHelper, and the margins around the web
 * view and the close button shrink by the same scale. HTTP auth challenges from the page's own
 * host are answered with fixed credentials; all others go to the default WebViewClient handling.
 */
package com.calvotor.dx2_megaten_info.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvotor.dx2_megaten_info.R;
import com.calvotor.dx2_megaten_info.helper.LayoutHelper;
import com.calvotor.dx2_megaten_info.helper.Util;
import com.calvotor.dx2_megaten_info.model.MyImageViewOnTouchListener;

public class TermsOfServiceDetailFragment extends Fragment {
	
	private TermsOfServiceDetailFragmentDelegate delegate;
	private WebView webView;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		delegate = Util.tryCast(context, TermsOfServiceDetailFragmentDelegate.class);
		// Failing at attach time lets the close listener call delegate without a null check.
		if (delegate == null) {
			throw new ClassCastException("TermsOfServiceDetailFragment needs delegate");
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terms_of_service_detail, container, false);
		setup(view);
		return view;
	}
	
	private void setup(final View parent) {
		parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				adjustViews(parent);
				// Removing the listener after one pass applies the scaling once; otherwise every
				// later layout would shrink the margins again.
				parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		parent.findViewById(R.id.close_btn).setOnTouchListener(new MyImageViewOnTouchListener() {
			@Override
			public void onActionUp() {
				delegate.onCloseBtnPressed(TermsOfServiceDetailFragment.this);
			}
		});
		setupWebView(parent);
	}
	
	private void adjustViews(View parent) {
		float scale = LayoutHelper.adjustPlateWidth(parent);
		
		// At full width (scale 1 or more) the layout's own margins are kept.
		if (scale < 1) {
			LayoutHelper.modifyLayoutTopMargin(parent.findViewById(R.id.web_view), scale);
			LayoutHelper.modifyLayoutLeftMargin(parent.findViewById(R.id.web_view), scale);
			LayoutHelper.modifyLayoutRightMargin(parent.findViewById(R.id.web_view), scale);
			LayoutHelper.modifyLayoutTopMargin(parent.findViewById(R.id.close_btn), scale);
		}
	}
	
	private void setupWebView(View parent) {
		webView = (WebView)parent.findViewById(R.id.web_view);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		final String ruleUrl = "https://www.game-info.example/app/setting/rule.html";
		// The host is taken from the same URL that is loaded, so credentials are only given to
		// that host; a challenge from any other host falls through to super.
		final String ruleHost = Uri.parse(ruleUrl).getHost();
		webView.loadUrl(ruleUrl);
		webView.setWebViewClient(new WebViewClient() {
			@Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// Host names are compared case-insensitively, and a null host never gets the
				// credentials.
				if (host != null && host.equalsIgnoreCase(ruleHost)) {
					handler.proceed("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
			@Override public void onPageFinished(WebView view, String url) {
			}
		});
	}
	
	public interface TermsOfServiceDetailFragmentDelegate {
		void onCloseBtnPressed(TermsOfServiceDetailFragment fragment);
	}
}
