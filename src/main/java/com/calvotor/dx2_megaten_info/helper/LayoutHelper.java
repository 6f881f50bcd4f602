/*
 * Static helpers that resize a view by rewriting its layout parameters and passing them back
 * through setLayoutParams, so the view is laid out again. The set methods take a value in dp,
 * multiply it by the display density of the view's context and truncate it to whole pixels. The
 * modify methods scale the current pixel value by a ratio and do no density step. adjustPlateWidth
 * shrinks the popup plate to fit its parent and returns the ratio it used, a value of the kind the
 * modify methods take. The margin methods cast to MarginLayoutParams, so the view's parameters
 * must be of that type or a ClassCastException is thrown.
 */
package com.calvotor.dx2_megaten_info.helper;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.calvotor.dx2_megaten_info.R;

public class LayoutHelper {
    private static final String TAG = LayoutHelper.class.getSimpleName();

    private LayoutHelper() {}

    /**
     * Converts dp to pixels: 100 dp at density 2.0 gives 200 px. The cast truncates, so 100.6 dp
     * at density 1.5 gives 150.9 and then 150.
     */
    public static void setLayoutWidth(@NonNull View view, @NonNull float width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        float density = getDensity(view);
        params.width = (int) (width * density);
        view.setLayoutParams(params);
    }

    public static void setLayoutHeight(@NonNull View view, @NonNull float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        float density = getDensity(view);
        params.height = (int) (height * density);
        view.setLayoutParams(params);
    }

    public static void setLayoutBottomMargin(@NonNull View view, @NonNull float height) {
        // The cast throws ClassCastException unless the parent gives this view MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        float density = getDensity(view);
        params.bottomMargin = (int)(height * density);
        view.setLayoutParams(params);
    }

    public static void setLayoutLeftMargin(@NonNull View view, @NonNull float left) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        float density = getDensity(view);
        params.leftMargin = (int)(left * density);
        view.setLayoutParams(params);
    }

    public static void setLayoutRightMargin(@NonNull View view, @NonNull float right) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        float density = getDensity(view);
        params.rightMargin = (int)(right * density);
        view.setLayoutParams(params);
    }

    public static void modifyLayoutWidth(@NonNull View view, @NonNull float widthRatio) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Scales the stored pixel width directly: 400 px at ratio 0.795 gives 318. Negative
        // constants such as MATCH_PARENT (-1) are scaled as well, and -0.795 truncates to 0.
        params.width = (int) (params.width * widthRatio);
        view.setLayoutParams(params);
    }

    public static void modifyLayoutTopMargin(@NonNull View view, @NonNull float heightRatio) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        // Same scaling as the width, applied to the existing top margin in pixels.
        params.topMargin = (int)(params.topMargin * heightRatio);
        view.setLayoutParams(params);
    }

    public static void modifyLayoutLeftMargin(@NonNull View view, @NonNull float widthRatio) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.leftMargin = (int)(params.leftMargin * widthRatio);
        view.setLayoutParams(params);
    }

    public static void modifyLayoutRightMargin(@NonNull View view, @NonNull float widthRatio) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.rightMargin = (int)(params.rightMargin * widthRatio);
        view.setLayoutParams(params);
    }

    /**
     * ポップアップの幅を画面サイズにあわせる
     */
    public static float adjustPlateWidth(View parent) {
        // The ratio stays 1 when there is no plate or the plate already fits.
        float ratio = 1f;
        View plate = parent.findViewById(R.id.popup_plate);
        if (plate != null) {
            // Converts the parent width from pixels to dp. It must run after the parent has been
            // laid out, because before that getWidth is 0, availableWidth ends up at -40 and the
            // ratio is negative.
            int availableWidth = (int) (parent.getWidth() / getDensity(parent));
            // A margin on both sides comes off the parent width, in dp like the plate's. A width
            // of 300 dp leaves 260, giving a ratio of 260 / 327 ≈ 0.795.
            int plateMargin = 20;
            availableWidth -= plateMargin * 2;
            int maxPlateWidth = 327;
            // The plate only ever shrinks. A 400 dp parent leaves 360, which is not below 327, so
            // the plate is left alone and 1 is returned.
            if (maxPlateWidth > availableWidth) {
                ratio = availableWidth * 1f / maxPlateWidth;
                // availableWidth is in dp, and setLayoutWidth turns it back into pixels.
                setLayoutWidth(plate, availableWidth);
            }
        }
        return ratio;
    }

    /**
     * @return dp
     */
    public static float getDPScreenWidth(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // A screen 1080 px wide at density 3.0 is 360 dp.
        return metrics.widthPixels / metrics.density;
    }

    private static float getDensity(View view) {
        Resources resources = view.getContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return displayMetrics.density;
    }
}
