/*
 * Terms agreement screen: a message sized by AutoFitFontSizeTextView and three image buttons
 * (check, disagree, agree) whose releases are forwarded to the host activity, which must implement
 * TermsOfServiceFragmentDelegate. A button's press-down makes it the only valid button and
 * invalidates the other two, so only the button pressed last can reach the delegate on release.
 * After the first layout, the plate, the message width and the button margins are scaled down on
 * narrow screens.
 */
package com.calvotor.dx2_megaten_info.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.calvotor.dx2_megaten_info.R;
import com.calvotor.dx2_megaten_info.helper.LayoutHelper;
import com.calvotor.dx2_megaten_info.helper.Util;
import com.calvotor.dx2_megaten_info.model.MyImageViewOnTouchListener;

public class TermsOfServiceFragment extends Fragment {

	private TermsOfServiceFragmentDelegate delegate;
	private ImageButton checkBtn;
	private ImageButton disagreeBtn;
	private ImageButton agreeBtn;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		delegate = Util.tryCast(context, TermsOfServiceFragmentDelegate.class);
		if(delegate == null){
			throw new ClassCastException("TermsOfServiceFragment needs delegate");
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View parent = inflater.inflate(R.layout.fragment_terms_of_service, container, false);
		setup(parent);
		
		return parent;
	}
	
	
	private void setup(final View parent){
		
		final AutoFitFontSizeTextView agreementTextView = (AutoFitFontSizeTextView) parent.findViewById(R.id.message_text_view);
		// The whole multi-line message is shown, but the font is fitted to the width of the single
		// line in modelText rather than to the whole text.
		final String text = "Ｄ✕２ 真・女神転生リベレーションINFO\nを利用するには\n利用規約に同意していただく必要がございます。\n\n下記より利用規約をご確認ください";
		String modelText = "利用規約に同意していただく必要がございます。";
		agreementTextView.setText(text);
		agreementTextView.setModelText(modelText);

		// Runs once after the first layout, when the plate's real width is known, then unregisters
		// so the scaling is not repeated.
		parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				adjustViews(parent);
				parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		checkBtn = (ImageButton)parent.findViewById(R.id.check_btn);
		disagreeBtn = (ImageButton)parent.findViewById(R.id.disagree_btn);
		agreeBtn = (ImageButton)parent.findViewById(R.id.agree_btn);
		
		checkBtn.setOnTouchListener(new MyImageViewOnTouchListener(){
			@Override
			public void onActionDown(){
				// Example: a finger lands on check, then another on agree; agree becomes valid and
				// check invalid, so lifting the first finger does not call onCheckBtnPressed.
				TermsOfServiceFragment.this.validate(checkBtn);
			}
			
			@Override
			public void onActionUp() {
				delegate.onCheckBtnPressed(TermsOfServiceFragment.this);
			}
		});
		
		disagreeBtn.setOnTouchListener(new MyImageViewOnTouchListener(){
			@Override
			public void onActionDown(){
				TermsOfServiceFragment.this.validate(disagreeBtn);
			}
			
			@Override
			public void onActionUp() {
				delegate.onDisAgreeBtnPressed(TermsOfServiceFragment.this);
			}
		});
		
		agreeBtn.setOnTouchListener(new MyImageViewOnTouchListener(){
			@Override
			public void onActionDown(){
				TermsOfServiceFragment.this.validate(agreeBtn);
			}
			
			@Override
			public void onActionUp() {
				delegate.onAgreeBtnPressed(TermsOfServiceFragment.this);
			}
		});
	}
	
	private void adjustViews(View parent) {
		float scale = LayoutHelper.adjustPlateWidth(parent);
		
		// Only a narrowed plate (scale below 1) changes the message width and the top margins of
		// check and disagree.
		if (scale < 1) {
			LayoutHelper.modifyLayoutWidth(parent.findViewById(R.id.message_text_view), scale);
			
			LayoutHelper.modifyLayoutTopMargin(parent.findViewById(R.id.check_btn), scale);
			LayoutHelper.modifyLayoutTopMargin(parent.findViewById(R.id.disagree_btn), scale);
		}
	}
	
	/**
	 * All three flags are cleared before the chosen one is set, so validBtn ends valid even though
	 * it is one of the three.
	 */
	private void validate(ImageButton validBtn){
		MyImageViewOnTouchListener.invalidate(checkBtn);
		MyImageViewOnTouchListener.invalidate(disagreeBtn);
		MyImageViewOnTouchListener.invalidate(agreeBtn);
		
		MyImageViewOnTouchListener.validate(validBtn);
	}
	
	public interface TermsOfServiceFragmentDelegate {
		void onCheckBtnPressed(TermsOfServiceFragment fragment);
		void onDisAgreeBtnPressed(TermsOfServiceFragment fragment);
		void onAgreeBtnPressed(TermsOfServiceFragment fragment);
	}
}
