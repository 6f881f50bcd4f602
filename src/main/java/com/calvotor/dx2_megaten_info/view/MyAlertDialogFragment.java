/*
 * Builds the update prompt with one store button that opens the market page for this app's own
 * package. Because the dialog is not cancelable, Back and touches outside it leave it open.
 */
package com.calvotor.dx2_megaten_info.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.calvotor.dx2_megaten_info.R;

/**
 * Asks the user to update the app; its button opens the app's store page.
 */
public class MyAlertDialogFragment extends DialogFragment {
	
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.update_message)
				.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The package name is read from the running activity, so the link follows
						// the installed package.
						Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				})
				.create();
	}
}
