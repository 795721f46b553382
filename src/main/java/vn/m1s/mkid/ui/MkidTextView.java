/*
 * A TextView that applies an asset typeface when it is built with an AttributeSet. The three
 * constructors taking attributes call applyFont after the superclass has set up the view.
 * applyFont reads android:textStyle from the raw attribute set and android:fontFamily through
 * obtainStyledAttributes. A non-empty fontFamily is loaded as a file path under assets; without
 * one, the style chooses an Open Sans file. The chosen face and the same style value are then
 * passed to setTypeface.
 */
package vn.m1s.mkid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.devsmart.StringUtils;

public class MkidTextView extends TextView {

    /**
     * A view built in code gets no custom font, since there are no attributes to read.
     */
    public MkidTextView(Context context) {
        super(context);
    }

    public MkidTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public MkidTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    @TargetApi(21)
    public MkidTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyFont(context, attrs);
    }

    public void applyFont(Context context, AttributeSet attrs) {
        try {
            int textStyle = attrs.getAttributeIntValue(
                    "http://schemas.android.com/apk/res/android", "textStyle",
                    Typeface.NORMAL);
            // Only fontFamily is requested, so the TypedArray has one slot; getString(0) returns
            // its value, or null when unset, and the array is recycled straight away.
            TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.fontFamily});
            String fontFamily = ta.getString(0);
            ta.recycle();
            // A null or empty fontFamily goes to the style switch; anything else must name a file
            // under assets, or createFromAsset throws and the catch only logs it.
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
                    // Example: textStyle bold (1) loads OpenSans-Bold.ttf and passes 1 on to
                    // setTypeface; NORMAL (0) or any unmatched value loads OpenSans-Regular.ttf.
                    switch (textStyle) {
                        case Typeface.BOLD_ITALIC:
                            this.setTypeface(Typeface.createFromAsset(
                                    context.getAssets(), "fonts/Open_Sans/OpenSans-BoldItalic.ttf"), textStyle);
                            break;
                        case Typeface.BOLD:
                            this.setTypeface(Typeface.createFromAsset(
                                    context.getAssets(), "fonts/Open_Sans/OpenSans-Bold.ttf"), textStyle);
                            break;
                        case Typeface.ITALIC:
                            this.setTypeface(Typeface.createFromAsset(
                                    context.getAssets(), "fonts/Open_Sans/OpenSans-Italic.ttf"), textStyle);
                            break;
                        default:
                            this.setTypeface(Typeface.createFromAsset(
                                    context.getAssets(), "fonts/Open_Sans/OpenSans-Regular.ttf"), textStyle);
                            break;
                    }
                } catch (Exception ex) {
                    Log.i("Font Error", textStyle + "-" + fontFamily);
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Covers a null attrs or a failed attribute read; the text view keeps the typeface the
            // superclass gave it.
            ex.printStackTrace();
        }
    }

}
