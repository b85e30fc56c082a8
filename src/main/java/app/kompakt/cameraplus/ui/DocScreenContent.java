/*
 * Content lambda that lays out a list of blocks in a PagedColumn_PfoAEA0 filling the whole
 * available size. It remembers the item builder, a PagingLambda19 made from
 * blocks and english, and recreates it only when one of them changes or nothing is stored yet.
 */
package app.kompakt.cameraplus.ui;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DocScreenContent implements Function2 {
    public final boolean english;
    public final List blocks;

    public DocScreenContent(List blocks, boolean english) {
        this.english = english;
        this.blocks = blocks;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        ComposerImpl composer2 = (ComposerImpl) composer;
        // Low two flag bits equal to 2 on a skipping composer mean the inputs are unchanged, so
        // the body is skipped; otherwise it runs in full.
        if ((((Number) flags).intValue() & 3) != 2 || !composer2.getSkipping()) {
            Modifier modifier = SizeKt.fillMaxSize(Modifier.Companion, 1f);
            float gap = 0;
            composer2.startReplaceGroup(-451175330);
            boolean condition = composer2.changed(this.english);
            List blocks = this.blocks;
            // The non-short-circuit | makes both checks run on every pass, comparing english by
            // value and blocks by instance.
            boolean condition2 = condition | composer2.changedInstance(blocks);
            Object value = composer2.rememberedValue();
            if (condition2 || value == Composer.Companion.getEmpty()) {
                value = new PagingLambda19(2, blocks, this.english);
                composer2.updateRememberedValue(value);
            }
            Function1 function = (Function1) value;
            // Closes the replace group opened above, before PagedColumn runs.
            composer2.endReplaceGroup();
            PagingKt.PagedColumn_PfoAEA0(modifier, null, false, false, false, gap, function, composer2, 196998, 26);
        } else {
            composer2.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
