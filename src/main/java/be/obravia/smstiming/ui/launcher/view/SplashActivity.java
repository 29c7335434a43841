/*
 * Shows a splash image for one second, starts background downloads, and then opens either the
 * sign-in choice screen or the profile screen. onCreate sets up the helper manager. onSplashShown
 * reads the stored current user and records the routing choice in mHasToRegister, which
 * onSplashFinished uses to pick the next activity. All network calls run on plain threads that are
 * never awaited. Their ApiExceptions are only printed in debuggable builds.
 */
package be.obravia.smstiming.ui.launcher.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import obravia.app.AbstractSplashActivity;
import obravia.helper.LanguageHelper;
import obravia.util.App;
import obravia.util.NetworkManager;
import obravia.util.Res;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.system.HelperManager;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import be.obravia.smstiming.web.api.ApiException;

/**
 * The SplashActivity.
 * Initial screen with eye candy.
 */
public class SplashActivity extends AbstractSplashActivity
{
	/**
	 * Stays true unless a stored user is logged in, so both a missing user and a logged-out user
	 * lead to the sign-in choice screen.
	 */
	private boolean mHasToRegister = true;
	
	/**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		HelperManager.init( this );
	}
	
	/**
	 * @see obravia.app.AbstractSplashActivity#getSplashResource()
	 */
	@Override
	protected int getSplashResource()
	{
		return Res.drawable( "splash" );
	}
	
	/**
	 * @see obravia.app.AbstractSplashActivity#getSplashDuration()
	 */
	@Override
	protected long getSplashDuration()
	{
		// Splash length in milliseconds, one second.
		return 1000;
	}
	
	/**
	 * @see obravia.app.AbstractSplashActivity#onSplashShown()
	 */
	@Override
	protected void onSplashShown()
	{
		final Context context = this;

		// App data is fetched whenever a connection exists, whether or not any user is stored, and
		// the splash does not wait for it.
		if ( NetworkManager.hasDataConnection( context ) )
		{
			final Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					getAllAppData();
				}
			};
			thread.start();
		}

		final User user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
		// With no stored user, mHasToRegister stays true and routing goes to registration.
		if ( user == null ) return;

		if ( user.isLoggedIn() )
		{
			// Set before the token and connection checks, so a logged-in user reaches the profile
			// screen even offline; only the data refresh below depends on those checks.
			mHasToRegister = false;

			final String deviceToken = ApplicationController.instance().getSettingsHelper().getDeviceToken();
			if ( deviceToken != null && deviceToken.length() != 0 && NetworkManager.hasDataConnection( context ) )
			{
				final Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						// A registered user's data is fetched directly. Otherwise a network
						// membership check decides whether to report the profile as found and then
						// fetch, or do nothing.
						if ( user.isRegistered() )
						{
							getAllCustomerData();
						}
						else if ( hasValidMembership() )
						{
							ApplicationController.instance().sendProfileFound();
							getAllCustomerData();
						}
					}
				};
				thread.start();
			}

		}
	}
	
	/**
     * @see obravia.app.AbstractSplashActivity#onSplashFinished()
     */
	@Override
	protected void onSplashFinished()
	{
		LanguageHelper.loadLanguage();
		final Intent intent = new Intent( this, mHasToRegister ? ChooseSignInTypeActivity.class : ProfileActivity.class );
		// Passed to whichever screen opens, marking the launch as not coming from the dashboard.
		intent.putExtra( "fromDashboard", false );
		startActivity( intent );
	}
    
	/*
	 *  warning : not on UI-thread !
	 */
	private void getAllAppData()
	{
		try
		{
			// A failed download is swallowed, so navigation goes ahead regardless.
			ApplicationController.instance().getApiService().getAllAppData();
		}
		catch ( final ApiException e )
		{
			if ( App.DEBUGGABLE ) e.printStackTrace();
		}
	}
	
	/*
	 *  warning : not on UI-thread ! 
	 */
	private void getAllCustomerData()
	{
		try
		{
			ApplicationController.instance().getApiService().getAllCustomerData(
				false );
		}
		catch ( final ApiException e )
		{
			if ( App.DEBUGGABLE ) e.printStackTrace();
		}
	}

	/*
	 *  warning : not on UI-thread ! 
	 */
	private boolean hasValidMembership()
	{
		// Starts false, so an ApiException counts as no valid membership.
		boolean hasValidMembership = false;
		try
		{
			hasValidMembership = ApplicationController.instance().getApiService().hasValidMembership();
		}
		catch ( final ApiException e )
		{
			if ( App.DEBUGGABLE ) e.printStackTrace();
		}
		return hasValidMembership;
	}
}
