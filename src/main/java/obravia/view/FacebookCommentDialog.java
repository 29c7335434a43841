/*
 * Shows a full-screen, untitled dialog with a text field, a submit button and a progress
 * indicator. Tapping the button shows the indicator and hands the entered text to the listener
 * given at construction. The caller is expected to call setLoading(false) or dismiss the dialog
 * when the submission completes. Views are looked up in onCreate, so setLoading works only after
 * the dialog has been created.
 */
package obravia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import obravia.lib.R;

public class FacebookCommentDialog extends Dialog {

    // ---------------------------------------------------------------------------------------------

    private FacebookCommentDialogListener listener;
    private EditText text;

    // ---------------------------------------------------------------------------------------------

    public FacebookCommentDialog(Context context, FacebookCommentDialogListener listener) {
        super(context, R.style.facebook_dialog_popupstyle);
        this.listener = listener;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.facebook_dialog_comment);

        // Set after the content view so the window fills the screen instead of wrapping the
        // layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mLoadingIndicator = (ProgressBar) findViewById(R.id.comment_loading);
        text = (EditText) findViewById(R.id.comment_text);
        Button tweetButton = (Button) findViewById(R.id.comment_button);
        tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                // The listener is not checked for null, and the text is passed as typed, possibly
                // empty.
                listener.onSubmit(text.getText().toString());
            }
        });

    }

    // ---------------------------------------------------------------------------------------------

    private ProgressBar mLoadingIndicator;

    public void setLoading(boolean value) {
        // INVISIBLE keeps the indicator's space in the layout, so the other views do not shift
        // when loading toggles.
        mLoadingIndicator.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    // ---------------------------------------------------------------------------------------------

    public interface FacebookCommentDialogListener {
        public void onSubmit(String text);
    }
}
