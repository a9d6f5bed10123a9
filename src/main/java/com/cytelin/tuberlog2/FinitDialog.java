/*
 * Shows a yes/no confirmation as soon as it is constructed: the positive button runs the supplied
 * FinitDialogAction and the negative button cancels this object.
 */
package com.cytelin.tuberlog2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class FinitDialog extends AlertDialog {
    
    public FinitDialog(Context context,String msg, String pos, String neg, 
            final FinitDialogAction action) {
        super(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The window shown is the separate builder-made dialog, not this instance; the back key
        // cannot dismiss it, so one of the two buttons has to be pressed.
        builder.setMessage(msg)
               .setCancelable(false)
               .setPositiveButton(pos, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        action.positiveAction();
                   }
               })
               .setNegativeButton(neg, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        FinitDialog.this.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
