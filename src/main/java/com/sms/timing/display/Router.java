/*
 * Guards an action behind a valid membership. If the membership is valid the action runs,
 * otherwise the user sees a blocking notice instead.
 */
package com.sms.timing.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import obravia.util.Res;

public class Router
{
    Context m_context = null;
    
    public Router(Context aContext)
    {
        m_context = aContext;
    }
    
    /**
     * The membership is checked fresh on each call through a new CurrentUserAccessor. The handler
     * runs synchronously on the calling thread, and a null handler is allowed.
     */
    public void contunueWithLicense(Runnable aHandler)
    {
        if (new CurrentUserAccessor().membershipStillValid())
        {
            if (aHandler != null)
            {
                aHandler.run();
            }
        }
        else
        {
            // m_context must be able to host a dialog, since it builds the notice shown when there
            // is no valid membership.
            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
            // setCancelable(false) makes the OK button the only way to dismiss the notice, and
            // pressing it just closes the dialog without running the handler.
            builder.setTitle(Res.string("SLNOLICENSENOLIVETIMING"))
                .setCancelable(false)
                .setNegativeButton(Res.string("SLOK"),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
