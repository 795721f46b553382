/*
 * A Button that takes its typeface from the app assets when it is inflated from XML. Each
 * constructor that receives an AttributeSet calls applyFont after the superclass constructor. The
 * context-only constructor does not, so buttons built in code keep the default face. applyFont
 * reads android:textStyle and android:fontFamily. A non-empty fontFamily is loaded as an asset
 * path; otherwise an Open Sans file is chosen by text style. When loading fails, the error is
 * logged and the current typeface stays in place.
 */
package vn.m1s.mkid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.devsmart.StringUtils;

public class MkidButton extends Button {

	public MkidButton(Context context) {
		super(context);
	}

	public MkidButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public MkidButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}

	@TargetApi(21)
	public MkidButton(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyFont(context, attrs);
	}

	public void applyFont(Context context, AttributeSet attrs) {
		try {
			// textStyle comes from the raw XML attribute in the android namespace and defaults to
			// NORMAL when it is absent.
			int textStyle = attrs.getAttributeIntValue(
					"http://schemas.android.com/apk/res/android", "textStyle",
					Typeface.NORMAL);
			TypedArray ta = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.fontFamily });
			String fontFamily = ta.getString(0);
			ta.recycle();
			// fontFamily is treated as a path under assets; if no such file exists,
			// createFromAsset throws and the inner catch logs the style and the name.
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
			ex.printStackTrace();
		}
	}

}
