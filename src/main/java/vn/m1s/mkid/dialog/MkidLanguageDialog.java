/*
 * Offers a two-row language picker and hands the chosen Locale to an optional listener, then
 * closes. LanguageListAdapter draws row 0 as Vietnamese and row 1 as English, and the click
 * handler maps the same positions to locales, so the two must stay in step. Tapping outside closes
 * the dialog without any callback.
 */
package vn.m1s.mkid.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import vn.m1s.mkid.R;

public class MkidLanguageDialog extends Dialog {

    private OnDialogListener listener;

    public MkidLanguageDialog(Context context) {
        super(context);
        initDialog(context);
    }

    public MkidLanguageDialog(Context context, int theme) {
        super(context, theme);
        initDialog(context);
    }

    protected MkidLanguageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog(context);
    }

    private void initDialog(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Position 0 yields vi_VN; any other position falls back to English, so
                    // tapping row 1 passes Locale.ENGLISH.
                    Locale locale = Locale.ENGLISH;

                    if (position == 0) locale = new Locale("vi", "VN");

                    listener.onSelectLanguage(locale);
                }
                // Dismiss runs whether or not a listener is set.
                dismiss();
            }
        });
        LanguageListAdapter languageListAdapter = new LanguageListAdapter();
        listView.setAdapter(languageListAdapter);
        setCanceledOnTouchOutside(true);
    }

    public void setListener(OnDialogListener listener) {
        this.listener = listener;
    }

    public interface OnDialogListener {
        public void onSelectLanguage(Locale locale);
    }

    /**
     * Rows are fixed rather than backed by data, so getItem returns null and getItemId returns 0,
     * and only getCount and getView matter.
     */
    private class LanguageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Raising this count shows more rows, but getView and the click handler treat every
            // position past 0 as English.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when no recycled view is given; its child views are kept
            // in a ViewHolder attached as the tag, so reused rows skip findViewById.
            if (convertView == null) {
                // Passing the parent with false gives the row its layout params without adding it
                // to the list twice.
                convertView = getLayoutInflater().inflate(R.layout.row_language, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.imgFlag = (ImageView) convertView.findViewById(R.id.imgFlag);
                viewHolder.txtLanguage = (TextView) convertView.findViewById(R.id.txtLanguage);
                viewHolder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every bind resets the flag and both texts, so a recycled row never keeps the other
            // language's content.
            if (position == 0) {
                viewHolder.imgFlag.setImageResource(R.drawable.icon_flag_vn);
                viewHolder.txtLanguage.setText("Vietnamese");
                viewHolder.txtDescription.setText("Tiếng Việt");
            } else {
                viewHolder.imgFlag.setImageResource(R.drawable.icon_flag_global);
                viewHolder.txtLanguage.setText("English");
                viewHolder.txtDescription.setText("Tiếng Anh");
            }

            return convertView;
        }

        private class ViewHolder {
            private ImageView imgFlag;
            private TextView txtLanguage;
            private TextView txtDescription;
        }
    }
}
