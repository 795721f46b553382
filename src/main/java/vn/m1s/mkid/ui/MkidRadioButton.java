/*
 * A RadioButton that loads its typeface from the app assets when it is built with an AttributeSet;
 * a radio button made with only a context keeps the default face. applyFont reads
 * android:textStyle (default NORMAL) and android:fontFamily. A non-empty fontFamily is loaded
 * directly as an asset path; otherwise a switch on textStyle picks one of four Open Sans files.
 * Each load is wrapped so that a missing asset is logged with style and name, not thrown.
 */
package vn.m1s.mkid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RadioButton;

import com.devsmart.StringUtils;

public class MkidRadioButton extends RadioButton {
	public MkidRadioButton(Context context) {
		super(context);
	}

	public MkidRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public MkidRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}

	/**
	 * Four-argument View constructors exist only from API 21, so this one is marked for that
	 * level; like the others, it calls applyFont after super.
	 */
	@TargetApi(21)
	public MkidRadioButton(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyFont(context, attrs);
	}

	public void applyFont(Context context, AttributeSet attrs) {
		try {
			int textStyle = attrs.getAttributeIntValue(
					"http://schemas.android.com/apk/res/android", "textStyle",
					Typeface.NORMAL);
			TypedArray ta = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.fontFamily });
			final String fontFamily = ta.getString(0);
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
					// Example: bold|italic (value 3) maps to OpenSans-BoldItalic.ttf and italic
					// (value 2) to OpenSans-Italic.ttf.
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
			// Catches a null attrs or a failing attribute read; the radio button then keeps its
			// superclass typeface.
			ex.printStackTrace();
		}
	}
}
