/*
 * Part of the camera stand-in (see StandInCamera.kt): the camera device's request templates.
 * Robolectric's own (ShadowCameraDeviceImpl) gives an empty request for every template; a camera's
 * templates each hold their capture intent, which readers of the results (StillFacts) go by.
 */
package app.kompakt.cameraplus.host

import android.hardware.camera2.CameraDevice.*
import android.hardware.camera2.CameraMetadata.*
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraDeviceImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraDeviceImpl

@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class StandInCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation override fun createCaptureRequest(templateType: Int): CaptureRequest.Builder =
        super.createCaptureRequest(templateType).apply {
            set(CaptureRequest.CONTROL_CAPTURE_INTENT, when (templateType) {
                TEMPLATE_PREVIEW -> CONTROL_CAPTURE_INTENT_PREVIEW
                TEMPLATE_STILL_CAPTURE -> CONTROL_CAPTURE_INTENT_STILL_CAPTURE
                TEMPLATE_RECORD -> CONTROL_CAPTURE_INTENT_VIDEO_RECORD
                TEMPLATE_VIDEO_SNAPSHOT -> CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT
                TEMPLATE_ZERO_SHUTTER_LAG -> CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG
                TEMPLATE_MANUAL -> CONTROL_CAPTURE_INTENT_MANUAL
                else -> return@apply
            })
        }
}
