/*
 * Drives the device's user list under Robolectric against a live server. The first test opens the
 * list for one account and removes another account's row. A wrong code is refused and the row
 * count stays the same; the right code removes the row and leaves that account with no devices.
 * The second test checks that a plain-text answer to the user-list request ends in the network
 * error alert.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.R;
import vn.m1s.mkid.model.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest extends DeviceTestBase {

	@Test
	public void anotherUserIsRemovedFromTheDeviceWithItsCodeOnly() throws Exception {
		String other = account(OLD, "0912000045");
		String email = account(OLD, "0912000045");
		DeviceActivity list = openList(email, 1);
		row(list, 0).findViewById(R.id.btnUserGroup).performClick();
		UserActivity users = (UserActivity) next(list);
		ListView view = (ListView) users.findViewById(R.id.listView);
		// The rows arrive in the background, so the adapter is read only once it holds more than
		// one row; reading it earlier could see a partial list.
		waitUntil(() -> view.getAdapter().getCount() > 1);
		ListAdapter rows = view.getAdapter();
		int count = rows.getCount();
		assertEquals(other, text(rows.getView(count - 2, null, view), R.id.txtEmail));
		// The last row's number column holds the row count, so with 3 rows the last row shows "3".
		assertEquals("" + count, text(rows.getView(count - 1, null, view), R.id.txtNo));

		// A wrong code must raise the error alert and leave the count unchanged, so a row goes
		// only after the server accepts the code.
		assertEquals(users.getString(R.string.ERROR_21002), alertAfter(() -> remove(view, count - 2, "000000")));
		assertEquals(count, rows.getCount());
		remove(view, count - 2, token(OLD));
		// Once the row at count - 2 is removed, the last row, the account the list was opened for,
		// moves into that position.
		waitUntil(() -> rows.getCount() == count - 1);
		assertEquals(email, ((UserInfo) rows.getItem(count - 2)).getEmail());
		assertEquals(0, devices(other).length());
	}

	@Test
	public void aPlainTextAnswerEndsTheWaitWithTheNetworkError() throws Exception {
		DeviceActivity list = openList(account(OLD, "0912000045"), 1);
		row(list, 0).findViewById(R.id.btnUserGroup).performClick();
		assertEquals(list.getString(R.string.error_network), alertWhileNotFound("/app/listUserOfDevice", () -> next(list)));
	}

	/** Taps the user's row and confirms with the code typed. */
	private static void remove(ListView view, int position, String code) {
		// The click passes a null view because only the position matters. The dialog's code field
		// must be filled before confirm() is called.
		view.performItemClick(null, position, position);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtActivationCode)).setText(code);
		confirm();
	}
}
