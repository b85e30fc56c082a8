/*
 * Sheet body for a QrCode that emits one SheetButton per QrAction in list order, then a copy
 * button, then a cancel button. The action and copy buttons each get a
 * CameraScreenKtExternalSyntheticLambda18 click handler, remembered in its own replace group and
 * rebuilt when a captured input changes. Cancel calls onClose directly.
 */
package app.kompakt.cameraplus.ui;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.res.StringResources_androidKt;

import app.kompakt.cameraplus.QrAction;
import app.kompakt.cameraplus.QrCode;
import app.kompakt.cameraplus.R;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class QrSheetButtons implements Function2 {
    public final List actions;
    public final Function0 onClose;
    public final Context context;
    public final Function1 note;
    public final String cantOpen;
    public final QrCode code;
    public final String copied;

    public QrSheetButtons(List actions, Function0 onClose, Context context, Function1 note, String cantOpen, QrCode code, String copied) {
        this.actions = actions;
        this.onClose = onClose;
        this.context = context;
        this.note = note;
        this.cantOpen = cantOpen;
        this.code = code;
        this.copied = copied;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        ComposerImpl composer2 = (ComposerImpl) composer;
        // Low flag bits equal to 2 on a skipping composer mean nothing changed, so the sheet
        // content is skipped.
        if ((((Number) flags).intValue() & 3) != 2 || !composer2.getSkipping()) {
            // Outer group around the loop, closed right after it; with an empty action list only
            // the copy and cancel buttons follow.
            composer2.startReplaceGroup(-1618714731);
            Iterator it = this.actions.iterator();
            while (it.hasNext()) {
                QrAction action = (QrAction) it.next();
                // Each action gets its own group, closed before its button, so each remembered
                // handler keeps a slot of its own.
                composer2.startReplaceGroup(-1618712995);
                boolean condition = composer2.changed(this.onClose);
                Context context = this.context;
                // Context and action are compared by instance, onClose, note and cantOpen by
                // equality; any change rebuilds this action's handler.
                boolean condition2 = composer2.changedInstance(context) | condition | composer2.changedInstance(action);
                boolean condition3 = composer2.changed(this.note) | condition2 | composer2.changed(this.cantOpen);
                Object value = composer2.rememberedValue();
                if (condition3 || value == Composer.Companion.getEmpty()) {
                    value = new CameraScreenKtExternalSyntheticLambda18(this.onClose, context, action, this.note, this.cantOpen);
                    composer2.updateRememberedValue(value);
                }
                Function0 onClick = (Function0) value;
                composer2.endReplaceGroup();
                PartsKt.SheetButton(action.label, false, onClick, composer2, 48);
            }
            composer2.endReplaceGroup();
            QrCode qrCode = this.code;
            // The label is qr_copy_password only for a QrCode.Wifi whose password is non-null; a
            // Wifi code with a null password and every other code get qr_copy.
            String stringResource = StringResources_androidKt.stringResource(qrCode instanceof QrCode.Wifi ? ((QrCode.Wifi) qrCode).getPassword() != null ? R.string.qr_copy_password : R.string.qr_copy : R.string.qr_copy, composer2, 0);
            composer2.startReplaceGroup(-1618701986);
            boolean condition4 = composer2.changedInstance(this.context) | composer2.changed(qrCode) | composer2.changed(this.onClose) | composer2.changed(this.note) | composer2.changed(this.copied);
            Object value2 = composer2.rememberedValue();
            if (condition4 || value2 == Composer.Companion.getEmpty()) {
                // Same handler class as the action buttons, built from a different argument list:
                // context, code, onClose, note and copied.
                value2 = new CameraScreenKtExternalSyntheticLambda18(this.context, qrCode, this.onClose, this.note, this.copied);
                composer2.updateRememberedValue(value2);
            }
            Function0 onCopy = (Function0) value2;
            composer2.endReplaceGroup();
            PartsKt.SheetButton(stringResource, false, onCopy, composer2, 48);
            // Cancel is the only button passed true, and it reuses onClose as is, so it needs no
            // remembered handler.
            PartsKt.SheetButton(StringResources_androidKt.stringResource(R.string.qr_cancel, composer2, 0), true, this.onClose, composer2, 48);
        } else {
            composer2.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
