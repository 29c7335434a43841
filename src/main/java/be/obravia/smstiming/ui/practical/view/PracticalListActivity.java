/*
 * Shows a tree of practical information pages one level at a time, starting from parent id 0, the
 * top level. Tapping a menu item reloads the same list with that item's children and pushes its
 * title onto titles. Web and internal-link items open the detail screen, and external links open
 * the system viewer. Back walks up one level by looking up the current parent's own parent, and at
 * the top level it leaves the screen. mParentId is the shared state that initInfoPanel, loadData
 * and onBackPressed read or set.
 */
package be.obravia.smstiming.ui.practical.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.NetworkManager2;

import be.obravia.smstiming.data.datamanagers.PracticalItemDM;
import be.obravia.smstiming.data.models.PracticalItem;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.practical.util.PracticalListAdapter;
import be.obravia.smstiming.widget.PageHeader;

import java.util.ArrayList;

public class PracticalListActivity extends DashboardActivity
{
	/**
	 * 0 means the top level, which loadData and onBackPressed treat as the root.
	 */
	private int mParentId = 0;
	
	/**
	 * Breadcrumb of the menu titles entered, one per level below the root; onBackPressed pops the
	 * last one.
	 */
	private ArrayList<String> titles; 
	/**
	 * Last breadcrumb built in the form "/A/B".
	 */
	private String titleString = "";
	
	private PracticalItemDM mPracticalDM;
	private PracticalListAdapter mAdapter;
	private PageHeader mPageHeader;
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( "practical_activity_list" );

		setActivityType( false, true );
		TrackerHelper.onCreate( self );
		
		final ImageButton btnRefresh = (ImageButton) findViewById( "btnRefresh" );
		btnRefresh.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				// Refresh rebuilds the adapter from the local database for the current mParentId
				// and re-checks emptiness. Without a connection it shows a dialog instead.
				if ( NetworkManager2.hasDataConnection() )
				{
					initInfoPanel();
					checkEmptyView();
				}
				else
					showNoInternetDialog();
			}
		});
		
		titles = new ArrayList<String>();
		mPracticalDM = ApplicationController.instance().getDatabaseManager().getPracticalItemDM();
		mPageHeader = (PageHeader) findViewById( "practical_txt_header" );
		mPageHeader.setText( getString( "SLGENERALINFO" ) );
		
		initInfoPanel();
		checkEmptyView();
	}
	
	private void initInfoPanel()
	{
		// Items of the current level, ordered by F_PI_ORDER. startManagingCursor ties the cursor
		// to the activity's lifecycle.
		final Cursor c = mPracticalDM.cursorGetByParentId( mParentId, 
									"F_PI_ORDER", true );
		startManagingCursor( c );
		final ListView mListPractical = (ListView) findViewById( "practical_list" );
		mAdapter = new PracticalListAdapter( this, c );
        mListPractical.setAdapter( mAdapter );
		mListPractical.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( final AdapterView<?> parentView, final View clickedView, final int position, final long id )
			{
				Intent internalIntent;
				String newTitleString = "";
				// The click position counts list header views but the adapter does not, so they
				// are subtracted.
				final PracticalItem page = mAdapter.getItem( position - mListPractical.getHeaderViewsCount() );
				switch ( page.getType() )
				{
					case MenuItem :
						// The title is pushed before loading, so titles holds one entry per level
						// entered; for example, entering A then B yields "/A/B".
						titles.add( page.getTitle() );
						for ( String item : titles )
						{
							newTitleString += "/" + item;
						}
						// The item's string id becomes the new parent id, so a non-numeric id
						// throws NumberFormatException.
						loadData( Integer.parseInt( page.getId() ), page );
						break;
					case WebView :
					case InternalLink :
						for ( String item : titles )
						{
							newTitleString += "/" + item;
						}
						// The breadcrumb includes the opened page, but titles is left unchanged,
						// so the list stays on the same level.
						newTitleString += "/" + page.getTitle();
						internalIntent = new Intent( PracticalListActivity.this, PracticalDetailActivity.class );
						internalIntent.putExtra( "id", page.getId() );
						startActivity( internalIntent );
						break;
					case ExternalLink : 
						final Intent externalIntent = new Intent( Intent.ACTION_VIEW );
						// An external link's content is used as the URI to view.
						externalIntent.setData( Uri.parse( page.getContent() ) );
						startActivity( externalIntent );
						break;
					default :
						break;
				}
				if ( !newTitleString.equalsIgnoreCase( titleString ))
				{
					titleString = newTitleString;
				}
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		TrackerHelper.onStart( "/practical" );
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		TrackerHelper.onStop();
	}
	
	private void loadData( int recursiveParentId, PracticalItem parentItem )
	{
		mParentId = recursiveParentId;
	
		final Cursor c = mPracticalDM.cursorGetByParentId( mParentId, 
												"F_PI_ORDER", true );
		startManagingCursor( c );

		// swapCursor replaces the cursor without closing the old one, which stays managed by the
		// activity.
		mAdapter.swapCursor( c );
		// A null item or the root level restores the default header text.
		if ( parentItem != null && mParentId != 0 )
		{
			mPageHeader.setText( parentItem.getTitle() );
		}
		else
		{
			mPageHeader.setText( getString( "SLGENERALINFO" ) );
		}
	}

	
	@Override
	public void onBackPressed()
	{
		// Below the root, back pops one breadcrumb entry and moves up one level.
		if ( mParentId != 0 )
		{
			PracticalItem page = null;
			titles.remove( titles.size() - 1 );
			// Looks up the current parent to learn its own parent. For example, when showing
			// children of item 7 whose parent is 3, this reloads the children of 3 with 3's title
			// as the header.
			page = mPracticalDM.getById( "" + mParentId );
			if ( page.getParentId() != 0 )
			{
				page = mPracticalDM.getById( ""+page.getParentId() );
				loadData( Integer.parseInt( page.getId() ), page );
			}
			else
			{
				// The current parent sits at the top level, so this returns to the root with the
				// default header.
				loadData( page.getParentId(), null );
			}
			String newTitleString = "";
			for (String item : titles)
			{
				newTitleString += "/" + item;
			}
			if ( !newTitleString.equalsIgnoreCase( titleString ))
			{
				titleString = newTitleString;
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	private void checkEmptyView()
	{
		final ListView mListPractical = (ListView) findViewById( "practical_list" );
		final ImageButton btnRefresh = (ImageButton) findViewById( "btnRefresh" );
		// The list is shown only when the adapter has rows; otherwise the refresh button takes its
		// place.
		if ( mAdapter != null && mAdapter.getCount() > 0 && mListPractical.getAdapter() != null )
		{
			btnRefresh.setVisibility( View.GONE );
			mListPractical.setVisibility( View.VISIBLE );
		}
		else
		{
			mListPractical.setVisibility( View.GONE );
			btnRefresh.setVisibility( View.VISIBLE );
		}
	}
}
