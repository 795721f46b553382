/*
 * Robolectric tests of a device's contact screen, opened from the first row of the device list.
 * They cover adding contacts by typing and from the phone book, served by a fake content provider,
 * along with searching, editing and confirmed deleting, the form's checks, and the server-side
 * limit. Results are read back from the list adapter after waitUntil and from the server's
 * Contacts call.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.R;
import vn.m1s.mkid.login.SplashActivity;
import vn.m1s.mkid.model.ContactInfo;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest extends DeviceTestBase {

	/** The phone's contacts: one person, whatever row is asked for. */
	public static class PhoneBook extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// The phone-number column gets 0987000002 and every other requested column gets
				// Grandpa, so the picked contact's name is Grandpa.
				row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "0987000002" : "Grandpa";
			}
			cursor.addRow(row);
			return cursor;
		}
	}

	@Test
	public void contactsAreAddedAlsoFromThePhoneBookSearchedEditedAndDeleted() throws Exception {
		String email = account(OLD, "0912000045");
		ContactActivity contacts = openContacts(email);
		ListView view = (ListView) contacts.findViewById(R.id.listView);
		ListAdapter rows = view.getAdapter();
		Dialog form = form(contacts);
		((TextView) form.findViewById(R.id.txtFullName)).setText("Mom");
		((TextView) form.findViewById(R.id.txtPhoneNumber)).setText("0987000001");
		((Switch) form.findViewById(R.id.chkPush)).setChecked(true);
		save(form);
		waitUntil(() -> rows.getCount() == 1);

		// Registering the provider under the contacts authority makes the picked URI resolve to
		// PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		Dialog second = form(contacts);
		second.findViewById(R.id.btnPhoneAddress).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(contacts).getNextStartedActivityForResult();
		// The form asks the picker for phone entries, by the content type checked here.
		assertEquals("vnd.android.cursor.dir/phone_v2", pick.intent.getType());
		// A fake picker result with a phone-data URI makes the form query the provider and fill in
		// the name.
		shadowOf(contacts).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
		assertEquals("Grandpa", text(second.getWindow().getDecorView(), R.id.txtFullName));
		save(second);
		waitUntil(() -> rows.getCount() == 2);

		SearchView search = (SearchView) contacts.findViewById(R.id.searchView);
		// Search matches the name regardless of case and also matches part of the number.
		search.setQuery("GRAND", false);
		assertEquals(1, rows.getCount());
		assertEquals("0987000002", ((ContactInfo) rows.getItem(0)).getCellnum());
		search.setQuery("7000001", false);
		assertEquals("Mom", ((ContactInfo) rows.getItem(0)).getFn());
		contacts.onCancelSearch(null);
		assertEquals(2, rows.getCount());

		// Row 0 is the contact saved first, as the 0987000001 number checked here confirms.
		rows.getView(0, null, view).findViewById(R.id.imgEditContact).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("0987000001", text(edit.getWindow().getDecorView(), R.id.txtPhoneNumber));
		((TextView) edit.findViewById(R.id.txtFullName)).setText("Mother");
		save(edit);
		waitUntil(() -> "Mother".equals(((ContactInfo) rows.getItem(0)).getFn()));

		// Row 1, the phone-book contact, is deleted, which leaves the contact saved with Push on;
		// the server stores that one with role MONITOR.
		rows.getView(1, null, view).findViewById(R.id.imgDelete).performClick();
		assertEquals(contacts.getString(R.string.contact_confirm_delete), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		confirm();
		waitUntil(() -> rows.getCount() == 1);
		JSONArray stored = contactsOnServer(email);
		assertEquals(1, stored.length());
		assertEquals("MONITOR", stored.getJSONObject(0).getString("role"));
	}

	@Test
	public void theFormRefusesMissingBadOrRepeatedNumbersAndTheLimitStopsAdding() throws Exception {
		// The limit comes from the server's maxVcard, and max - 1 contacts are seeded so the form
		// can add exactly one more.
		int max = post(null, "/app/checkUpdate", "SW", "1.0").getJSONObject("data").getInt("maxVcard");
		String email = account(UNVERIFIED, "0900000029");
		String cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		for (int i = 1; i < max; i++) {
			// Numbers run 0980000011, 0980000012 and so on, so the number typed later as a repeat,
			// 0980000011, belongs to the first seeded contact.
			post(cookie, "/app/AddContact", "imei", UNVERIFIED, "FN", "Friend " + i, "Cellnum", "09800000" + (10 + i), "Role", "NORMAL");
		}
		next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		ContactActivity contacts = openContacts(email);
		ListView view = (ListView) contacts.findViewById(R.id.listView);
		waitUntil(() -> view.getAdapter().getCount() == max - 1);
		Dialog form = form(contacts);
		TextView name = (TextView) form.findViewById(R.id.txtFullName);
		TextView phone = (TextView) form.findViewById(R.id.txtPhoneNumber);
		// The checks come in order: a missing name, a missing number, a number already on the
		// list, and the +84 form, which is refused as invalid.
		assertEquals(contacts.getString(R.string.missing_fullname), alertAfter(() -> save(form)));
		name.setText("Aunt");
		assertEquals(contacts.getString(R.string.missing_phone), alertAfter(() -> save(form)));
		phone.setText("0980000011");
		assertEquals(contacts.getString(R.string.existed_phone), alertAfter(() -> save(form)));
		phone.setText("+84980000099");
		assertEquals(contacts.getString(R.string.profile_invalid_phone), alertAfter(() -> save(form)));
		phone.setText("0980000099");
		save(form);
		waitUntil(() -> view.getAdapter().getCount() == max);

		// Once the list holds max contacts, the add button is hidden and the add action raises the
		// out-of-bound alert with the limit.
		assertEquals(View.INVISIBLE, contacts.findViewById(R.id.viewAddButton).getVisibility());
		assertEquals(contacts.getString(R.string.contact_outofbound, "" + max), alertAfter(() -> contacts.onAddContactClick(null)));
	}

	@Test
	public void aPlainTextAnswerEndsTheWaitWithTheNetworkError() throws Exception {
		DeviceActivity list = openList(account(OLD, "0912000045"), 1);
		row(list, 0).findViewById(R.id.btnContact).performClick();
		ContactActivity[] contacts = new ContactActivity[1];
		// Both the load of the contact list and the add request must end in the network-error
		// alert while their path is served through alertWhileNotFound.
		assertEquals(list.getString(R.string.error_network), alertWhileNotFound("/app/Contacts", () -> contacts[0] = (ContactActivity) next(list)));
		Dialog form = form(contacts[0]);
		((TextView) form.findViewById(R.id.txtFullName)).setText("Mom");
		((TextView) form.findViewById(R.id.txtPhoneNumber)).setText("0987000001");
		assertEquals(list.getString(R.string.error_network), alertWhileNotFound("/app/AddContact", () -> save(form)));
	}

	/** Opens the contacts of the account's only device from its row in the device list. */
	private static ContactActivity openContacts(String email) {
		DeviceActivity list = openList(email, 1);
		row(list, 0).findViewById(R.id.btnContact).performClick();
		ContactActivity contacts = (ContactActivity) next(list);
		// An account without contacts shows the no-contact text instead of rows, so either one
		// means the first load is done.
		waitUntil(() -> ((ListView) contacts.findViewById(R.id.listView)).getAdapter().getCount() > 0
				|| contacts.findViewById(R.id.txtNoContact).getVisibility() == View.VISIBLE);
		return contacts;
	}

	private static Dialog form(ContactActivity contacts) {
		contacts.onAddContactClick(null);
		return ShadowDialog.getLatestDialog();
	}

	private static void save(Dialog form) {
		form.findViewById(R.id.btnSave).performClick();
	}

	private static JSONArray contactsOnServer(String email) throws Exception {
		// Logs in again for a fresh session and returns the device's contacts from data.vcardList.
		String cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		return post(cookie, "/app/Contacts", "imei", OLD).getJSONObject("data").getJSONArray("vcardList");
	}
}
