/*
 * Base activity that records each fresh open with `ApplicationController` and leaves a crash
 * breadcrumb of the class and intent data. Page tracking through `TrackerHelper` runs only when a
 * page URL was passed in. After the app resumes from more than five seconds of inactivity, a
 * background thread rechecks membership for a user without an expire date. It also gives
 * subclasses show and hide helpers for loading, no-internet and result dialogs, each created on
 * demand and kept in a field until hidden.
 */
package be.obravia.smstiming.ui.general;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import obravia.app.ImprovedFragmentActivity;
import obravia.helper.analytics.TrackerHelper;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.dialog.LoadingDialog;
import be.obravia.smstiming.ui.general.dialog.NoInternetDialog;
import be.obravia.smstiming.ui.general.dialog.ResultDialog;

import com.crittercism.app.Crittercism;

public class STActivity extends ImprovedFragmentActivity {

	private String mPageUrl;
	private Dialog mResultDialog;
	
	public STActivity() {
	}

	public STActivity(String pageUrl) {
		this.mPageUrl = pageUrl;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A non-null bundle means the activity is being recreated, so it is registered only on its
		// first creation.
		if(savedInstanceState == null)
			ApplicationController.instance().registerNewActivityOpened(this);
		
		Crittercism.leaveBreadcrumb(getClass().getName() + " | " + getIntent().getDataString());
		
		if (mPageUrl != null)
			TrackerHelper.onCreate(this);
	}
	
	@Override
	public void onAppResume(long inactiveMillis) {
		super.onAppResume(inactiveMillis);
		
		// The check is strictly greater, e.g. 4000 or 5000 ms skips it and 6000 ms runs it, and
		// only for a current user whose expire date is null.
		if (inactiveMillis > 5000)
		{
			User me = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
			if (me != null && me.getExpireDate() == null)
			{
				// The API calls run on a separate thread so they do not block the UI thread.
				new Thread(){public void run(){
					checkUser();				
				}}.start();
			}
		}
	}

	/**
	 * Each call has its own try block, so a failure in one does not stop the next; any failure in
	 * the membership check leaves it false, which skips both follow-up calls.
	 */
	private void checkUser() {
		boolean hasValidMembership = false;
		
		// check if we have a valid membership
		try { 
			hasValidMembership = ApplicationController.instance().getApiService().hasValidMembership();
		} catch(Exception e) { }
		
		// if membership valid, “found profile” and get customer data
		if (hasValidMembership) 
		{
			// found profile
			try { 
				ApplicationController.instance().sendProfileFound();
			} catch(Exception e) { }
			
			// get customer data
			try { 
				ApplicationController.instance().getApiService().getAllCustomerData(true);
			} catch(Exception e) { }
		}
	}

	public void showProfileFound() {
		// While a result dialog is held, further calls do nothing; `OnClose` clears the field so a
		// later call can show it again.
		if (mResultDialog == null)
			runOnUiThread(new Runnable() { public void run() {
				Log.d("STActivity" + self.hashCode(), "Will show profile found");
				mResultDialog = new ResultDialog(self, true, getString("SLPROFILEFOUND").toUpperCase(), 3000, new ResultDialog.ResultDialogListener() { 
					public void OnClose() {
						try {
							Log.d("STActivity" + self.hashCode(), "Will close profile found");
							mResultDialog.dismiss();
							mResultDialog = null;
							Log.d("STActivity" + self.hashCode(), "Did close profile found");
						} catch(Exception e) {
							
						}
					}
				});
				
				// Showing a dialog on a finishing activity can fail because its window is going
				// away.
				if (!isFinishing())
					mResultDialog.show();
				
				Log.d("STActivity" + self.hashCode(), "Did show profile found");
			}});
	}
	
	protected void onStart()
	{	
		// Tracking starts before `super.onStart()` and stops in `onDestroy`, both only when a page
		// URL exists.
		if(mPageUrl != null)
			TrackerHelper.onStart(mPageUrl);
		
		super.onStart();
	}
	
	public void onDestroy()
	{
		if(mPageUrl != null)
			TrackerHelper.onStop();
		
        super.onDestroy();
    }
	
	LoadingDialog loadingDialog;
	protected NoInternetDialog noInternetDialog;
	
	protected void showLoadingDialog()
	{
		// The dialog is reused while held, and `isShowing` stops a second show.
		if(loadingDialog == null)
			loadingDialog = new LoadingDialog(this, getString("SLCONNECTINGSERVERS"));
		
		if(!loadingDialog.isShowing())
			loadingDialog.show();
	}
	
	protected void hideLoadingDialog()
	{
		if(loadingDialog != null)
		{
			try { loadingDialog.dismiss(); } catch(Exception e) { }
			// Clearing the field makes the next show build a new dialog.
			loadingDialog = null;
		}
	}

	protected void showNoInternetDialog()
	{
		if(noInternetDialog == null)
		{
			noInternetDialog = new NoInternetDialog(this, new NoInternetDialog.NoInternetDialogListener() {
				
				@Override
				public void OnClose() {
					hideNoInternetDialog();
					onNoInternetDialogClossed();
				}
			});
		}
		
		// A cancel, such as the back key, notifies subclasses but keeps the field, so the same
		// dialog is shown again next time; the OK path hides and clears it first.
		noInternetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				onNoInternetDialogClossed();
			}
		});
		
		if(!noInternetDialog.isShowing())
			try { noInternetDialog.show(); } catch(Exception e) { }
	}

	/**
	 * Hook for subclasses, called after both OK and cancel; it does nothing by default.
	 */
	protected void onNoInternetDialogClossed()
	{
		
	}
	
	protected void hideNoInternetDialog()
	{
		if(noInternetDialog != null)
		{
			try { noInternetDialog.dismiss(); } catch(Exception e) { }
			noInternetDialog = null;
		}
	}

}
