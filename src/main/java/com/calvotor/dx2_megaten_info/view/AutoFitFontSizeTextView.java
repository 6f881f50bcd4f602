/*
 * Shrinks the font after every layout until a reference string fits the view's width, lowering it
 * one pixel at a time down to a floor of 10px. The reference is modelText, read from the XML
 * attribute or set through setModelText, or else the text shown at the first layout. The size
 * never grows again, since each pass starts from the current size.
 */
package com.calvotor.dx2_megaten_info.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.calvotor.dx2_megaten_info.R;

public class AutoFitFontSizeTextView extends AppCompatTextView {

    @Nullable String modelText;
    private static final float MIN_TEXT_SIZE = 10f;
    
    public AutoFitFontSizeTextView(Context context) {
        super(context);
    }

    public AutoFitFontSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttributes(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        adjustTextSize();
    }

    private void setCustomAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoFitFontSizeTextView);
        modelText = typedArray.getString(R.styleable.AutoFitFontSizeTextView_modelText);
        typedArray.recycle();
    }

    private void adjustTextSize() {
        Paint paint = new Paint();
        final int textViewWidth = getWidth();
        float textSize = getTextSize();
        
        paint.setTextSize(textSize);
        // Once filled from the text, modelText stays fixed, so later setText calls are not
        // measured unless setModelText is also called.
        if (modelText == null) {
            modelText = getText().toString();
        }
        float textWidth = paint.measureText(modelText);
        // Example: the view is 300px wide and the string is 360px wide at 40px; the size drops to
        // 39, 38 and so on until the string fits or the size reaches 10.
        while (textViewWidth < textWidth) {
            if (MIN_TEXT_SIZE < textSize) {
                textSize -= 1;
            } else {
                textSize = MIN_TEXT_SIZE;
                break ;
            }
            paint.setTextSize(textSize);
            textWidth = paint.measureText(modelText);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setModelText(@Nullable String modelText){
        this.modelText = modelText;
    }
}
