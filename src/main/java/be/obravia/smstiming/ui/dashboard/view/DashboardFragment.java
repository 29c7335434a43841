/*
 * Shows one dashboard page, whose view comes from a `DashboardHandler` shared by every instance of
 * this fragment. The page position and the activity class name travel in the arguments bundle and
 * are saved again on state save, so `onCreate` reads them the same way either way. While the
 * fragment lives, a `NetworkObserver` reports connectivity to the handler. The instance is
 * retained, so the dashboard view is built once and moved to each new container.
 */
package be.obravia.smstiming.ui.dashboard.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.obravia.smstiming.ui.dashboard.util.DashboardHandler;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;

import com.sms.timing.wcplugin.DashboardView;

import telrorio.NetworkObserver;

public class DashboardFragment extends Fragment{
	
	/**
	 * Static, so every fragment shares the last handler set; the no-argument constructor creates
	 * one only when none exists yet.
	 */
	private static DashboardHandler mDashboardHandler;
	
	private String mCurrentClass;
	private int mPosition;
	private View mView;	
	
	private NetworkObserver m_networkObserver = new NetworkObserver();
	
	private DashboardView mDashboardView = null;
	
	public DashboardFragment() {
		if(mDashboardHandler == null)
			mDashboardHandler = new DashboardHandler();
	}
	public DashboardFragment(DashboardHandler aDashboardHandler) {
		mDashboardHandler = aDashboardHandler;
	}
	
	public static DashboardFragment newInstance(int aPosition, Class<? extends CoreDashboardActivity> aCurrentClass, DashboardHandler aDashboardHandler) {
		DashboardFragment f = new DashboardFragment(aDashboardHandler);
        
        Bundle args = new Bundle();
        args.putInt("position", aPosition);
        args.putString("currentClass", aCurrentClass.getCanonicalName());
        f.setArguments(args);
        
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over the arguments; both bundles use the same "position" and
		// "currentClass" keys.
		Bundle b = savedInstanceState != null ? savedInstanceState : getArguments(); 
		mPosition = b.getInt("position");
		mCurrentClass = b.getString("currentClass");

		// Every result from the observer updates the shared handler, and the observer runs until
		// `onDestroy` stops it.
		m_networkObserver.start(new AsyncTaskResultAction<Boolean>() {
			@Override
			public void action(AsyncTaskResult<Boolean> aAsyncTaskResult) {
				mDashboardHandler.setHasConnectionStatus(aAsyncTaskResult.getResult());
			}
		});
		
		// A retained fragment skips `onCreate` and `onDestroy` on configuration changes, so the
		// observer and `mDashboardView` survive rotation.
		this.setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		m_networkObserver.stop();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("position", mPosition);
		outState.putString("currentClass", mCurrentClass);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		if (mDashboardView == null)
			mDashboardView = mDashboardHandler.getDashboardView((CoreDashboardActivity) getActivity(), mPosition, inflater, container, savedInstanceState);
		else {
			// the retained view is still attached to the previous container
			ViewGroup parent = (ViewGroup) mDashboardView.getParent();
			// A View can have only one parent, and returning it while it is still attached makes
			// the framework throw `IllegalStateException` when adding it.
			parent.removeView(mDashboardView);
		}
		
		return mDashboardView;
	}
	
}
