/*
 * Holds two composable bodies, and classId selects which one runs: case 0 builds the app
 * content, and case 1 wraps that content in the ThemeMMD theme. Both return Unit. When the changed
 * bits equal 2 and the composer reports skipping, each body skips its group instead of composing
 * again.
 */
package app.kompakt.cameraplus;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;

import app.kompakt.cameraplus.ui.Nav;

import com.mudita.mmd.ThemeMMDKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AppBody implements Function2 {
    /**
     * INSTANCE runs case 0 and INSTANCE1 runs case 1. AppLambdas wraps
     * each of them in a ComposableLambdaImpl.
     */
    public static final AppBody INSTANCE = new AppBody(0);
    public static final AppBody INSTANCE1 = new AppBody(1);
    public final int classId;

    public AppBody(int i) {
        this.classId = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        switch (classId) {
            case 0: {
                ComposerImpl composer = (ComposerImpl) composerObject;
                if ((((Number) changed).intValue() & 3) != 2 || !composer.getSkipping()) {
                    composer.startReplaceGroup(-364343711);
                    // The Nav is created only on the first composition, when the slot still holds
                    // Composer.Companion.getEmpty(). Every later recomposition reuses that same
                    // instance, so App always receives one Nav.
                    Object rememberedValue = composer.rememberedValue();
                    if (rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new Nav();
                        composer.updateRememberedValue(rememberedValue);
                    }
                    composer.endReplaceGroup();
                    MainActivityKt.App((Nav) rememberedValue, composer, 6);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                ComposerImpl composer = (ComposerImpl) composerObject;
                if ((((Number) changed).intValue() & 3) != 2 || !composer.getSkipping()) {
                    // Passes lambda_1 as the themed content, and lambda_1 runs case 0, so the
                    // theme always surrounds the app body.
                    ThemeMMDKt.ThemeMMD(null, null, (Function2) AppLambdas.lambda_1, composer, 384, 3);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
