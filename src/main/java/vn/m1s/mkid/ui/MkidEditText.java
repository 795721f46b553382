/*
 * An EditText that, when built with an AttributeSet, loads a typeface from the app assets and
 * requests the soft keyboard whenever its focus changes. Constructors taking an AttributeSet call
 * applyFont after super; the context-only constructor sets neither the font nor the focus
 * listener. applyFont first installs the focus listener. It then reads android:textStyle and
 * android:fontFamily, loading a non-empty fontFamily as an asset path, or else an Open Sans file
 * picked by style.
 */
package vn.m1s.mkid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.devsmart.StringUtils;

public class MkidEditText extends EditText {

	public MkidEditText(Context context) {
		super(context);
	}

	public MkidEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public MkidEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}

	@TargetApi(21)
	public MkidEditText(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyFont(context, attrs);
	}

	public void applyFont(final Context context, AttributeSet attrs) {
		// This is set before the try, so the listener is in place even when attribute reading
		// fails. It replaces any focus listener set earlier, and a later setOnFocusChangeListener
		// call would drop it.
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Posted so the request runs after the focus change is handled. It fires on both
				// gaining and losing focus.
				post(new Runnable() {
					@Override
					public void run() {
						// Uses the context captured in applyFont to get the input method service;
						// SHOW_IMPLICIT requests the keyboard without forcing it.
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(MkidEditText.this, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		try {
			int textStyle = attrs.getAttributeIntValue(
					"http://schemas.android.com/apk/res/android", "textStyle",
					Typeface.NORMAL);
			TypedArray ta = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.fontFamily });
			String fontFamily = ta.getString(0);
			ta.recycle();
			if (!StringUtils.isEmptyString(fontFamily)) {
				try {
					this.setTypeface(Typeface.createFromAsset(
							context.getAssets(), fontFamily), textStyle);
				} catch (Exception ex) {
					Log.i("Font Error", textStyle + "-" + fontFamily);
					ex.printStackTrace();
				}
			} else {
				try {
					switch (textStyle) {
					case Typeface.BOLD_ITALIC:
						this.setTypeface(Typeface.createFromAsset(
								context.getAssets(),
								"fonts/Open_Sans/OpenSans-BoldItalic.ttf"),
								textStyle);
						break;
					case Typeface.BOLD:
						this.setTypeface(Typeface.createFromAsset(
								context.getAssets(),
								"fonts/Open_Sans/OpenSans-Bold.ttf"), textStyle);
						break;
					case Typeface.ITALIC:
						this.setTypeface(Typeface.createFromAsset(
								context.getAssets(),
								"fonts/Open_Sans/OpenSans-Italic.ttf"),
								textStyle);
						break;
					default:
						this.setTypeface(Typeface.createFromAsset(
								context.getAssets(),
								"fonts/Open_Sans/OpenSans-Regular.ttf"),
								textStyle);
						break;
					}
				} catch (Exception ex) {
					Log.i("Font Error", textStyle + "-" + fontFamily);
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			// Reached when attrs is null or an attribute read fails; the focus listener stays
			// installed and the superclass typeface remains.
			ex.printStackTrace();
		}
	}

}
