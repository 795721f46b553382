/*
 * Shows and edits the contact list stored on the server for one device, identified by the IMEI
 * passed in the launching intent. On create it loads the list over HTTP into vcardList. Whenever
 * the list or the search text changes, filterSearchData derives the visible subset from it and
 * hands that subset to ContactListAdapter. Adding and editing share one dialog built by
 * showContactForm, which validates input locally and then calls apiAddOrUpdateContact; that call
 * reloads the whole list on success, while a delete only removes the entry locally. The phone
 * picker started from the dialog fills the dialog's fields through onActivityResult, since those
 * fields are kept as activity members.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.model.ContactInfo;

public class ContactActivity extends BaseFragmentActivity {

    /**
     * Request code for the system phone picker; onActivityResult ignores results carrying any
     * other code.
     */
    private final static int PICK_CONTACT_REQUEST = 1000;

    /**
     * Full contact list as last received from the server; searching never changes it, only the
     * adapter's filtered copy.
     */
    private List<ContactInfo> vcardList = new ArrayList<>();
    /**
     * Read once from the EXTRA_IMEI intent extra and sent as the imei parameter of every request.
     */
    private String deviceImei;

    private ListView listView;
    private ContactListAdapter contactListAdapter;
    private View viewAddButton;
    private TextView txtNoContact;
    /**
     * Dialog most recently built by showContactForm; each call replaces it, and Cancel and Save
     * dismiss whichever one is current.
     */
    private Dialog contactForm;
    /**
     * Save button of the latest form; the text watchers enable it, so it has to be a field they
     * can reach.
     */
    private TextView btnSave;
    /**
     * Point at the fields of the latest form so onActivityResult can fill them with a picked
     * contact; both stay null until a form is first shown.
     */
    private TextView txtFullName, txtPhoneNumber;
    private SearchView searchView;
    private Button btnSearchCancel;
    /**
     * Kept lowercase by onQueryTextChange so that name matching in filterSearchData ignores case;
     * an empty string means no filter.
     */
    private String searchText = "";
    /**
     * Contact being edited, or null when the form adds a new one; the duplicate check and the
     * limit check on save both branch on it.
     */
    private ContactInfo selectContact = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        deviceImei = getIntent().getStringExtra("EXTRA_IMEI");
        initBaseActivity();

        viewAddButton = findViewById(R.id.viewAddButton);
        txtNoContact = (TextView) findViewById(R.id.txtNoContact);
        btnSearchCancel = (Button) findViewById(R.id.btnSearchCancel);
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setQueryHint(getString(R.string.contact_search));
        // Tapping the collapsed search view expands it and shows the separate cancel button, which
        // the close listener hides again.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
                btnSearchCancel.setVisibility(View.VISIBLE);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                btnSearchCancel.setVisibility(View.GONE);
                // Returning false lets the SearchView run its default close handling as well.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering already happens on each keystroke, so submitting only drops focus from
                // the field.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String txtSearch) {
                // Every change refilters at once, so no submit is needed to see results.
                searchText = txtSearch.toLowerCase();
                filterSearchData();
                return false;
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        contactListAdapter = new ContactListAdapter();
        listView.setAdapter(contactListAdapter);

        // The list stays empty until this request returns and its success handler calls
        // filterSearchData.
        apiLoadContactList();
    }

    /**
     * Click handler for the cancel button; clearing the query fires onQueryTextChange with an
     * empty string, which restores the full list before the view collapses.
     */
    public void onCancelSearch(View view) {
        searchText = "";
        searchView.setQuery(searchText, true);
        searchView.setIconified(true);
    }

    private void filterSearchData() {

        // The add button depends on the full list, not the filtered one, so a search never hides
        // or shows it; with a maximum of 10 and 10 contacts, the button stays invisible whatever
        // the query.
        if (vcardList.size() >= mkidPreference.getMaxContact()) {
            viewAddButton.setVisibility(View.INVISIBLE);
        } else {
            viewAddButton.setVisibility(View.VISIBLE);
        }

        List<ContactInfo> vcardFilterList = new ArrayList<>();

        if (StringUtils.isEmptyString(searchText)) {
            vcardFilterList.addAll(vcardList);
        } else {
            for (ContactInfo vcard: vcardList) {
                // The name is matched ignoring case and the number as a plain substring: "091"
                // keeps every number containing 091, and "an" keeps both "Lan" and "ANH".
                if (vcard.getFn().toLowerCase().contains(searchText) || vcard.getCellnum().contains(searchText)) {
                    vcardFilterList.add(vcard);
                }
            }
        }
        // The no-contact message covers both an empty list and a search with no match.
        if (vcardFilterList.isEmpty()) {
            txtNoContact.setVisibility(View.VISIBLE);
        } else {
            txtNoContact.setVisibility(View.GONE);
        }


        // A new list is built on every call, so the adapter never holds vcardList itself.
        contactListAdapter.refreshData(vcardFilterList);
    }

    /**
     * Click handler for the add button; it repeats the limit check because the button's visibility
     * only changes when the list is refiltered.
     */
    public void onAddContactClick(View view) {

        if (vcardList.size() >= mkidPreference.getMaxContact()) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.contact_outofbound, "" + mkidPreference.getMaxContact()));
        } else {
            showContactForm(null);
        }
    }


    /**
     * Shows whatever list refreshData last handed it; it starts empty, so getCount is zero before
     * the first load.
     */
    private class ContactListAdapter extends BaseAdapter {

        private List<ContactInfo> vcardFilterList = new ArrayList<>();

        public void refreshData(List<ContactInfo> dataList) {
            // Keeps the reference as given; filterSearchData always passes a freshly built list.
            this.vcardFilterList = dataList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return vcardFilterList.size();
        }

        @Override
        public Object getItem(int i) {
            return vcardFilterList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id; it is not the server's contact id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) ContactActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_contact_item, null);
            final ContactInfo entry = vcardFilterList.get(position);

            ImageView imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);
            ImageView imgEditContact = (ImageView) rowView.findViewById(R.id.imgEditContact);
            TextView txtFullName = (TextView) rowView.findViewById(R.id.txtFullName);
            TextView txtEmail = (TextView) rowView.findViewById(R.id.txtEmail);
            TextView txtMonitor = (TextView) rowView.findViewById(R.id.txtMonitor);

            txtFullName.setText(entry.getFn());
            txtEmail.setText(entry.getCellnum());

            // Only the exact role string MONITOR shows the "on" icon; any other role shows "off".
            if (entry.getRole().equals("MONITOR")) {
                txtMonitor.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.icon_monitor_on), null);
            } else {
                txtMonitor.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.icon_monitor_off), null);
            }

            // Both buttons capture this row's entry, so delete and edit act on the contact shown
            // rather than on a position that may shift after refiltering.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlertConfirmDelete(entry);
                }
            });
            imgEditContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContactForm(entry);
                }
            });

            return rowView;

        }
    }

    /***
     * API LOAD CONTACT LIST
     * *****/
    private void apiLoadContactList() {
        final AsyncHttpClient client = new AsyncHttpClient();
        // AsyncHttpClient timeouts are in milliseconds, so the request gives up after 36 seconds.
        client.setTimeout(36000);

        // The cookie carries the UI language, uk for an English device locale and vi for any
        // other, followed by the stored login cookie.
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
        final RequestParams params = new RequestParams();
        params.put("imei", deviceImei);

        // The loading indicator stays up until one of the callbacks below hides it.
        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_CONTACT_LIST, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();

                try {
                    // A reply whose status is not SUCCESS carries an errorCode, which is shown
                    // through showErrorCodeAlert.
                    if (response.getInt("status") == ApiDefine.SUCCESS) {
                        try {

                            JSONArray arrContactList = JsonUtil.getJSONArray(response.getJSONObject("data"), "vcardList");
                            // The list is cleared only after the array is found, and
                            // filterSearchData runs only after every entry has parsed; if parsing
                            // throws midway, the adapter keeps showing its previous data.
                            vcardList.clear();

                            for (int i = 0; i < arrContactList.length(); i++) {
                                JSONObject ctObj = arrContactList.getJSONObject(i);
                                ContactInfo contactInfo = new ContactInfo();
                                contactInfo.parseResponse(ctObj);
                                vcardList.add(contactInfo);
                            }

                            // Refiltering with the current searchText keeps an active search
                            // applied to the reloaded list.
                            filterSearchData();


                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(ContactActivity.this, errorCode);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ContactActivity.this);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ContactActivity.this);

            }

        });
    }

    /**
     * With info null the form opens in add mode with empty fields; otherwise it is prefilled for
     * editing that contact.
     */
    private void showContactForm(final ContactInfo info) {

        selectContact = info;
        // A new Dialog is created on every call, so no state carries over from an earlier form.
        contactForm = new Dialog(this);
        contactForm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactForm.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contactForm.setContentView(R.layout.dialog_contact_form);

        ImageView btnPhoneAddress = (ImageView) contactForm.findViewById(R.id.btnPhoneAddress);
        btnPhoneAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the phone picker; its result lands in onActivityResult, which writes into
                // the txtFullName and txtPhoneNumber fields assigned below.
                openPhoneAddress(info);
            }
        });

        final Switch chkPush = (Switch) contactForm.findViewById(R.id.chkPush);
        final TextView txtHeaderForm= (TextView) contactForm.findViewById(R.id.txtHeaderForm);
        txtFullName = (TextView) contactForm.findViewById(R.id.txtFullName);
        txtPhoneNumber = (TextView) contactForm.findViewById(R.id.txtPhoneNumber);
        // Fields are prefilled before the watchers are attached, so in edit mode Save stays
        // disabled until the user changes a field or picks a contact.
        if (selectContact != null) {
            txtHeaderForm.setText(getString(R.string.contact_form_update_header));
            txtFullName.setText(selectContact.getFn());
            txtPhoneNumber.setText(selectContact.getCellnum());
            if (selectContact.getRole().equals("MONITOR")) {
                chkPush.setChecked(true);
            } else {
                chkPush.setChecked(false);
            }
        }

        txtFullName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Save is enabled once both fields are non-empty. Only enabling happens here, and
                // the save handler rechecks both fields itself.
                if (txtFullName.getText().toString().equals("") || txtPhoneNumber.getText().toString().equals("") ) {

                } else {
                    btnSave.setClickable(true);
                    try {
                        btnSave.setTextColor(getResources().getColor(R.color.mk_blue));
                    } catch (Exception e) {

                    }

                }
            }
        });
        txtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the name watcher, so whichever field is filled last can enable
                // Save.
                if (txtFullName.getText().toString().equals("") || txtPhoneNumber.getText().toString().equals("") ) {

                } else {
                    btnSave.setClickable(true);
                    try {
                        btnSave.setTextColor(getResources().getColor(R.color.mk_blue));
                    } catch (Exception e) {

                    }
                }
            }
        });

        TextView btnCancel = (TextView) contactForm.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactForm.dismiss();
            }
        });
        btnSave = (TextView) contactForm.findViewById(R.id.btnSave);


        // Save starts disabled and gray; the watchers above make it blue and clickable.
        btnSave.setClickable(false);
        try {
            btnSave.setTextColor(getResources().getColor(R.color.mk_text_gray));
        } catch (Exception e) {

        }
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Values are trimmed, so input made only of spaces counts as empty, and leading or
                // trailing spaces are not saved.
                String fullName = txtFullName.getText().toString().trim();
                String phoneNumber = txtPhoneNumber.getText().toString().trim();

                if (StringUtils.isEmptyString(fullName)) {
                    mkidApplication.showErrorAlert(ContactActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.missing_fullname));
                    return ;
                }

                if (StringUtils.isEmptyString(phoneNumber)) {
                    mkidApplication.showErrorAlert(ContactActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.missing_phone));
                    return ;
                }

                // A number already in the list is rejected unless it belongs to the contact being
                // edited, compared by id, so saving an edit with its own unchanged number passes.
                for (ContactInfo entry: vcardList) {
                    if (entry.getCellnum().equals(phoneNumber)) {
                        if (selectContact == null || !selectContact.getId().equals(entry.getId())) {
                            mkidApplication.showErrorAlert(ContactActivity.this, getResources().getString(R.string.dialog_title_error),
                                    getResources().getString(R.string.existed_phone));
                            return ;
                        }
                    }
                }
                // matches requires the whole string to be 10 or 11 digits: "0912345678" passes,
                // while "091 234 5678" and "+84912345678" fail. A number from the picker is used
                // as stored, so it must pass this check too.
                boolean phoneOk = phoneNumber.matches("\\d{10,11}$");
                if (!phoneOk) {
                    mkidApplication.showErrorAlert(ContactActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.profile_invalid_phone));
                    return ;
                }

                // Only adds count against the limit; an edit replaces an existing contact and may
                // proceed when the list is full.
                if (selectContact == null && vcardList.size() >= mkidPreference.getMaxContact()) {
                    mkidApplication.showErrorAlert(ContactActivity.this, getResources().getString(R.string.dialog_title_error),
                            getResources().getString(R.string.contact_outofbound, "" + mkidPreference.getMaxContact()));
                    return ;
                }

                // The dialog closes before the request is sent, so after a server error the user
                // has to reopen the form.
                contactForm.dismiss();
                apiAddOrUpdateContact(selectContact, fullName, phoneNumber, chkPush.isChecked());


            }
        });

        // Asks for the soft keyboard to be shown as soon as the form opens.
        contactForm.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        contactForm.show();
    }

    private void openPhoneAddress(ContactInfo info) {
        // setType clears the data URI given here, so the MIME type for phone rows alone decides
        // what the picker lists.
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    private void showAlertConfirmDelete(final ContactInfo info) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title_confirm))
                .setMessage(getResources().getString(R.string.contact_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only on the positive button; the negative button has no listener
                        // and just closes the dialog.
                        apiDeleteDeviceContact(info);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.NO), null);
        Dialog dialogConfirm = builder.create();
        dialogConfirm.show();
    }

    /***
     * API ADD or UPDATE DEVICE CONTACT
     * *****/
    private void apiAddOrUpdateContact(final ContactInfo info, String fullName, String phoneNumber, boolean pushMonitor) {

        mkidApplication.hideSoftKeyboard(this);

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);

        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
        final RequestParams params = new RequestParams();
        params.put("imei", deviceImei);
        params.put("FN", fullName);
        params.put("Cellnum", phoneNumber);

        // The form's switch maps to role MONITOR when on and NORMAL when off.
        if (pushMonitor) {
            params.put("Role", "MONITOR");
        } else {
            params.put("Role", "NORMAL");
        }
        String linkApi = ApiDefine.API_CONTACT_ADD;

        // Editing differs from adding only in the endpoint and the extra VcardId parameter.
        if (info != null) {
            linkApi = ApiDefine.API_CONTACT_EDIT;
            params.put("VcardId", info.getId());
        }

        mkidApplication.showLoading(this);
        client.post(linkApi, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();

                try {
                    // On success the whole list is reloaded rather than patched, so the shown data
                    // matches the server.
                    if (response.getInt("status") == ApiDefine.SUCCESS) {
                        // reload
                        apiLoadContactList();
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(ContactActivity.this, errorCode);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ContactActivity.this);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ContactActivity.this);

            }

        });
    }


    /***
     * API DELETE DEVICE CONTACT
     * *****/
    private void apiDeleteDeviceContact(final ContactInfo info) {

        mkidApplication.hideSoftKeyboard(this);

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);

        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
        final RequestParams params = new RequestParams();
        params.put("imei", deviceImei);
        // The contact is identified only by its server id together with the device IMEI.
        params.put("VcardId", info.getId());


        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_CONTACT_DELETE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();

                try {
                    if (response.getInt("status") == ApiDefine.SUCCESS) {

                        // A delete updates the local list instead of reloading: it removes the
                        // entry passed from the row, then refilters to redraw.
                        vcardList.remove(info);
                        filterSearchData();

                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(ContactActivity.this, errorCode);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ContactActivity.this);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ContactActivity.this);

            }

        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other request codes, and cancelled picks, are ignored.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();

                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                // The URI points at the single phone row the user picked, so only the first row is
                // read.
                Cursor cursor = getContentResolver().query(uri, projection, null , null , null);

                // Read the picked phone number and display name from the first row
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(columnIndex);

                int columnIndexName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(columnIndexName);
                cursor.close();
                Log.i("Result", number + name);

                // The picked values overwrite whatever the open form holds, and setText triggers
                // the watchers, which can enable Save.
                if (txtFullName != null) {
                    txtFullName.setText(name);
                }
                if (txtPhoneNumber != null) {
                    txtPhoneNumber.setText(number);
                }
            }
        }
    }
}
