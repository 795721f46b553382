/*
 * Shows a title-less dialog from the dialog_loading layout, with no buttons or callbacks.
 */
package vn.m1s.mkid.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import vn.m1s.mkid.R;

public class MkidLoadingDialog extends Dialog {

    public MkidLoadingDialog(Context context) {
        super(context);
        initDialog(context);
    }

    public MkidLoadingDialog(Context context, int theme) {
        super(context, theme);
        initDialog(context);
    }

    protected MkidLoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog(context);
    }

    private void initDialog(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // Outside taps don't close it, so the caller must dismiss it; the back key is not disabled
        // here and can still cancel it.
        setCanceledOnTouchOutside(false);
    }
}
