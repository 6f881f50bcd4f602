/*
 * Dims an ImageView while it is pressed and runs onActionUp when the touch is released, unless the
 * view was marked invalid through validate or invalidate, which store a flag on the view under a
 * fixed tag key. onTouch returns true only for ImageViews, so it consumes their whole gesture and
 * leaves other views unhandled.
 */
package com.calvotor.dx2_megaten_info.model;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.calvotor.dx2_megaten_info.helper.Util;

public abstract class MyImageViewOnTouchListener implements View.OnTouchListener {
	
	private static final int TAG_KEY = -999;
	
	private static class Tag {
		
		private boolean valid;
		
		public Tag(boolean valid) {
			this.valid = valid;
		}
	}

	public static void validate(ImageView imageView) {
		imageView.setTag(TAG_KEY, new Tag(true));
	}

	public static void invalidate(ImageView imageView) {
		imageView.setTag(TAG_KEY, new Tag(false));
	}

	public void onActionDown() {
		
	}

	public abstract void onActionUp();

	public boolean onTouch(View view, MotionEvent event) {
		boolean handled = false;

		final ImageView imageView = Util.tryCast(view, ImageView.class);
		if (imageView != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					onActionDown();
					setColorFilter(imageView);
					break;

				case MotionEvent.ACTION_UP:
					final Tag tag = Util.tryCast(view.getTag(TAG_KEY), Tag.class);

					// A missing or foreign tag counts as valid, so views never passed to validate
					// or invalidate behave as plain buttons.
					if (tag == null || tag.valid) {
						onActionUp();
						view.playSoundEffect(SoundEffectConstants.CLICK);
					}
					
					clearColorFilter(imageView);
					break;

				case MotionEvent.ACTION_CANCEL:
					clearColorFilter(imageView);
					break;
			}
			
			handled = true;
		}

		return handled;
	}
	
	private void setColorFilter(ImageView imageView) {
		// Half-transparent black is drawn only over the image's opaque pixels (SRC_ATOP), so
		// transparent areas stay undarkened.
		imageView.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
		imageView.invalidate();
	}

	private void clearColorFilter(ImageView imageView) {
		imageView.clearColorFilter();
		imageView.invalidate();
	}
}
