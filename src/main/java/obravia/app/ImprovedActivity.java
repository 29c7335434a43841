/*
 * Android Activity base class that hands its lifecycle and launch calls to an
 * ImprovedActivityHelper, which dispatches registered listeners and tracks how long the app was
 * away. The helper is created with this activity, and each overridden callback calls into it at a
 * fixed point relative to the super call. The order matters for pause tracking: launching an
 * activity sets a flag in the helper, so the pause that follows records no time, and the next
 * resume compares against the recorded time to decide whether to call onAppResume.
 */
package obravia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import obravia.app.ImprovedActivityHelper.OnActivityResultListener;
import obravia.app.ImprovedActivityHelper.OnCreateDialogListener;
import obravia.app.ImprovedActivityHelper.OnPauseListener;
import obravia.app.ImprovedActivityHelper.OnResumeListener;

/**
 * Timer Tracking for onResume/onPause
 */
public class ImprovedActivity extends Activity implements IImprovedActivity {
    /**
     * use this self variable for anonymous classes inside this activity
     */
    protected ImprovedActivity self = this;

    /**
     * Built in a field initializer so it exists before any lifecycle callback runs.
     */
    private ImprovedActivityHelper helper = new ImprovedActivityHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper requests a title-less window; Android accepts window features only before
        // content is set, so subclasses must call setContentView after this super call.
        helper.afterOnCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        helper.afterOnResume();
    }

    /**
     * Empty by default; subclasses override it to react when the app returns after an absence of
     * at least 5000 ms.
     */
    @Override
    public void onAppResume(long sinceLastOnPause) {
    }

    @Override
    public void onPause() {
        // Runs before super so the pause time is recorded, unless a launch from this activity
        // caused the pause.
        helper.beforeOnPause();

        super.onPause();

        // Pause listeners run after the platform has finished its own pause handling.
        helper.afterOnPause();
    }

    @Override
    public void startActivity(Intent intent) {
        // Marks the coming pause as caused by this launch, so it is not counted as leaving the
        // app.
        helper.beforeStartActivity(intent);

        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same flag as a plain launch; the request code is passed along but not used by the
        // helper.
        helper.beforeStartActivityForResult(intent, requestCode);

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        helper.afterOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The base result is discarded; the helper returns null when no listener supplies a
        // dialog.
        super.onCreateDialog(id, args);

        return helper.onCreateDialog(id, args);
    }

    @Override
    public void registerOnResumeListener(OnResumeListener onResumeListener) {
        helper.registerOnResumeListener(onResumeListener);
    }

    @Override
    public void unregisterOnResumeListener(OnResumeListener onResumeListener) {
        helper.unregisterOnResumeListener(onResumeListener);
    }

    @Override
    public void registerOnPauseListener(OnPauseListener onPauseListener) {
        helper.registerOnPauseListener(onPauseListener);
    }

    @Override
    public void unregisterOnPauseListener(OnPauseListener onPauseListener) {
        helper.unregisterOnPauseListener(onPauseListener);
    }

    @Override
    public void registerOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
        helper.registerOnActivityResultListener(onActivityResultListener);
    }

    @Override
    public void unregisterOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
        helper.unregisterOnActivityResultListener(onActivityResultListener);
    }

    @Override
    public void registerOnCreateDialogListener(OnCreateDialogListener onCreateDialogListener) {
        helper.registerOnCreateDialogListener(onCreateDialogListener);
    }

    @Override
    public void unregisterOnCreateDialogListener(OnCreateDialogListener onCreateDialogListener) {
        helper.unregisterOnCreateDialogListener(onCreateDialogListener);
    }

    @Override
    public View findViewById(String name) {
        return helper.findViewById(name);
    }

    @Override
    public String getString(String name) {
        return helper.getString(name);
    }
}
