/*
 * Shows the app's private contacts from its own content provider under a header row, and lets the
 * user add, edit, call, message or delete them through popup menus and confirmation dialogs.
 * mContactsList is filled from the provider at start. A content observer refills it whenever the
 * contacts URI reports a change, so every write goes straight to the provider and the screen
 * follows. Adding a new number also moves that number's system SMS into the private message log.
 * Deleting removes the contact together with its private call and message logs. Tapping a row
 * stores its position, which the contact menu reads later.
 */
package com.talvirio.guard.ui.privacyprotection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.PopupMenu;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.privacyprotection.PrivacyNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the list's item-click listener and as the one popup listener for both the add menu and
 * the contact menu; the group id tells the two menus apart.
 */
public class PrivacyMsgContacts extends Activity implements
		android.widget.AdapterView.OnItemClickListener,
		PopupMenu.OnPopupMenuClickListener {

	/**
	 * Item ids of the contact popup, compared in OnPopupMenuClick with the itemId it receives.
	 */
	private static final int MENU_CONTACTS_CALL = 0;
	private static final int MENU_CONTACTS_SEND_MSG = 1;
	private static final int MENU_CONTACTS_EDIT = 2;
	private static final int MNEU_CONTACTS_DELETE = 3;

	/**
	 * Item ids of the add popup; the last three open PrivacyAddContacts with tab 0, 1 or 2.
	 */
	private final static int MENU_CONTACTS_ADD_MANUAL = 0;
	private final static int MENU_CONTACTS_ADD_CONTACTS = 1;
	private final static int MENU_CONTACTS_ADD_CALL_LOG = 2;
	private final static int MENU_CONTACTS_ADD_MSG = 3;

	/**
	 * Group ids 0 and 1 mark which popup an item came from.
	 */
	private final static int MENU_GROUP_BASE = 0;
	private final static int MENU_GROUP_CONTACTS_ADD = MENU_GROUP_BASE + 0;
	private final static int MENU_GROUP_CONTACTS_HANDLE = MENU_GROUP_BASE + 1;

	/**
	 * Column names in the contacts table, also used as the keys of each ContentValues in
	 * mContactsList.
	 */
	private static final String CONTACT_NAME = "name";
	private static final String CONTACT_NUMBER = "number";

	/**
	 * Provider URIs of the private contacts, call log and message log tables; clearPricacyInfo
	 * deletes from all three for a number.
	 */
	private static final Uri CONTENT_URI_PRICONTACTS = Uri
			.parse("content://com.talvirio.guard/pricontacts");
	private static final Uri CONTENT_URI_RRICALLLOG = Uri
			.parse("content://com.talvirio.guard/pricalllog");
	private static final Uri CONTENT_URI_PRIMSGLOG = Uri
			.parse("content://com.talvirio.guard/primsglog");

	private ListView mContactsListView;
	private ContactAdapter mContactsAdapter;
	private List<ContentValues> mContactsList = new ArrayList<ContentValues>();
	/**
	 * Raw ListView position of the last tapped row, counting the header, so the contact's list
	 * index is this value minus one.
	 */
	private int mContactsPosition;
	private ContentObserver mObserver;

	/**
	 * Loads the list before building views so the adapter starts filled. The observer is
	 * registered last because its onChange uses mContactsAdapter. notifyForDescendants is true, so
	 * changes on URIs below pricontacts also trigger a reload.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msg_contacts);
		initContactsList();
		initViews();
		mObserver = new PrivacyContactsObserver(new Handler());
		getContentResolver().registerContentObserver(CONTENT_URI_PRICONTACTS,
				true, mObserver);
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate so the resolver stops calling into this
		// finished activity.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	/**
	 * The header is added before setAdapter and takes position 0, which moves every contact to its
	 * list index plus one.
	 */
	private void initViews() {
		mContactsListView = (ListView) findViewById(R.id.privacy_main_contact);
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout headerList = (LinearLayout) factory.inflate(
				R.layout.privacy_contact_add, null);
		mContactsListView.addHeaderView(headerList);
		mContactsAdapter = new ContactAdapter(this, mContactsList);
		mContactsListView.setAdapter(mContactsAdapter);
		mContactsListView.setOnItemClickListener(this);
		mContactsListView.setOnCreateContextMenuListener(this);
	}

	/**
	 * Rebuilds mContactsList in place from a full provider query and keeps only name and number.
	 * The field is never reassigned, so the instance handed to ContactAdapter is the one refilled
	 * here. An empty table leaves the list empty.
	 */
	private void initContactsList() {
		mContactsList.clear();
		Cursor cursor = getContentResolver().query(CONTENT_URI_PRICONTACTS,
				null, null, null, null);
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor
					.getColumnIndex(CONTACT_NAME));
			String number = cursor.getString(cursor
					.getColumnIndex(CONTACT_NUMBER));
			ContentValues value = new ContentValues();
			value.put(CONTACT_NAME, name);
			value.put(CONTACT_NUMBER, number);
			mContactsList.add(value);
		}
		cursor.close();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Saved for OnPopupMenuClick, which runs later when the user picks a menu item.
		mContactsPosition = position;
		// 第0个position始终都是header
		if (position == 0) {
			showContactsAddMenu();
		} else {
			showContactsHandleMenu(position);
		}
	}

	private void showContactsAddMenu() {
		String menuList[] = getResources().getStringArray(
				R.array.privacy_contacts_add_menu);
		PopupMenu popupMenu = new PopupMenu(this);
		popupMenu.setHeaderTitle(R.string.privacy_contacts_add_menu_title);
		for (String item : menuList)
			popupMenu.addItem(MENU_GROUP_CONTACTS_ADD, item);

		popupMenu.setOnPopupMenuClickListener(this);
		popupMenu.show();
	}

	private void showContactsHandleMenu(int position) {
		String menuList[] = getResources().getStringArray(
				R.array.privacy_contacts_handle_menu);
		PopupMenu popupMenu = new PopupMenu(this);
		// position counts the header, so tapping position 3 reads list index 2.
		ContentValues value = mContactsList.get(position - 1);
		String title = value.getAsString(CONTACT_NAME);
		// Uses the number as the title when the row has no name. Names saved through the edit
		// dialog are never empty, because the dialog puts in the noname string.
		if (title == null) {
			title = value.getAsString(CONTACT_NUMBER);
		}
		popupMenu.setHeaderTitle(title);
		for (String item : menuList)
			popupMenu.addItem(MENU_GROUP_CONTACTS_HANDLE, item);

		popupMenu.setOnPopupMenuClickListener(this);
		popupMenu.show();
	}

	private void showAddContactDialog() {
		showEditContactDialog(null, R.string.privacy_contact_add);
	}

	/**
	 * A null value means adding: both fields start empty and no old row is deleted. A non-null
	 * value fills in both fields and marks an edit.
	 */
	private void showEditContactDialog(final ContentValues value, int titleRes) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		View view = View.inflate(this, R.layout.privacy_edit_contact, null);
		final EditText numET = (EditText) view
				.findViewById(R.id.privacy_edit_contact_num);
		final EditText nameET = (EditText) view
				.findViewById(R.id.privacy_edit_contact_name);
		if (value != null) {
			nameET.setText(value.getAsString(CONTACT_NAME));
			numET.setText(value.getAsString(CONTACT_NUMBER));
		}

		customBuilder
				.setTitle(titleRes)
				.setContentView(view)
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						})
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String name = nameET.getText().toString();
								String number = numET.getText().toString();
								// An empty number stops here with a toast, and nothing is written.
								if (number.equals("")) {
									Toast.makeText(
											PrivacyMsgContacts.this,
											getResources().getString(
													R.string.diy_nonumber), Toast.LENGTH_SHORT)
											.show();
									return;
								} else {
									if (name.equals("")) {
										name = getResources().getString(
												R.string.noname);
									}
									ContentValues localvalue = new ContentValues();
									localvalue.put(CONTACT_NAME, name);
									localvalue.put(CONTACT_NUMBER, number);
									// 修改了号码：先删掉原来的联系人
									if (value != null && !number.equals(value.getAsString(CONTACT_NUMBER))) {
										// Matches the old number exactly with ==, not through
										// PrivacyNumber, and only in the contacts table, so the
										// old number's private call and message entries remain.
										getContentResolver().delete(CONTENT_URI_PRICONTACTS, CONTACT_NUMBER + " == ?",
												new String[] { value.getAsString(CONTACT_NUMBER) });
									}
									// With an unchanged number, addToDB finds the row and updates
									// its name. A number not yet stored is inserted, which also
									// pulls in its system SMS.
									addToDB(localvalue);
									// Every edit shows this toast; an insert inside addToDB shows
									// its own toast as well.
									if (value != null) {
										DataMethod
												.showShortToast(
														PrivacyMsgContacts.this,
														R.string.privacy_msg_modify_success);
									}
								}
							}
						});

		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	/**
	 * Deletes the contact and its private call and message logs. Numbers match as the phone compares
	 * them: "+8613800138000" matches "13800138000", a short number only itself.
	 */
	private void clearPricacyInfo(String number) {
		// All three deletes share this single argument, and each passes its own number column to
		// PrivacyNumber.match.
		String[] numberArgs = new String[] { number };
		getContentResolver()
				.delete(CONTENT_URI_PRICONTACTS,
						PrivacyNumber.match(CONTACT_NUMBER), numberArgs);
		getContentResolver()
				.delete(CONTENT_URI_RRICALLLOG,
						PrivacyNumber.match("number"),
						numberArgs);
		getContentResolver().delete(CONTENT_URI_PRIMSGLOG,
				PrivacyNumber.match("address"),
				numberArgs);
	}

	@Override
	public void OnPopupMenuClick(View v, int groupId, int itemId) {
		// groupId says which popup fired, and itemId is then compared with that popup's constants.
		if (groupId == MENU_GROUP_CONTACTS_ADD) {
			switch (itemId) {
			case MENU_CONTACTS_ADD_MANUAL:
				showAddContactDialog();
				break;
			case MENU_CONTACTS_ADD_CONTACTS:
				startActivity(new Intent(this, PrivacyAddContacts.class)
				.putExtra("tab", 0));
				break;
			case MENU_CONTACTS_ADD_CALL_LOG:
				startActivity(new Intent(this, PrivacyAddContacts.class)
				.putExtra("tab", 1));
				break;
			case MENU_CONTACTS_ADD_MSG:
				startActivity(new Intent(this, PrivacyAddContacts.class)
				.putExtra("tab", 2));
				break;

			default:
				break;
			}
		} else if (groupId == MENU_GROUP_CONTACTS_HANDLE) {
			// The contact popup is only shown for positions above 0, so this index is at least 0.
			ContentValues value = mContactsList.get(mContactsPosition - 1);
			switch (itemId) {
			case MENU_CONTACTS_CALL:
				// ACTION_CALL places the call at once instead of opening the dialer.
				startActivity(new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + value.getAsString(CONTACT_NUMBER))));
				break;
			case MENU_CONTACTS_SEND_MSG:
				Intent sendMsgIntent = new Intent(this,
						ComposeMessageActivity.class);
				sendMsgIntent
						.putExtra("number", value.getAsString(CONTACT_NUMBER));
				sendMsgIntent.putExtra("name", value.getAsString(CONTACT_NAME));
				startActivity(sendMsgIntent);
				break;
			case MENU_CONTACTS_EDIT:
				showEditContactDialog(value, R.string.privacy_contact_edit);
				break;
			case MNEU_CONTACTS_DELETE:
				// Only asks for confirmation here; the delete runs in the dialog's OK handler.
				deleteContacts(value.getAsString(CONTACT_NUMBER));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * number is final because the OK listener captures it. Confirming removes the contact and its
	 * logs through clearPricacyInfo; cancelling does nothing.
	 */
	private void deleteContacts(final String number) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle(R.string.delete)
				.setMessage(R.string.delete_message)
				.setNegativeButton(
						DataMethod.getString(this, R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(
						DataMethod.getString(this, R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								clearPricacyInfo(number);
							}
						});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	/**
	 * Uses menu preparation as a trigger. Each time the framework prepares the options menu, a
	 * confirmation for deleting every listed contact is shown, the Menu is left unchanged, and
	 * true is returned.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle(DataMethod.getString(this, R.string.delete))
				.setMessage(R.string.privacy_delete_all)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								deleteAllContacts();
							}
						});
		Dialog dialog = customBuilder.create();
		dialog.show();
		return true;
	}

	private void deleteAllContacts() {
		// Walks the list as loaded. The observer sends its reload through the main-thread Handler,
		// so the list is not refilled while this loop runs on the UI thread.
		for (ContentValues values : mContactsList) {
			clearPricacyInfo(values.getAsString(CONTACT_NUMBER));
		}
	}

	/**
	 * Inserts or updates by exact number. If no row holds the number, it inserts and then moves
	 * the system SMS; otherwise it updates the existing row. Example: adding 12345 twice inserts
	 * it once, and the second time only updates it, with no second SMS move and no success toast.
	 */
	private void addToDB(ContentValues value) {

		String number = value.getAsString(CONTACT_NUMBER);
		String[] numberArgs = new String[] { String.valueOf(number) };

		Cursor c = getContentResolver().query(CONTENT_URI_PRICONTACTS, null,
				CONTACT_NUMBER + " == ?", numberArgs, null);
		if (c.getCount() == 0) {
			getContentResolver().insert(CONTENT_URI_PRICONTACTS, value);
			// Runs after the insert so the new number is part of the scan. Only the new contact
			// is scanned: SMS the app may not delete stay in the system store.
			addSystemMsgLogToGuard(number);
			DataMethod.showShortToast(this, R.string.privacy_msg_add_success);
		} else {
			getContentResolver()
					.update(CONTENT_URI_PRICONTACTS,
							value,
							CONTACT_NUMBER + " == ?",
							numberArgs);
		}
		c.close();
	}

	/**
	 * The ListView hands getView positions already shifted past the header, so position 0 is the
	 * first contact. A new row is inflated on every call.
	 */
	private class ContactAdapter extends SimpleBaseAdapter<ContentValues> {
		public ContactAdapter(Context context, List<ContentValues> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ContentValues info = mList.get(position);
			LinearLayout layout = (LinearLayout) mLI.inflate(
					R.layout.privacy_msg_contacts_item, null);

			TextView nameTV = (TextView) layout
					.findViewById(R.id.privacy_main_contact_item_name);
			nameTV.setText(info.getAsString(CONTACT_NAME));

			TextView numTV = (TextView) layout
					.findViewById(R.id.privacy_main_contact_item_number);
			numTV.setText(info.getAsString(CONTACT_NUMBER));
			return layout;
		}
	}

	private class PrivacyContactsObserver extends ContentObserver {
		public PrivacyContactsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			initContactsList();
			mContactsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * For the given private number, copies matching system SMS (address, date, body, read, type) into
	 * primsglog, then deletes them from the system store. It uses the same number match as
	 * clearPricacyInfo. The copy comes before the delete, so if an insert throws, that number's
	 * originals stay in place.
	 */
	private void addSystemMsgLogToGuard(String contact) {
		// Looks up the stored row by exact number, so the body runs once for each matching contact
		// row, normally once right after the insert.
		Cursor cursor = getContentResolver().query(CONTENT_URI_PRICONTACTS,
				null, CONTACT_NUMBER + " == ?", new String[] { contact }, null);
		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor
					.getColumnIndex(CONTACT_NUMBER));
			String[] numberArgs = new String[] { number };
			Cursor c = getContentResolver()
					.query(Telephony.Sms.CONTENT_URI,
							null,
							PrivacyNumber.match("address"),
							numberArgs, null);
			// Only these five columns are carried over; any other columns of the system row are
			// not copied to primsglog.
			while (c.moveToNext()) {
				ContentValues value = new ContentValues();
				value.put(
						"address",
						c.getString(c
								.getColumnIndex("address")));
				value.put(
						"date",
						c.getLong(c
								.getColumnIndex("date")));
				value.put(
						"body",
						c.getString(c
								.getColumnIndex("body")));
				value.put(
						"read",
						c.getInt(c.getColumnIndex("read")));
				value.put(
						"type",
						c.getInt(c
								.getColumnIndex("type")));
				getContentResolver().insert(CONTENT_URI_PRIMSGLOG, value);
			}
			c.close();
			// Uses the same selection and arguments as the query above, so it targets the messages
			// just copied.
			getContentResolver().delete(Telephony.Sms.CONTENT_URI,
					PrivacyNumber.match("address"),
					numberArgs);
		}
		cursor.close();
	}

}
