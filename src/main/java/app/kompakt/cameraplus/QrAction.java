/*
 * Pairs a label with an Intent; both are set once in the constructor.
 */
package app.kompakt.cameraplus;

import android.content.Intent;

public final class QrAction {
    public final Intent intent;
    public final String label;

    public QrAction(String label, Intent intent) {
        this.label = label;
        this.intent = intent;
    }
}
