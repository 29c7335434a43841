/*
 * Embeds a whole activity inside a fragment: the subclass names the activity class, the inherited
 * local activity manager starts it under one fixed tag, and the decor view of the resulting window
 * is returned as the fragment's view.
 */
package obravia.app.mapfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

public abstract class ActivityHostFragment extends LocalActivityManagerFragment {

  private static final String ACTIVITY_TAG = "hosted";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intent intent = new Intent(getActivity(), getActivityClass());
    Window window = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
    // A null window leaves the decor view null, so the fragment then returns no view.
    final View decorView = window != null ? window.getDecorView() : null;

    if (decorView != null) {
      // A view can have only one parent, so the decor view is detached from any earlier container
      // before the fragment attaches it.
      ViewParent parent = decorView.getParent();
      if (parent != null) {
        ViewGroup viewGroup = (ViewGroup) parent;
        viewGroup.removeView(decorView);
      }
      decorView.setVisibility(View.VISIBLE);
      decorView.setFocusableInTouchMode(true);
      // Lets the hosted activity's child views take focus before the decor view itself.
      if (decorView instanceof ViewGroup) {
        ((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
      }
    }
    return decorView;
  }

  protected abstract Class<? extends Activity> getActivityClass();
}
