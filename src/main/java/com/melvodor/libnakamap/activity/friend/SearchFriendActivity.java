/*
 * Runs a live user search screen. Every change in the search box sends a searchUsers request with
 * the current user's token and the typed text. The callback passes the returned users through a
 * main-looper Handler into the list adapter, which replaces its rows. Rows are recycled views
 * whose tagged holder carries the bound user, so one shared click listener can open the public
 * groups screen of whichever user a row shows. The lifecycle helper is started at the end of
 * onCreate and stopped in both finish and onDestroy.
 */
package com.melvodor.libnakamap.activity.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.activity.profile.ProfilePublicGroupsActivity;
import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.ActionBar.BackableContent;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.ListRow.TwoLine;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFriendActivity extends Activity {
	
	/**
	 * Read once when the activity object is built; each later search reads the token from this
	 * same user object.
	 */
	private final UserValue currentUser = AccountDatastore.getCurrentUser();
	
	private final ActivityLifecycleHelper syncHelper = new SearchFriendSyncHelper( this, this );
	
	/**
	 * Shared with SearchFriendCallback, which posts each search result here instead of touching
	 * the adapter directly.
	 */
	final Handler handler = new SearchFriendHandler( this );
	
	/**
	 * Each call starts its own request and nothing here cancels an earlier one, so rapid typing
	 * sends one request per change and the list ends up showing whichever result reaches the
	 * handler last.
	 */
	protected final void searchFriends(final String q) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put( "token", currentUser.getToken() );
		params.put( "q", q );
		Api.searchUsers( params, searchCallback );
	}
	
	/**
	 * Field initializers run in textual order before the constructor body, so this callback, the
	 * handler and itemClickListener all exist before onCreate uses them.
	 */
	private final Api.Callback<ApiResponse.SearchUsersResult> searchCallback = 
	new SearchFriendCallback( this, this );
	
	@Override
	public void finish() {
		super.finish();
		syncHelper.stop();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setContentView( ResourceLookup.getId("layout", "lobi_add_friend_search_friend") );
		
		final ActionBar actionBar = (ActionBar) findViewById( ResourceLookup.getId("id", "lobi_action_bar") );
		final BackableContent actionBarContent =
				(BackableContent) actionBar.getContent();
		actionBarContent.setOnBackButtonClickListener( new BackButtonClickListener( this ) );
		
		final SearchBox searchBox = (SearchBox) findViewById( ResourceLookup.getId("id", "lobi_search_box") );
		searchBox.getEditText().setHint( ResourceLookup.getId("string", "lobi_sdk_friend_search_hint") );
		searchBox.getEditText().setOnTextChangedListener( new SearchTextChangedListener( this ) );
		
		
		// itemClickListener is already set here because field initializers finish before onCreate
		// runs; the adapter keeps that one listener for every row it inflates.
		resultAdapter = new SearchResultAdapter( SearchFriendActivity.this, itemClickListener );
		final ListView list = (ListView) findViewById( ResourceLookup.getId("id", "lobi_search_friend_list") );
		list.setAdapter( resultAdapter );
		
		// Started last, after the layout, search box and list are wired.
		syncHelper.start();
	}
	
	@Override
	protected void onDestroy() {
		syncHelper.stop();
		super.onDestroy();
	}
	
	/**
	 * Cached on each row view through setTag; avatar and text are the row's content slots 0 and 1.
	 * user is rewritten on every bind, so a recycled row reports the user it currently shows.
	 */
	static final class SearchResultHolder {
		final FramedImageLoader avatar;
		final TwoLine text;
		UserValue user;
		SearchResultHolder( final ListRow row ) {
			this.avatar = (FramedImageLoader) row.getContent( 0 );
			this.text = (TwoLine) row.getContent( 1 );
		}
	}
	
	static final class SearchResultAdapter extends BaseAdapter {
		private final List<UserValue> users = new ArrayList<UserValue>();
		private final LayoutInflater inflater;
		private final OnClickListener itemClickListener;
		SearchResultAdapter( final Context context, final OnClickListener itemClickListener ) {
			this.inflater = LayoutInflater.from( context );
			this.itemClickListener = itemClickListener;
		}
		private UserValue getUser( final int index ) {
			return users.get( index );
		}
		/**
		 * Copies into the adapter's own list and clears it first, so results replace the old rows
		 * rather than being appended; a search with no hits empties the list.
		 */
		public final void setUsers( final List<UserValue> users ) {
			this.users.clear();
			this.users.addAll( users );
			notifyDataSetChanged();
		}
		// List Stuff - Requred to override
			@Override
			public final int getCount() {
				return users.size();
			}
			@Override
			public final Object getItem( final int position ) {
				return getUser( position );
			}
			@Override
			public final long getItemId( final int position ) {
				// The row position doubles as the id, so ids are not stable across setUsers calls.
				return position;
			}
		@Override
		public final View getView( final int position, final View convertView, final ViewGroup parent ) {
			final View row;
			// Only a freshly inflated row gets a holder and the click listener; a recycled
			// convertView already carries both, so only the data fields below are rebound.
			if( convertView == null ) {
				final ListRow newRow =
						(ListRow) inflater.inflate( ResourceLookup.getId("layout", "lobi_search_friend_list_item"), null );
				newRow.setTag( new SearchResultHolder( newRow ) );
				newRow.setOnClickListener( itemClickListener );
				row = newRow;
			} else {
				row = convertView;
			}
			final UserValue user = getUser( position );
			
			final SearchResultHolder holder = (SearchResultHolder) row.getTag();
			// Must be set on every bind, because SearchItemClickListener reads the user from this
			// holder rather than from the position.
			holder.user = user;
			holder.avatar.loadImage( user.getIcon() );
			holder.text.setText( 0, user.getName() );
			holder.text.setText( 1, user.getDescription() );
			return row;
		}
	}
	SearchResultAdapter resultAdapter;
	
	private final OnClickListener itemClickListener =
			new SearchItemClickListener( SearchFriendActivity.this );
	
	

	static final class SearchFriendSyncHelper extends ActivityLifecycleHelper {
		SearchFriendSyncHelper( final Activity activity, final SearchFriendActivity searchActivity ) {
			super( activity );
		}
	}
	
	/** Shows the users found (msg.obj) on the UI thread. */
	static final class SearchFriendHandler extends Handler {
		final SearchFriendActivity activity;
		SearchFriendHandler( final SearchFriendActivity activity ) {
			super( Looper.getMainLooper() );
			this.activity = activity;
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage( final Message msg ) {
			// The unchecked cast relies on SearchFriendCallback sending response.users as obj;
			// resultAdapter is assigned in onCreate.
			activity.resultAdapter.setUsers( (List<UserValue>) msg.obj );
		}
	}
	
	static final class SearchFriendCallback extends Api.DefaultApiCallback<ApiResponse.SearchUsersResult> {
		final SearchFriendActivity activity;
		SearchFriendCallback( final Context context, final SearchFriendActivity activity ) {
			super( context );
			this.activity = activity;
		}
		@Override
		public void onResponse( final ApiResponse.SearchUsersResult response ) {
			// what is 0 and obj is the user list; the handler ignores what.
			activity.handler.obtainMessage( 0, response.users ).sendToTarget();
		}
	}
	
	static final class SearchTextChangedListener implements SearchBox.OnTextChangedListener {
		final SearchFriendActivity activity;
		SearchTextChangedListener( final SearchFriendActivity activity ) {
			this.activity = activity;
		}
		@Override
		public void onTextChanged( final String text ) {
			// Fires on every text change, so each keystroke searches with the full current text.
			activity.searchFriends( text );
		}
	}
	
	/** Opens the public groups of the user on the tapped row. */
	static final class SearchItemClickListener implements OnClickListener {
		final SearchFriendActivity activity;
		SearchItemClickListener( final SearchFriendActivity activity ) {
			this.activity = activity;
		}
		@Override
		public void onClick( final View row ) {
			// The tag is the SearchResultHolder set in getView, so this is the user last bound to
			// the tapped row.
			final UserValue user = ((SearchResultHolder) row.getTag()).user;
			final Intent intent = new Intent( activity, ProfilePublicGroupsActivity.class );
			// The receiving activity gets the user's uid and name under these two keys.
			intent.putExtra( "EXTRA_USER_UID", user.getUid() );
			intent.putExtra( "EXTRA_USER_NAME", user.getName() );
			activity.startActivity( intent );
		}
	}
	
	static final class BackButtonClickListener implements OnClickListener {
		final Activity activity;
		BackButtonClickListener( final Activity activity ) {
			this.activity = activity;
		}
		@Override
		public void onClick( final View v ) {
			// The finish override also stops the lifecycle helper.
			activity.finish();
		}
	}
}
