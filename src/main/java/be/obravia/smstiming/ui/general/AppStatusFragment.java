/*
 * Fragment whose view is only the app_status_fragment layout, looked up by name through Res and
 * inflated without attaching it to the container.
 */
package be.obravia.smstiming.ui.general;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obravia.util.Res;

public class AppStatusFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(Res.layout("app_status_fragment"), container, false);
	}
	
}
