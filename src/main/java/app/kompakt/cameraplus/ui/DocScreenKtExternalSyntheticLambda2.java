/*
 * Restart callback that reruns one composable from a captured argument: kind 0 passes a Doc$Block
 * to LevelKt.DocBlock, kind 1 a VideoState to GalleryScreenKt.Timeline, and every other kind a
 * String to LevelKt.SectionTitle. Each branch builds its flags from the captured changed value and
 * ignores the flags argument of invoke.
 */
package app.kompakt.cameraplus.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import app.kompakt.cameraplus.Doc;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Recomposition callback shared by DocBlock, Timeline and SectionTitle, picked by kind.
public final class DocScreenKtExternalSyntheticLambda2 implements Function2 {
    public final int kind;
    public final Object arg;
    public final int changed;

    /**
     * Parameters arrive as changed, kind, arg, which is not the field order; swapping changed and
     * kind picks the wrong branch.
     */
    public DocScreenKtExternalSyntheticLambda2(int changed, int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        ComposerImpl composer2 = (ComposerImpl) composer;
        switch (kind) {
            case 0: {
                Doc.Block block = (Doc.Block) this.arg;
                int flags2 = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                LevelKt.DocBlock(block, composer2 , flags2);
                return Unit.INSTANCE;
            }
            case 1: {
                VideoState state = (VideoState) this.arg;
                int flags3 = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                GalleryScreenKt.Timeline(state, composer2 , flags3);
                return Unit.INSTANCE;
            }
            default: {
                // Reached for any kind besides 0 and 1, so arg must be a String here or the cast
                // throws ClassCastException.
                String title = (String) this.arg;
                int flags4 = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                LevelKt.SectionTitle(title, composer2 , flags4);
                return Unit.INSTANCE;
            }
        }
    }
}
