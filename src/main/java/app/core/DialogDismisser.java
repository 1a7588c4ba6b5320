/*
 * A shared, stateless click listener that closes whichever dialog was clicked and swallows any
 * exception from dismiss; the private constructor leaves INSTANCE as the only instance.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogDismisser implements DialogInterface.OnClickListener {
    public static final DialogDismisser INSTANCE = new DialogDismisser();

    private DialogDismisser() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception e) {/* Ignored */}
    }
}
