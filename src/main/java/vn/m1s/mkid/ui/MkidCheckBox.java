/*
 * A CheckBox that loads its typeface from the app assets when it is built with an AttributeSet,
 * which is the case for XML inflation; the context-only constructor skips this. applyFont reads
 * android:textStyle and android:fontFamily. A non-empty fontFamily is used as an asset path;
 * otherwise textStyle selects the bold, italic, bold-italic or regular Open Sans file. Any failure
 * is printed or logged, and the superclass typeface remains.
 */
package vn.m1s.mkid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;

import com.devsmart.StringUtils;

public class MkidCheckBox extends CheckBox {
	public MkidCheckBox(Context context) {
		super(context);
	}

	public MkidCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public MkidCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}

	@TargetApi(21)
	public MkidCheckBox(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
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
			String fontFamily = ta.getString(0);
			// The TypedArray is recycled as soon as the single fontFamily value has been read, and
			// it is not touched afterwards.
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
					// Example: android:textStyle="bold" (value 1) loads OpenSans-Bold.ttf; NORMAL
					// (0) or any unmatched value falls through to OpenSans-Regular.ttf.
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
			ex.printStackTrace();
		}
	}
}
