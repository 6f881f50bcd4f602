/*
 * Hosts the app's screens in one container and acts as the delegate for every fragment's buttons.
 * On a fresh start it shows the terms screen until the user has agreed, then the web view screen.
 * A headless fetch fragment, looked up by its class name as tag, is kept across recreation. Each
 * time the web view screen resumes, that fragment fetches the latest version, and a newer major or
 * minor version brings up the update dialog. Back first steps through the page history, then pops
 * the fragment back stack, then leaves the activity.
 */
package com.calvotor.dx2_megaten_info;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.calvotor.dx2_megaten_info.helper.MyFragmentManager;
import com.calvotor.dx2_megaten_info.helper.UserManager;
import com.calvotor.dx2_megaten_info.helper.force_update.CheckUpdate;
import com.calvotor.dx2_megaten_info.helper.force_update.FetchLatestVersionFragment;
import com.calvotor.dx2_megaten_info.view.MyAlertDialogFragment;
import com.calvotor.dx2_megaten_info.view.TermsOfServiceDetailFragment;
import com.calvotor.dx2_megaten_info.view.TermsOfServiceFragment;
import com.calvotor.dx2_megaten_info.view.WebViewFragment;

public class MainActivity extends FragmentActivity implements
		TermsOfServiceFragment.TermsOfServiceFragmentDelegate,
		TermsOfServiceDetailFragment.TermsOfServiceDetailFragmentDelegate,
		WebViewFragment.WebViewFragmentDelegate,
		FetchLatestVersionFragment.FetchLatestVersionFragmentDelegate {
	
	/**
	 * Set in onCreate, before any web view screen can resume and call fetch on it.
	 */
	private FetchLatestVersionFragment fetchLatestVersionFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// headless, so it is kept out of the screen container
		fetchLatestVersionFragment = (FetchLatestVersionFragment)getSupportFragmentManager()
				.findFragmentByTag(FetchLatestVersionFragment.class.getName());
		// After recreation the fragment manager has already restored this fragment, so the lookup
		// keeps a second copy from being added; container id 0 gives it no view.
		if (fetchLatestVersionFragment == null) {
			fetchLatestVersionFragment = MyFragmentManager.createAndAddFragment(this, 0, FetchLatestVersionFragment.class);
		}
		// After recreation the fragment manager restores the container's screen itself, and
		// replacing it here would rebuild the screen the user was on.
		if (savedInstanceState == null) {
			if (UserManager.getAgreed(this)) {
				MyFragmentManager.createAndReplaceFragment(this, R.id.container, WebViewFragment.class);
			} else {
				MyFragmentManager.createAndReplaceFragment(this, R.id.container, TermsOfServiceFragment.class);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		WebViewFragment webViewFragment = MyFragmentManager.findCurrentFragmentByIdAndClass(this, R.id.container, WebViewFragment.class);
		// A true result means the page moved back in its own history and the press is used up.
		if (webViewFragment != null && webViewFragment.goBackIfPossible()) {
			return;
		}
		// Only when nothing was popped does the press reach the default handling, which finishes
		// the activity.
		if (!MyFragmentManager.popBackStack(this)) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCheckBtnPressed(TermsOfServiceFragment fragment) {
		// The detail screen is added over the terms screen with a back-stack entry, so both Close
		// and Back pop it and the terms screen shows again.
		MyFragmentManager.createAndAddFragment(this, R.id.container, TermsOfServiceDetailFragment.class, null,
				new MyFragmentManager.FragmentTransactionDelegate<TermsOfServiceDetailFragment>() {
					@Override
					public void process(TermsOfServiceDetailFragment fragment, FragmentTransaction ta) {
						ta.addToBackStack(null);
					}
				});
	}
	
	@Override
	public void onDisAgreeBtnPressed(TermsOfServiceFragment fragment) {
		// The refusal is stored before finishing, so the stored answer never stays true after a
		// refusal.
		UserManager.setAgreed(this, false);
		finish();
	}
	
	@Override
	public void onAgreeBtnPressed(TermsOfServiceFragment fragment) {
		UserManager.setAgreed(this, true);
		// The agreement is stored first, so later starts skip the terms screen and go straight to
		// the web view.
		MyFragmentManager.createAndReplaceFragment(this, R.id.container, WebViewFragment.class);
	}
	
	@Override
	public void onCloseBtnPressed(TermsOfServiceDetailFragment fragment) {
		MyFragmentManager.popBackStack(this);
	}
	
	@Override
	public void onResumeWebViewFragment() {
		// Runs on every resume, so returning to the app checks the version again.
		fetchLatestVersionFragment.fetch();
	}
	
	@Override
	public void onFetch(String latestVersionStr) {
		// With installed 1.0.0, a fetched 1.1.0 or 2.0.0 shows the dialog, while 1.0.7 or null
		// does not.
		if (CheckUpdate.needUpdate(this, latestVersionStr)) {
			MyFragmentManager.showDialog(this, new MyAlertDialogFragment());
		}
	}
}
