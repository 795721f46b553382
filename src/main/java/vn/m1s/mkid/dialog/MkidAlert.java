/*
 * Shows a title-less dialog from the dialog_alert layout with a title, a message and one OK button
 * that reports to an optional listener before closing.
 */
package vn.m1s.mkid.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import vn.m1s.mkid.R;

public class MkidAlert extends Dialog {

    private OnAlertDialogListener listener;
    /**
     * These default to empty text; only the three-argument constructor sets them before initDialog
     * copies them into the views, so the other constructors show blank text.
     */
    private String title = "";
    private String message = "";

    public MkidAlert(Context context) {
        super(context);
        initDialog(context);
    }

    public MkidAlert(Context context, int theme) {
        super(context, theme);
        initDialog(context);
    }

    public MkidAlert(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
        initDialog(context);
    }

    protected MkidAlert(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog(context);
    }

    private void initDialog(Context context) {
        // The no-title feature must be requested before setContentView, since Android rejects
        // window feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        Button btnOk = (Button) findViewById(R.id.btnOk);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setText(message);

        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after the dialog is shown;
                // without one, OK just dismisses.
                if (listener != null) listener.onOkDismiss();
                dismiss();
            }
        });

        // An outside tap cancels the dialog without calling onOkDismiss.
        setCanceledOnTouchOutside(true);
    }

    public void setListener(OnAlertDialogListener listener) {
        this.listener = listener;
    }

    public interface OnAlertDialogListener {
        public void onOkDismiss();
    }
}
