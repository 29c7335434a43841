/*
 * Shows the detail screen of one practical item chosen by an id from the launching intent.
 * onCreate reads the id, fetches the item through the practical data manager, builds the views and
 * binds them only when the item exists. Binding sets the header title, loads a banner that is
 * moved into the web view once loaded, and fills the web view from stored HTML or a URL.
 */
package be.obravia.smstiming.ui.practical.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import obravia.util.NetworkManager2;
import obravia.util.imageloader.ImageListener;
import obravia.util.imageloader.ImageLoader;
import obravia.view.TitleBarWebView;

import be.obravia.smstiming.data.datamanagers.PracticalItemDM;
import be.obravia.smstiming.data.models.PracticalItem;
import be.obravia.smstiming.data.models.PracticalType;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.widget.PageHeader;

import java.net.URLEncoder;

public class PracticalDetailActivity extends DashboardActivity
{
	private PageHeader mPracticalHeader;
	private ImageView mImageView;
	private TitleBarWebView mWebViewContent;
	
	private PracticalItemDM mPracticalDM;
	private PracticalItem mPractical;
	
	private String mId;
	
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( "practical_activity_detail" );

		setActivityType( true, true );
		
		final Intent i = getIntent();
		// The id extra is read only when the intent has no data URI; otherwise, or when the extra
		// is absent, the id becomes an empty string so the lookup never gets null.
		if ( i.getDataString() == null )
		{
			mId = i.getStringExtra( "id" );
		}
		if ( mId == null )
		{
			mId = "";
		}
		
		mPracticalDM = ApplicationController.instance().getDatabaseManager().getPracticalItemDM();
		
		ui_init();
		// When no item matches the id, the views stay unbound.
		if ( data_load() )
		{
			ui_binddata();
		}
	}
	
	private boolean data_load()
	{
		mPractical = mPracticalDM.getById( mId );
		return mPractical != null;
	}

	private void ui_init()
	{
		mPracticalHeader = (PageHeader) findViewById( "practical_txt_header" );
		mImageView = (ImageView) findViewById( "imgBanner" );
		
		final FrameLayout container = (FrameLayout) findViewById( "contentContainer" );
		mWebViewContent = TitleBarWebView.getInstance( this );
		// Clearing the container first leaves the web view as its only child.
		container.removeAllViews();
		container.addView( mWebViewContent );
	}
	
	private void ui_binddata()
	{
		mPracticalHeader.setText( mPractical.getTitle() );
		
		ImageLoader.getInstance( self ).DisplayImage( ImageUtil.getWebInfoHeaderImage( self, mId ), 
													  mImageView, new ImageListener()
		{
			@Override
			public void onStarted(){}
			
			@Override
			public void onFailed(){}
			
			@Override
			public void onComplete()
			{
				// move the loaded banner into the web view as its embedded title bar
				final ViewGroup parentView = (ViewGroup) mImageView.getParent();
				// A view that still has a parent cannot be added to another one, so it is detached
				// first.
				parentView.removeView( mImageView );
				mWebViewContent.setEmbeddedTitleBarCompat( mImageView );
			}
		});
		
		if ( mPractical.getType() == PracticalType.WebView )
		{
			String htmlString = mPractical.getContent();
			// Form encoding turns spaces into '+', which is undone here; a literal '+' is already
			// %2B, so "a b+c" becomes "a b%2Bc".
			htmlString = URLEncoder.encode( htmlString ).replaceAll("\\+"," ");
			mWebViewContent.getSettings().setJavaScriptEnabled( true );
			mWebViewContent.getSettings().setBuiltInZoomControls( true );
			mWebViewContent.loadData( htmlString, "text/html; charset=utf-8", "UTF-8");
		}
		else
		{
			// For other types the content is a URL, loaded only while a data connection exists.
			if ( NetworkManager2.hasDataConnection() )
				mWebViewContent.loadUrl( mPractical.getContent() );
			else
				showNoInternetDialog();
		}
		
		
	}
}
