/*
 * Immutable holder of a File, a long taken, a video flag and a Uri; only video has a getter, and
 * the others are read as public fields.
 */
package app.kompakt.cameraplus.ui;

import android.net.Uri;

import java.io.File;

public final class Review {
    public final File file;
    public final long taken;
    public final boolean video;
    public final Uri uri;

    public Review(File file, long taken, boolean video, Uri uri) {
        this.file = file;
        this.taken = taken;
        this.video = video;
        this.uri = uri;
    }

    public final boolean getVideo() {
        return video;
    }
}
