/*
 * Shows the current user's contacts as checkable rows and deletes the checked ones on the server.
 * Contacts come from a local store keyed by the user's uid when the last fetch is under ten
 * minutes old and the store is non-empty. Otherwise they are fetched, written to that store with a
 * fresh timestamp, and shown. Tapping a row flips its state, keeps selectedContacts in step, and
 * switches the trash button and title between an idle state and a count of the selection.
 * Confirming the dialog sends the joined uids to removeContacts; on success the timestamp is
 * reset, the removed ids are dropped locally, the selection is cleared and the list reloads.
 */
package com.melvodor.libnakamap.activity.group;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.ActionBar.BackableContent;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.ContactListAdapter;
import com.melvodor.nakamap.sdk.ContactRow;
import com.melvodor.nakamap.sdk.ContactsQuery;
import com.melvodor.nakamap.sdk.ContactsReader;
import com.melvodor.nakamap.sdk.ContactsWriter;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.LocalStore;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.RowItem;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDeleteListActivity extends Activity {

	/**
	 * Shared by all instances; it holds no state of its own.
	 */
	static final ListRow.ItemBuilder<UserContactValue> contactRowFactory = new ContactRowFactory();
	protected ContactListAdapter contactAdapter;
	private List<UserContactValue> contacts;
	private ActionBar.Button trashButton;
	/**
	 * Holds the contacts whose rows currently have state true; the trash button and the count in
	 * the title follow its size.
	 */
	List<UserContactValue> selectedContacts = new ArrayList<UserContactValue>();	
	
	private void loadContacts( final String owner ) {
		// Defaults to -1 when nothing was stored, and -1 is also written after a deletion; either
		// way -1 + 600000 = 599999 ms lies far in the past, so the fetch branch is taken.
		final long lastUpdate =
				(Long) LocalStore.getValue( "UPDATE_AT", "GET_ME_CONTACTS", -1L );
		// stored contacts are reused for ten minutes after the last update
		if( System.currentTimeMillis() < ( lastUpdate + (10 * 60 * 1000) ) ) {
			final ContactsQuery.Sort.Column sortKey = ContactsQuery.Sort.Column.NAME;
			// Reads the stored copy for owner sorted by name; a null or empty result still goes to
			// the server even inside the ten-minute window.
			contacts = ContactsReader.getContacts( owner, sortKey );
			if( contacts == null || contacts.size() == 0 ) {
				fetchContacts();
			} else {
				showContacts( contacts );
			}
		} else {
			fetchContacts();
		}
	}
	
	/**
	 * Rebuilds every row through contactRowFactory, so any earlier check state is lost; a null
	 * list leaves the current rows untouched.
	 */
	private void showContacts( List<UserContactValue> contacts ) {
		if( contacts != null ) {
			final List rows =
					ListRow.buildItems( contacts, contactRowFactory );
			contactAdapter.setItems( rows );
			contactAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets the idle state: the trash icon uses its selector drawable, its click listener does
	 * nothing, and the title has no count. trashButton must already be assigned, so onCreate
	 * creates the button before calling this.
	 */
	final void setDefaultActionBar() {
		trashButton.setIconImage( ResourceLookup.getId("drawable", "lobi_action_bar_button_trash_selector") );

		trashButton.setOnClickListener(new DeleteClickListener(ContactDeleteListActivity.this));
		
		final ActionBar actionBar = (ActionBar) findViewById( ResourceLookup.getId("id", "lobi_action_bar") );
		final BackableContent actionBarContent =
				(BackableContent) actionBar.getContent();
		
		actionBarContent.setText(
				getString( ResourceLookup.getId("string", "lobi_delete_multipe_contacts_actionbar")) );
	}
	

	/**
	 * Shows a loading dialog and requests the contacts with the user's token; the dialog is handed
	 * to ContactFetchCallback, and the activity keeps no reference to it.
	 */
	private void fetchContacts() {
		final LoadingDialog progress =
				new LoadingDialog( this );
		progress.setMessage( getString( ResourceLookup.getId("string", "lobi_loading_loading") ) );
		progress.show();
		
		final Map<String, String> params = new HashMap<String, String>();
		final UserValue user = AccountDatastore.getCurrentUser();
		params.put( "token", user.getToken() );

		final Api.Callback<ApiResponse.MeContactsResult> callback = 
				new ContactFetchCallback(this, this, user, progress);
		callback.setProgress( progress );
		Api.getMeContacts( params, callback );
	}
	
	// asks for confirmation before the selected contacts are deleted
	void showDeleteConfirmDialog() {
		// Cancel only dismisses the dialog; OK runs ConfirmDeleteClickListener, which dismisses it
		// and sends the removal request.
		final CustomDialog dialog = CustomDialog.newInstance( this,
				getString( ResourceLookup.getId("string", "lobi_delete_multiple_contacts_message") ) );
		dialog.setDialogTitle( getString( ResourceLookup.getId("string", "lobi_delete_multiple_contacts_title") ) );
		dialog.setNegativeButton( getString( android.R.string.cancel ), new CancelDeleteClickListener( this, dialog ) );
		dialog.setPositiveButton( getString( android.R.string.ok ), new ConfirmDeleteClickListener( this, dialog ) );
		dialog.show();
	}
	
	@Override
	public void finish() {
		super.finish();
		syncHelper.stop();
	}
	
	private final ActivityLifecycleHelper syncHelper =
			new ActivityLifecycleHelper( this );
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceLookup.getId("layout", "lobi_group_contact_list_activity"));

		Log.v("lobi-sdk", "[contacts] onCreate");

		// Built before the action bar and list so the list can use it both as adapter and as
		// recycler listener.
		contactAdapter =
				new ContactListAdapter( this, true );

		final ActionBar actionBar = (ActionBar) findViewById( ResourceLookup.getId("id", "lobi_action_bar") );
		actionBar.setContent( new BackableContent( ContactDeleteListActivity.this ) );
		final BackableContent actionBarContent =
				(BackableContent) actionBar.getContent();
		actionBarContent.setOnBackButtonClickListener( new BackClickListener(ContactDeleteListActivity.this) );
		actionBarContent.setText(
				getString( ResourceLookup.getId("string",  "lobi_delete_multipe_contacts_actionbar") ) );
				
		// Must exist before setDefaultActionBar on the next line, which sets its icon and
		// listener.
		trashButton = new ActionBar.Button( ContactDeleteListActivity.this );
		setDefaultActionBar();
		actionBar.addActionButton( trashButton );
		
		final ListView groupContacts = (ListView) findViewById(ResourceLookup.getId("id", "lobi_group_contacts_list") );
		groupContacts.setOnItemClickListener(new ItemClickListener());
		groupContacts.setRecyclerListener( contactAdapter );
		groupContacts.setAdapter( contactAdapter );
		
		((SearchBox) findViewById( ResourceLookup.getId("id", "lobi_search_box") )).setVisibility( View.GONE );
		
		// The uid passed as owner is the same key that ContactFetchCallback and
		// DeleteResponseHandler use for the stored contacts.
		loadContacts(AccountDatastore.getCurrentUser().getUid());
		
		syncHelper.start();	
	}
	
	@Override
	protected void onDestroy() {
		syncHelper.stop();
		super.onDestroy();
	}
	
	final class ItemClickListener
	implements AdapterView.OnItemClickListener {
		@Override
		public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			
			final ContactListAdapter adapter =
					(ContactListAdapter) parent.getAdapter();			
			
			final RowItem item = (RowItem)adapter.getItem(position);		
			final ContactListAdapter.ViewHolder holder =
					(ContactListAdapter.ViewHolder) view.getTag(); 

			// item.state holds a Boolean; the factory starts every row at FALSE, so the first tap
			// on a row checks it.
			item.state = !(Boolean)item.state;
			if((Boolean)item.state){
				selectedContacts.add(((ContactRow)item.data).contact);
			}else{
				// List.remove(Object) drops the first element equal to this contact, so equals on
				// UserContactValue decides the match.
				selectedContacts.remove(((ContactRow)item.data).contact);
			}

			// For example, checking two rows gives size 2, which is formatted into the
			// selected-count title and enables the trash button; unchecking both returns the size
			// to 0 and restores the idle state.
			if(selectedContacts.size()>0){
				trashButton.setIconImage( ResourceLookup.getId("drawable", "lobi_action_bar_button_trash_enabled") );
				// A new listener replaces the old one on every tap while something is selected.
				trashButton.setOnClickListener(new TrashClickListener(ContactDeleteListActivity.this));
				
				final ActionBar actionBar = (ActionBar) findViewById( ResourceLookup.getId("id", "lobi_action_bar") );
				final BackableContent actionBarContent =
						(BackableContent) actionBar.getContent();
				
				actionBarContent.setText(
						getString( ResourceLookup.getId("string",  "lobi_delete_multipe_contacts_selected_actionbar"), selectedContacts.size() ) );
			}else{
				setDefaultActionBar();
			}

			// The checkbox is set from state after the selection is updated, so the view, the row
			// state and selectedContacts agree.
			holder.checkBox.setChecked( (Boolean) item.state );
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * contactIds is a comma-separated list, for example "a,b" removes two contacts of owner.
	 * A failed response does nothing.
	 */
	final class DeleteResponseHandler extends Api.Callback {
		private final Activity activity;
		String contactIds;
		String owner;
		DeleteResponseHandler( final Activity activity ) {
			super( activity );
			this.activity = activity;
		}
		@Override
		public final void onResponse( final Object res ) {
			// This is a raw Callback, so the result arrives as Object and is cast to the
			// remove-contacts result.
			final ApiResponse.RemoveContactsResult msg = (ApiResponse.RemoveContactsResult) res;
			Log.v( "lobi-sdk", "[contacts] remove: " + msg.success );
			if( msg.success ) {
				// Resets the timestamp so the reload queued below goes to the server instead of
				// reusing the stored list.
				LocalStore.setValue( "UPDATE_AT", "GET_ME_CONTACTS", -1L );
				if( contactIds != null ) {
					// Each uid is removed from the local store under owner before the UI runnable
					// is queued.
					for( final String contactId : contactIds.split( "," ) ) {
						ContactsWriter.removeContact( owner, contactId );
					}
				}
				// Posted to the UI thread because it changes the action bar and reloads the list.
				activity.runOnUiThread( new RemoveContactsRunnable(DeleteResponseHandler.this) );
			}
		}
		
	}

	/** A row of each contact, unselected. */
	static final class ContactRowFactory implements ListRow.ItemBuilder<UserContactValue> {
		@Override
		public final RowItem build( final UserContactValue contact ) {
			return new RowItem( new ContactRow( contact ), Boolean.FALSE );
		}
	}

	/** Stores the fetched contacts under the user's uid with the time of the update, then shows them. */
	static final class ContactFetchCallback extends Api.DefaultApiCallback<ApiResponse.MeContactsResult> {
		private final ContactDeleteListActivity activity;
		private final UserValue user;
		ContactFetchCallback( final Context context, final ContactDeleteListActivity activity, final UserValue user, final LoadingDialog progress ) {
			super( context );
			this.activity = activity;
			this.user = user;
			setProgress( progress );
		}
		@Override
		public final void onResponse( final ApiResponse.MeContactsResult res ) {
			// Written under the uid captured when the fetch started; the timestamp written next
			// restarts the ten-minute window that loadContacts checks.
			ContactsWriter.setContacts( user.getUid(), res.contacts );
			LocalStore.setValue( "UPDATE_AT", "GET_ME_CONTACTS", System.currentTimeMillis() );
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Shows res.contacts directly rather than rereading the store, on the UI
					// thread because it changes the adapter.
					activity.showContacts( res.contacts );
				}
			} );
		}
	}

	/** The trash button with nothing selected: there is nothing to delete. */
	static final class DeleteClickListener implements View.OnClickListener {
		DeleteClickListener( final ContactDeleteListActivity activity ) {
		}
		@Override
		public final void onClick( final View v ) {
		}
	}

	static final class TrashClickListener implements View.OnClickListener {
		private final ContactDeleteListActivity activity;
		TrashClickListener( final ContactDeleteListActivity activity ) {
			this.activity = activity;
		}
		@Override
		public final void onClick( final View v ) {
			// This listener is only attached while the selection is non-empty, so the dialog opens
			// only when something is selected.
			activity.showDeleteConfirmDialog();
		}
	}

	static final class CancelDeleteClickListener implements View.OnClickListener {
		private final CustomDialog dialog;
		CancelDeleteClickListener( final ContactDeleteListActivity activity, final CustomDialog dialog ) {
			this.dialog = dialog;
		}
		@Override
		public final void onClick( final View v ) {
			dialog.dismiss();
		}
	}

	/** Removes the selected contacts on the server; DeleteResponseHandler then updates the cache and the list. */
	static final class ConfirmDeleteClickListener implements View.OnClickListener {
		private final ContactDeleteListActivity activity;
		private final CustomDialog dialog;
		ConfirmDeleteClickListener( final ContactDeleteListActivity activity, final CustomDialog dialog ) {
			this.activity = activity;
			this.dialog = dialog;
		}
		@Override
		public final void onClick( final View v ) {
			dialog.dismiss();
			final List<String> uids = new ArrayList<String>();
			// For example, contacts with uids u1 and u2 produce "u1,u2". That string is sent as
			// the users parameter and also kept on the handler for the local removal.
			for( final UserContactValue contact : activity.selectedContacts ) {
				uids.add( contact.getUid() );
			}
			final UserValue user = AccountDatastore.getCurrentUser();
			// DeleteResponseHandler is an inner class, so it is created through the activity
			// instance.
			final DeleteResponseHandler handler = activity.new DeleteResponseHandler( activity );
			handler.contactIds = TextUtils.join( ",", uids );
			// owner is the current user's uid, matching the key under which loadContacts reads the
			// contacts.
			handler.owner = user.getUid();
			final Map<String, String> params = new HashMap<String, String>();
			params.put( "token", user.getToken() );
			params.put( "users", handler.contactIds );
			Api.removeContacts( params, handler );
		}
	}

	static final class BackClickListener implements View.OnClickListener {
		private final Activity activity;
		BackClickListener( final Activity activity ) {
			this.activity = activity;
		}
		@Override
		public final void onClick( final View v ) {
			activity.finish();
		}
	}

	/** After a removal: clears the selection and loads the contacts again (the cache was invalidated). */
	final class RemoveContactsRunnable implements Runnable {
		RemoveContactsRunnable( final DeleteResponseHandler handler ) {
		}
		@Override
		public final void run() {
			// Cleared before the reload because showContacts rebuilds every row unchecked;
			// otherwise the selection would still count contacts that no longer appear checked.
			selectedContacts.clear();
			setDefaultActionBar();
			// Because DeleteResponseHandler reset the timestamp to -1, this reload fetches from
			// the server.
			loadContacts( AccountDatastore.getCurrentUser().getUid() );
		}
	}
}
