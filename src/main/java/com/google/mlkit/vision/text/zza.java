/*
 * Collects several small callbacks behind one class, with classId choosing the behaviour wherever
 * an interface method has more than one. apply converts camera capture packets: classId 3 turns a
 * postview image into an upright Bitmap, and any other id turns an input packet into a processing
 * packet with crop, rotation and transform adjusted for JPEG EXIF rotation. The class also serves
 * as a full-size rectangle Shape, a wall-clock Clock, a Firebase component factory, a Dynamite
 * module version policy that prefers a local copy, and a converter from raw recognizer results to
 * Text blocks and symbols.
 */
package com.google.mlkit.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProcessingUtil;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxys;
import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.SingleCloseImageProxy;
import androidx.camera.core.imagecapture.AutoValue_ProcessingNode_InputPacket;
import androidx.camera.core.imagecapture.ProcessingRequest;
import androidx.camera.core.impl.AutoValue_Config_Option;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.utils.Exif;
import androidx.camera.core.impl.utils.TransformUtils;
import androidx.camera.core.internal.CameraCaptureResultImageInfo;
import androidx.camera.core.internal.compat.quirk.DeviceQuirks;
import androidx.camera.core.internal.compat.quirk.ImageCaptureRotationOptionQuirk;
import androidx.camera.core.internal.utils.ImageUtil;
import androidx.camera.core.processing.AutoValue_Packet;
import androidx.compose.ui.geometry.RectKt;
import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.core.util.Preconditions;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.mlkit_vision_barcode.zzuh;
import com.google.android.gms.internal.mlkit_vision_barcode.zzum;
import com.google.android.gms.internal.mlkit_vision_text_common.zzbi;
import com.google.android.gms.internal.mlkit_vision_text_common.zzbk;
import com.google.android.gms.internal.mlkit_vision_text_common.zzce;
import com.google.android.gms.internal.mlkit_vision_text_common.zzr;
import com.google.android.gms.internal.mlkit_vision_text_common.zzu;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuz;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.RestrictedComponentContainer;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.internal.zzg;
import com.google.mlkit.vision.barcode.internal.zzi;
import com.google.mlkit.vision.text.internal.zzk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class zza implements Shape, NestedScrollConnection, Clock, DynamiteModule.VersionPolicy, ComponentFactory, zzu {
    /**
     * Fixed at construction; every switch in the class branches on it, and an unmatched id falls
     * to that switch's default branch.
     */
    public final int classId;

    @Override
    public String toString() {
        switch (this.classId) {
            case 6:
                // Only the rectangle-shape instance, id 6, names itself; other ids keep Object's
                // default text.
                return "RectangleShape";
            default:
                return super.toString();
        }
    }

    public zza(int classId) {
        this.classId = classId;
    }

    /**
     * Built on the monotonic System.nanoTime, unlike getTime, so it only suits measuring
     * intervals; the result is truncated, e.g. 1,234,567,890 ns becomes 1,234,567 µs.
     */
    public static long uptimeUs() {
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
    }

    /**
     * Branches on classId rather than on the argument's type, so the caller must pass the packet
     * type that matches this instance's id or the cast fails.
     */
    public Object apply(Object obj) throws Exception {
        boolean is90or270;
        Bitmap bitmap;
        switch (this.classId) {
            case 3: {
                AutoValue_Packet packet = (AutoValue_Packet) obj;
                SafeCloseImageReaderProxy safeCloseImageReaderProxy = null;
                try {
                    int format = packet.format;
                    Object data = packet.data;
                    int rotationDegrees = packet.rotationDegrees;
                    // 35 is YUV_420_888, 256 is JPEG
                    if (format == 35) {
                        ImageProxy imageProxy = (ImageProxy) data;
                        // Only the parity of the quarter turn matters: 90 and 270 give true, 0 and
                        // 180 give false.
                        if (rotationDegrees % 180 != 0) {
                            is90or270 = true;
                        } else {
                            is90or270 = false;
                        }
                        // Swaps the dimensions for quarter turns so the reader matches the rotated
                        // output: a 640x480 frame at 90 degrees gives a reader 480 wide and 640
                        // high, while at 180 degrees it stays 640x480.
                        int height = is90or270 ? imageProxy.getHeight() : imageProxy.getWidth();
                        int width = is90or270 ? imageProxy.getWidth() : imageProxy.getHeight();
                        safeCloseImageReaderProxy = new SafeCloseImageReaderProxy(ImageReaderProxys.createIsolatedReader(height, width, 1, 2));
                        // The scratch buffer holds 4 bytes per pixel of the unrotated source, e.g.
                        // 640*480*4 = 1,228,800 bytes.
                        SingleCloseImageProxy rgbProxy = ImageProcessingUtil.convertYUVToRGB(imageProxy, safeCloseImageReaderProxy, ByteBuffer.allocateDirect(imageProxy.getWidth() * imageProxy.getHeight() * 4), rotationDegrees, false);
                        // The source frame is closed right after conversion, whether or not the
                        // conversion produced a result.
                        imageProxy.close();
                        if (rgbProxy != null) {
                            bitmap = ImageUtil.createBitmapFromImageProxy(rgbProxy);
                            rgbProxy.close();
                        } else {
                            // A null result from the converter becomes a capture error instead of
                            // a null bitmap.
                            throw new ImageCaptureException("Can't covert YUV to RGB", null);
                        }
                    } else if (format == 256) {
                        ImageProxy jpegProxy = (ImageProxy) data;
                        // The JPEG is decoded first and its proxy closed straight away, since the
                        // rotation works on the decoded bitmap alone.
                        Bitmap sourceBitmap = ImageUtil.createBitmapFromImageProxy(jpegProxy);
                        jpegProxy.close();
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationDegrees);
                        // Creating the bitmap through the matrix rotates it by rotationDegrees; at
                        // 90 degrees a 4000x3000 bitmap becomes 3000x4000, and true asks for
                        // filtered sampling.
                        bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                    } else {
                        throw new IllegalArgumentException("Invalid postview image format : " + packet.format);
                    }
                    return bitmap;
                } catch (UnsupportedOperationException e) {
                    String formatName = "YUV";
                    if (packet.format != 35) {
                        formatName = "JPEG";
                    }
                    throw new ImageCaptureException("Can't convert " + formatName + " to bitmap", e);
                } finally {
                    // The isolated reader exists only in the YUV path and is closed on every exit,
                    // including thrown errors.
                    if (safeCloseImageReaderProxy != null) {
                        safeCloseImageReaderProxy.close();
                    }
                }
            }
            // Builds the processing packet; EXIF is read only for JPEG formats, and both later
            // paths insist it exists for JPEG.
            default: {
                AutoValue_ProcessingNode_InputPacket inputPacket = (AutoValue_ProcessingNode_InputPacket) obj;
                ImageProxy imageProxy = inputPacket.imageProxy;
                ProcessingRequest processingRequest = inputPacket.processingRequest;
                Exif exif = null;
                if (ImageUtil.isJpegFormats(imageProxy.getFormat())) {
                    try {
                        com.google.android.gms.dynamite.zzd dateFormat = Exif.DATE_FORMAT;
                        ByteBuffer buffer = imageProxy.getPlanes()[0].getBuffer();
                        // The plane buffer may already have been read, so it is rewound before its
                        // whole capacity is copied out for ExifInterface.
                        buffer.rewind();
                        byte[] bytes = new byte[buffer.capacity()];
                        buffer.get(bytes);
                        exif = new Exif(new ExifInterface(new ByteArrayInputStream(bytes)));
                        // Copying advanced the buffer's position, so it is rewound again to let
                        // later stages read the JPEG from the start.
                        imageProxy.getPlanes()[0].getBuffer().rewind();
                    } catch (IOException e) {
                        throw new ImageCaptureException("Failed to extract EXIF data.", e);
                    }
                }
                // When the device has this quirk, JPEG re-rotation is skipped and control falls
                // through to pass the request's crop, rotation and transform on unchanged.
                if (((ImageCaptureRotationOptionQuirk) DeviceQuirks.sQuirks.get(ImageCaptureRotationOptionQuirk.class)) != null) {
                    AutoValue_Config_Option rotationOption = CaptureConfig.OPTION_ROTATION;
                } else if (ImageUtil.isJpegFormats(imageProxy.getFormat())) {
                    Preconditions.checkNotNull(exif, "JPEG image must have exif.");
                    Size imageSize = new Size(imageProxy.getWidth(), imageProxy.getHeight());
                    // Rotation still needed beyond what EXIF already records: a request of 90 with
                    // EXIF 0 gives 90, while a request of 90 with EXIF 90 gives 0.
                    int rotationDifference = processingRequest.mRotationDegrees - exif.getRotation();
                    Size outputSize;
                    // within360 folds negative differences into range, e.g. -90 becomes 270, so
                    // the output size is swapped for any quarter turn: 4000x3000 becomes
                    // 3000x4000.
                    if (TransformUtils.is90or270(TransformUtils.within360(rotationDifference))) {
                        outputSize = new Size(imageSize.getHeight(), imageSize.getWidth());
                    } else {
                        outputSize = imageSize;
                    }
                    // Maps the full source rectangle onto the output rectangle, rotating by the
                    // remaining difference, so the crop rect and sensor transform can be carried
                    // into output coordinates.
                    Matrix rectToRect = TransformUtils.getRectToRect(new RectF(0.0f, 0.0f, imageSize.getWidth(), imageSize.getHeight()), new RectF(0.0f, 0.0f, outputSize.getWidth(), outputSize.getHeight()), rotationDifference, false);
                    RectF rectF = new RectF(processingRequest.mCropRect);
                    rectToRect.mapRect(rectF);
                    // Rotation can leave left greater than right or top greater than bottom, so
                    // sort restores ordered edges before rounding to whole pixels.
                    rectF.sort();
                    Rect rect = new Rect();
                    rectF.round(rect);
                    // The packet's rotation becomes the EXIF rotation, because the remaining
                    // difference is now part of the transform.
                    int rotation = exif.getRotation();
                    // Works on a copy so the request's own transform is not changed by postConcat.
                    Matrix sensorToBufferTransform = new Matrix(processingRequest.mSensorToBufferTransform);
                    sensorToBufferTransform.postConcat(rectToRect);
                    // Capture metadata comes from the image when it is available; otherwise zzc(5)
                    // fills that slot.
                    CameraCaptureResult cameraCaptureResult = imageProxy.getImageInfo() instanceof CameraCaptureResultImageInfo ? ((CameraCaptureResultImageInfo) imageProxy.getImageInfo()).mCameraCaptureResult : new zzc(5);
                    imageProxy.getFormat();
                    return new AutoValue_Packet(imageProxy, exif, imageProxy.getFormat(), outputSize, rect, rotation, sensorToBufferTransform, cameraCaptureResult);
                }
                // The non-JPEG and quirk path: the request's crop, rotation and transform go
                // through unchanged, with the image's own size.
                Rect cropRect = processingRequest.mCropRect;
                CameraCaptureResult cameraCaptureResult = imageProxy.getImageInfo() instanceof CameraCaptureResultImageInfo ? ((CameraCaptureResultImageInfo) imageProxy.getImageInfo()).mCameraCaptureResult : new zzc(5);
                int rotationDegrees = processingRequest.mRotationDegrees;
                Matrix sensorToBufferTransform = processingRequest.mSensorToBufferTransform;
                Size size = new Size(imageProxy.getWidth(), imageProxy.getHeight());
                if (ImageUtil.isJpegFormats(imageProxy.getFormat())) {
                    Preconditions.checkNotNull(exif, "JPEG image must have Exif.");
                }
                return new AutoValue_Packet(imageProxy, exif, imageProxy.getFormat(), size, cropRect, rotationDegrees, sensorToBufferTransform, cameraCaptureResult);
            }
        }
    }

    @Override
    public Outline createOutline_Pq9zytI(long size, LayoutDirection layoutDirection, Density density) {
        // Every instance draws the same outline: a rectangle anchored at the origin that covers
        // the whole given size, whatever the layout direction or density.
        return new Outline.Rectangle(RectKt.Rect_tz77jQw(0L, size));
    }

    @Override
    public long getTime() {
        // Wall-clock milliseconds, so the value can jump if the system clock is changed.
        return System.currentTimeMillis();
    }

    @Override
    public Object create(RestrictedComponentContainer restrictedComponentContainer) {
        // Each id builds one component from the container: 14 a RemoteModelManager over the full
        // set of registrations, 15 a registration holding a provider of zzd, and any other id a
        // zzg from its three dependencies.
        switch (this.classId) {
            case 14:
                return new RemoteModelManager(restrictedComponentContainer.setOf(RemoteModelManager.RemoteModelManagerRegistration.class));
            case 15:
                return new RemoteModelManager.RemoteModelManagerRegistration(restrictedComponentContainer.getProvider(zzd.class));
            default:
                return new zzg((zzi) restrictedComponentContainer.get(zzi.class), (ExecutorSelector) restrictedComponentContainer.get(ExecutorSelector.class), (MlKitContext) restrictedComponentContainer.get(MlKitContext.class));
        }
    }

    @Override
    public DynamiteModule.VersionPolicy.SelectionResult selectModule(Context context, String moduleId, DynamiteModule.VersionPolicy.IVersions versions) {
        DynamiteModule.VersionPolicy.SelectionResult selectionResult = new DynamiteModule.VersionPolicy.SelectionResult();
        // A nonzero local version always wins and selection -1 picks it, even if a newer remote
        // copy exists.
        selectionResult.localVersion = versions.zza(context, moduleId);
        if (selectionResult.localVersion != 0) {
            selectionResult.selection = -1;
        } else {
            // The remote version is only queried when no local version exists
            selectionResult.remoteVersion = versions.zzb(context, moduleId, true);
            if (selectionResult.remoteVersion != 0) {
                // Selection 1 picks the remote copy; when both versions are zero, selection keeps
                // whatever value the SelectionResult constructor set.
                selectionResult.selection = 1;
            }
        }
        return selectionResult;
    }

    @Override
    public Object zza(Object obj) {
        // Converts one raw recognizer record into a public Text element: id 0 builds a TextBlock
        // from a zzuz, and any other id builds a Symbol from a zzr.
        switch (this.classId) {
            case 0: {
                zzuz blockData = (zzuz) obj;
                String text = blockData.zza;
                Rect rect = blockData.zzb;
                ArrayList arrayList = blockData.zzc;
                String recognizedLanguage = blockData.zzd;
                // The block takes its text, bounding box, line list and language straight from the
                // record.
                Text.TextBlock textBlock = new Text.TextBlock(text, rect, arrayList, recognizedLanguage, null);
                zzd converter = new zzd(0);
                zzuh.zza(blockData.zze, converter);
                return textBlock;
            }
            default: {
                zzr symbolData = (zzr) obj;
                // The bounding rect is derived from the corner points rather than read separately,
                // so the two always agree.
                List cornerPoints = zzk.zzb(symbolData.zzb);
                String text = symbolData.zzd;
                // Any text that zzum.zzb accepts is replaced by the empty string, so the Symbol is
                // always given a non-null string.
                if (zzum.zzb(text)) {
                    text = "";
                }
                Rect rect = zzk.zza(cornerPoints);
                String recognizedLanguage = symbolData.zzf;
                if (zzum.zzb(recognizedLanguage)) {
                    // A language that zzum.zzb accepts falls back to "und", so every symbol
                    // carries a language tag.
                    recognizedLanguage = "und";
                }
                float value = symbolData.zzb.zze;
                zzbi constant = zzbk.zza;
                zzce instance = zzce.zza;
                return new Text.Symbol(text, rect, cornerPoints, recognizedLanguage, null);
            }
        }
    }
}
