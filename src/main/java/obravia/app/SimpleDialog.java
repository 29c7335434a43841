/*
 * Static helpers that build and immediately show two kinds of AlertDialog: a message with yes and
 * no buttons, and a single-line text input with OK and cancel buttons. Each builds one platform
 * click listener shared by both buttons, which switches on the button constant and calls the
 * matching caller-supplied callback; any callback may be null, in which case that button just
 * dismisses the dialog.
 */
package obravia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class SimpleDialog {
    public interface SimpleEditDialogClickListener {
        void onClick(DialogInterface dialog, String text);
    }

    public interface SimpleClickListener {
        void onClick(DialogInterface dialog);
    }

    /**
     * Shows the dialog at once and returns nothing, so callers cannot dismiss it except through
     * the callback's DialogInterface.
     */
    public static void showYesNoDialog(Context context, String message, String yesButtonText, String noButtonText, final SimpleClickListener onYesClickListener, final SimpleClickListener onNoClickListener) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive and negative buttons are set, so these two cases cover every
                // click.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (onYesClickListener != null) {
                            onYesClickListener.onClick(dialog);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        if (onNoClickListener != null) {
                            onNoClickListener.onClick(dialog);
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setPositiveButton(yesButtonText, dialogClickListener).setNegativeButton(noButtonText, dialogClickListener).show();
    }

    public static void showEditTextDialog(Context context, String initialText, String messageText, String okButtonText, String cancelButtonText, final SimpleEditDialogClickListener onOkClickListener, final SimpleClickListener onCancelClickListener) {
        // Final so the click listener can read its text when OK is pressed.
        final EditText input = new EditText(context);
        if (initialText != null) {
            input.setText(initialText);
            // Puts the cursor after the initial text, ready for appending.
            input.setSelection(initialText.length());
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (onOkClickListener != null) {
                            // The text is read at click time, so it holds whatever the user typed,
                            // not initialText.
                            onOkClickListener.onClick(dialog, input.getText().toString());
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        if (onCancelClickListener != null) {
                            onCancelClickListener.onClick(dialog);
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // messageText becomes the dialog title; no message body is set.
        builder.setView(input).setTitle(messageText).setPositiveButton(okButtonText, dialogClickListener).setNegativeButton(cancelButtonText, dialogClickListener).show();
    }
}
