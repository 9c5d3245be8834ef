/*
 * Exercises the home-user permission screens as the demo account. It adds users by username, then
 * renames, disables, deletes and sets the features and doors a user may use, and proves each
 * effect by logging that user in or opening a fresh users screen. row() looks only at laid-out
 * children, so it can also show that something is off screen. user() walks the adapter, so it sees
 * every item. An added user only gets a home after agreeing to an invitation, which accept()
 * stores locally and answers through the messages screen.
 */
package com.priridor.shome.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.message.MessageActivity;
import com.priridor.shome.activity.permission.AuthorityUserActivity;
import com.priridor.shome.activity.permission.PermissionActivity;
import com.priridor.shome.db.jpush.JPushMessageDao;
import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

	@BeforeClass
	public static void startService() {
		// Runs once before any test, so the store that accept() and the last test read is in
		// place.
		TestSupport.service();
	}

	/** The demo account's home screen, then its users (tile 8). */
	private static PermissionActivity users() throws Exception {
		// Logs in afresh on every call, so each PermissionActivity loads the users as the service
		// now holds them.
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		clickTile(main, 8);
		return TestSupport.next(main, PermissionActivity.class);
	}

	private static void clickTile(MainActivity main, int id) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.main_menu);
		// Waits for the tile, then clicks the first position carrying its id, passing that
		// position as the row id too.
		TestSupport.await("tile " + id, () -> tiles(grid).contains(id));
		int position = tiles(grid).indexOf(id);
		grid.performItemClick(null, position, position);
	}

	private static List<Integer> tiles(AdapterView<?> grid) {
		List<Integer> ids = new ArrayList<Integer>();
		// Collects tile ids in grid order, so a test can compare the whole menu in one equals
		// check, for example [1, 3, 168].
		for (int i = 0; i < grid.getCount(); i++) ids.add(((HomeAuthorityVo) grid.getItemAtPosition(i)).getId());
		return ids;
	}

	/** Adds a user through the title's add button and the dialog it opens. */
	private static Dialog add(PermissionActivity users, String username, String comment) {
		// The title's right button opens the add dialog. It is returned so a caller can see it
		// stays open after a refusal.
		TestSupport.click(users, R.id.right_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.permission_add_user_username)).setText(username);
		((TextView) dialog.findViewById(R.id.permission_add_user_comment)).setText(comment);
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
		return dialog;
	}

	/** The list row (laid out) showing the text, or null. */
	private static View row(ViewGroup list, int textId, String text) {
		// Only rows that are drawn are searched. Rows without the given text view, such as another
		// kind of row in the expandable list, are passed over. Returns null when none matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(textId);
			if (name != null && text.equals(name.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	private static AccountHomePermission user(ListView list, String comment) {
		// Walks the adapter's items, drawn or not, and matches on the comment. Returns null when
		// none matches.
		for (int i = 0; i < list.getCount(); i++) {
			AccountHomePermission user = (AccountHomePermission) list.getItemAtPosition(i);
			if (comment.equals(user.getComment())) return user;
		}
		return null;
	}

	/** Logs an added user in: no home is listed until the user agrees to the stored invitation (messages, 同意); then 刷新. */
	private static MainActivity accept(String username, int userHomeId) throws Exception {
		// The account's alias keys the stored message. Its extra has the same type 10 and
		// userHomeId shape a received invitation push carries.
		String alias = TestSupport.service().store.find("accounts", "username", username).optString("alias");
		JPushMessageDao.add(TestSupport.app(), userHomeId, alias, "家庭邀请", "演示用户邀请您加入他的家", "{\"type\":10,\"userHomeId\":" + userHomeId + "}", 10, "2025-01-01 10:00");
		MainActivity main = TestSupport.login(username, username + "123", MainActivity.class);
		// The bind-home offer must be closed before the title can be tapped.
		noHome();
		TestSupport.click(main, R.id.title);
		ListView rows = (ListView) ((ViewGroup) TestSupport.next(main, MessageActivity.class).findViewById(R.id.content_view)).getChildAt(0);
		TestSupport.await("the invitation", () -> rows.getChildCount() == 1);
		// Tapping the only row opens the agree dialog, and its button1 accepts. The list empties
		// once the service has answered.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
		TestSupport.await("the answer", () -> rows.getCount() == 0);
		// Back to the main screen, which reloads with the home if the place is both active and
		// enabled.
		TestSupport.click(main, R.id.left_button);
		return main;
	}

	/** Waits for the home screen's offer to bind a house, made when no home is listed, and closes it. */
	private static void noHome() throws Exception {
		// A dialog may be left over and already dismissed, so the check also needs it showing.
		// That way each call waits for the offer made by the latest load.
		TestSupport.await("no home listed", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	@Test
	public void addRenameDisableAndDeleteAUser() throws Exception {
		PermissionActivity users = users();
		ListView list = (ListView) users.findViewById(R.id.auth_listview);

		// An unknown username is refused with a toast, and the dialog stays open. It is then
		// closed by its close button before the next add.
		Dialog dialog = add(users, "nobody", "无名");
		TestSupport.await("the refusal", () -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.dialog_close_btn).performClick();
		add(users, "family", "家人");
		TestSupport.await("the new user's row", () -> row(list, R.id.auth_account_alias, "家人") != null);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// A newly added user starts enabled.
		assertTrue(((CheckBox) row(list, R.id.auth_account_alias, "家人").findViewById(R.id.auth_enabled)).isChecked());

		// The user is disabled before the rename. The renamed row is drawn again and must still
		// show unticked.
		row(list, R.id.auth_account_alias, "家人").findViewById(R.id.auth_enabled).performClick();
		row(list, R.id.auth_account_alias, "家人").findViewById(R.id.auth_account_alias).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		assertEquals("家人", ((TextView) rename.findViewById(R.id.permission_modify_user_old_name)).getText().toString());
		((TextView) rename.findViewById(R.id.permission_modify_user_new_name)).setText("老爸");
		rename.findViewById(R.id.dialog_ok_btn).performClick();
		TestSupport.await("the renamed row", () -> row(list, R.id.auth_account_alias, "老爸") != null);
		assertFalse(((CheckBox) row(list, R.id.auth_account_alias, "老爸").findViewById(R.id.auth_enabled)).isChecked()); // redrawn, still disabled

		// The place id is taken from the list item with that comment.
		accept("family", user(list, "老爸").getId());
		// The main screen offers binding a second time, so agreeing did not give a disabled place
		// a home.
		noHome(); // disabled: still no home once accepted

		// a fresh screen shows what the service now holds
		PermissionActivity again = users();
		ListView listAgain = (ListView) again.findViewById(R.id.auth_listview);
		TestSupport.await("the user as stored", () -> user(listAgain, "老爸") != null);
		assertFalse(user(listAgain, "老爸").isEnabled());

		add(again, "newbie", "外婆");
		TestSupport.await("the next user's row", () -> row(listAgain, R.id.auth_account_alias, "外婆") != null);
		// Delete asks for confirmation, and the positive button confirms it.
		row(listAgain, R.id.auth_account_alias, "老爸").findViewById(R.id.auth_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await("the row to go", () -> user(listAgain, "老爸") == null);

		// the row 老爸 left now shows 外婆, and its checkbox acts on her
		row(listAgain, R.id.auth_account_alias, "外婆").findViewById(R.id.auth_enabled).performClick();
		// A third fresh screen shows the tick went to 外婆's own record: she is stored as disabled.
		ListView third = (ListView) users().findViewById(R.id.auth_listview);
		TestSupport.await("外婆 as stored", () -> user(third, "外婆") != null);
		assertFalse(user(third, "外婆").isEnabled());
	}

	@Test
	public void featuresAndDoorsTickedAreTheTilesTheUserGets() throws Exception {
		PermissionActivity users = users();
		ListView list = (ListView) users.findViewById(R.id.auth_listview);
		add(users, "guest", "客人");
		TestSupport.await("the new user's row", () -> row(list, R.id.auth_account_alias, "客人") != null);
		// Each row's authority button opens the AuthorityUserActivity for that user.
		row(list, R.id.auth_account_alias, "客人").findViewById(R.id.auth_btn).performClick();
		AuthorityUserActivity authority = TestSupport.next(users, AuthorityUserActivity.class);

		ViewGroup items = (ViewGroup) authority.findViewById(R.id.permission_items_explistview);
		// The expandable list is ready once a door row is drawn.
		TestSupport.await("the features and doors", () -> row(items, R.id.permission_setting_door_name, "前门") != null);
		row(items, R.id.permission_setting_item_name, "智能门禁").findViewById(R.id.permission_setting_item_enabled).performClick();
		row(items, R.id.permission_setting_item_name, "智能布防").findViewById(R.id.permission_setting_item_enabled).performClick();
		row(items, R.id.permission_setting_door_name, "前门").findViewById(R.id.permission_setting_door_enabled).performClick();
		// 我的家园 tapped twice folds its doors away and back: every row is drawn again and keeps its tick
		for (int i = 0; i < 2; i++) {
			((AdapterView<?>) items).performItemClick(row(items, R.id.permission_setting_item_name, "我的家园"), 0, 0);
			ShadowLooper.idleMainLooper();
		}
		TestSupport.await("the doors again", () -> row(items, R.id.permission_setting_door_name, "前门") != null);
		// Saving finishes the screen and shows the success string.
		TestSupport.click(authority, R.id.right_button);
		TestSupport.await("the save", authority::isFinishing);
		assertEquals(authority.getString(R.string.authority_success), ShadowToast.getTextOfLatestToast());

		MainActivity guest = accept("guest", user(list, "客人").getId());
		AdapterView<?> grid = (AdapterView<?>) guest.findViewById(R.id.main_menu);
		// The ticked features show as tiles 1 and 3, with 168 after them. doorAuthority "1" is the
		// id of the ticked door 前门.
		TestSupport.await("guest's tiles", () -> tiles(grid).equals(Arrays.asList(1, 3, 168)));
		assertEquals("1", TestSupport.app().getUserHome().getDoorAuthority());
	}

	@Test
	public void savingKeepsWhatRowsNotYetShownAllow() throws Exception {
		PermissionActivity users = users();
		ListView list = (ListView) users.findViewById(R.id.auth_listview);
		add(users, "forgetful", "阿姨");
		TestSupport.await("the new user's row", () -> row(list, R.id.auth_account_alias, "阿姨") != null);
		JSONObject stored;
		synchronized (TestSupport.service().store) {
			// Gives the user feature 9 and door 2 straight in the store. The returned record is
			// live, so the checks below read what the save wrote.
			stored = TestSupport.service().store.find("userHomes", "id", user(list, "阿姨").getId()).put("authority", "1,9").put("doorAuthority", "2");
		}
		row(list, R.id.auth_account_alias, "阿姨").findViewById(R.id.auth_btn).performClick();
		AuthorityUserActivity authority = TestSupport.next(users, AuthorityUserActivity.class);

		ViewGroup items = (ViewGroup) authority.findViewById(R.id.permission_items_explistview);
		TestSupport.await("the features and doors", () -> row(items, R.id.permission_setting_door_name, "后门") != null);
		assertTrue(row(items, R.id.permission_setting_item_name, "用户记录") == null); // below the screen
		// Saves without touching anything.
		TestSupport.click(authority, R.id.right_button);
		TestSupport.await("the save", authority::isFinishing);
		// Compared as sets, since the saved order may differ. Feature 9 survives although its row
		// was never drawn.
		assertEquals(new HashSet<String>(Arrays.asList("1", "9")), new HashSet<String>(Arrays.asList(stored.getString("authority").split(","))));
		assertEquals("2", stored.getString("doorAuthority"));
	}
}
