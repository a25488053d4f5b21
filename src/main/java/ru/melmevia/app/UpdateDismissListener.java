/*
 * Resets UpdateCheck's shown flag when the update dialog closes, so later checks can offer again.
 */
package ru.melmevia.app;

import android.content.DialogInterface;

public final class UpdateDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface d) {
        UpdateCheck.dismissed(d);
    }
}
