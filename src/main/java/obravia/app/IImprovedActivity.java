/*
 * Declares the operations an activity offers on top of the platform's: lifecycle callbacks, an
 * app-resume hook, registration of resume, pause, activity-result and dialog-creation listeners,
 * and view and string lookup by resource name. ImprovedActivityHelper works against this contract
 * and also casts the implementer to Activity.
 */
package obravia.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import obravia.app.ImprovedActivityHelper.OnActivityResultListener;
import obravia.app.ImprovedActivityHelper.OnCreateDialogListener;
import obravia.app.ImprovedActivityHelper.OnPauseListener;
import obravia.app.ImprovedActivityHelper.OnResumeListener;

public interface IImprovedActivity {
    void onCreate(Bundle savedInstanceState);

    void onResume();

    /**
     * timePassed is milliseconds since the recorded pause; the helper calls this only when that
     * gap is at least 5000.
     */
    void onAppResume(long timePassed);

    void onPause();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    Dialog onCreateDialog(int id, Bundle args);

    void registerOnResumeListener(OnResumeListener onResumeListener);

    void unregisterOnResumeListener(OnResumeListener onResumeListener);

    void registerOnPauseListener(OnPauseListener onPauseListener);

    void unregisterOnPauseListener(OnPauseListener onPauseListener);

    void registerOnActivityResultListener(OnActivityResultListener onActivityResultListener);

    void unregisterOnActivityResultListener(OnActivityResultListener onActivityResultListener);

    void registerOnCreateDialogListener(OnCreateDialogListener onCreateDialogListener);

    void unregisterOnCreateDialogListener(OnCreateDialogListener onCreateDialogListener);

    /**
     * Looks up by resource name rather than numeric id.
     */
    View findViewById(String string);

    String getString(String string);
}
