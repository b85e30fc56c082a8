/*
 * Hierarchy listener on a PreviewView that reacts only to added children. The Paint must be in the
 * view's tag before a TextureView is added, because this listener reads the tag for that child
 * only at that moment.
 */
package app.kompakt.cameraplus.ui;

import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;

/** Gives every TextureView added to the preview the Paint stored in the preview's tag as its layer paint. */
public final class TexturePaintListener implements ViewGroup.OnHierarchyChangeListener {
    public final PreviewView view;

    public TexturePaintListener(PreviewView view) {
        this.view = view;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        TextureView texture = null;
        if (child instanceof TextureView) {
            texture = (TextureView) child;
        }
        if (texture != null) {
            // A null tag, or a tag that is not a Paint, passes null to setLayerPaint.
            Object tag = view.getTag();
            texture.setLayerPaint(tag instanceof Paint ? (Paint) tag : null);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
    }
}
