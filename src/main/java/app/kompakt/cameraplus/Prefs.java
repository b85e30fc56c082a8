/*
 * Loads the camera settings from SharedPreferences once, at construction, and exposes each one as
 * a MutableStateFlow. When a key is missing or holds an unusable value, a default takes its place.
 * Keys are read in field order, and steady also consults an older key. setMode is the only method
 * here that writes a change back to the preferences.
 */
package app.kompakt.cameraplus;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class Prefs {
    public final MutableStateFlow<Flash> flash;
    public final MutableStateFlow<Boolean> grid;
    public final MutableStateFlow<Boolean> level;
    public final MutableStateFlow<Boolean> location;
    public final MutableStateFlow<Mode> mode;
    public final MutableStateFlow<Boolean> pauseViewfinder;
    public final SharedPreferences preferences;
    public final MutableStateFlow<Boolean> qr;
    public final MutableStateFlow<Boolean> review;
    public final MutableStateFlow<Steadiness> steady;
    public final MutableStateFlow<Integer> timer;
    public final MutableStateFlow<VideoFocus> videoFocus;
    public final MutableStateFlow<VideoSize> videoSize;

    public Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
        // Each enum setting follows one pattern. A missing key becomes "", for which valueOf
        // throws. That failure, like any unknown name, is caught as a Result.Failure and replaced
        // by the default, so a renamed constant silently resets the setting.
        Object flashResult;
        try {
            String flashName = preferences.getString("flash", null);
            flashResult = Flash.valueOf(flashName == null ? "" : flashName);
        } catch (Throwable th) {
            flashResult = ResultKt.createFailure(th);
        }
        // Defaults when a setting can't be read: Flash.Off, Mode.Photo, VideoFocus.Locked and
        // VideoSize.FullHd.
        this.flash = StateFlowKt.MutableStateFlow(flashResult instanceof Result.Failure ? Flash.Off : (Flash) flashResult);
        Object modeResult;
        try {
            String modeName = this.preferences.getString("mode", null);
            modeResult = Mode.valueOf(modeName == null ? "" : modeName);
        } catch (Throwable th) {
            modeResult = ResultKt.createFailure(th);
        }
        this.mode = StateFlowKt.MutableStateFlow(modeResult instanceof Result.Failure ? Mode.Photo : (Mode) modeResult);
        Object videoFocusResult;
        try {
            String videoFocusName = this.preferences.getString("videoFocus", null);
            videoFocusResult = VideoFocus.valueOf(videoFocusName == null ? "" : videoFocusName);
        } catch (Throwable th) {
            videoFocusResult = ResultKt.createFailure(th);
        }
        this.videoFocus = StateFlowKt.MutableStateFlow(videoFocusResult instanceof Result.Failure ? VideoFocus.Locked : (VideoFocus) videoFocusResult);
        Object videoSizeResult;
        try {
            String videoSizeName = this.preferences.getString("videoSize", null);
            videoSizeResult = VideoSize.valueOf(videoSizeName == null ? "" : videoSizeName);
        } catch (Throwable th) {
            videoSizeResult = ResultKt.createFailure(th);
        }
        this.videoSize = StateFlowKt.MutableStateFlow(videoSizeResult instanceof Result.Failure ? VideoSize.FullHd : (VideoSize) videoSizeResult);
        this.location = StateFlowKt.MutableStateFlow(this.preferences.getBoolean("location", false));
        Steadiness steadiness;
        // A stored steady value wins even when stabilize also exists. The boolean decides only
        // when steady is absent, and a missing stabilize means Smooth.
        if (this.preferences.contains("steady")) {
            Object steadyResult;
            try {
                String steadyName = this.preferences.getString("steady", null);
                steadyResult = Steadiness.valueOf(steadyName == null ? "" : steadyName);
            } catch (Throwable th) {
                steadyResult = ResultKt.createFailure(th);
            }
            // A steady name that can't be parsed falls back to Smooth, not Off.
            steadiness = steadyResult instanceof Result.Failure ? Steadiness.Smooth : (Steadiness) steadyResult;
        } else {
            // Older installs only stored an on/off "stabilize" flag.
            steadiness = this.preferences.getBoolean("stabilize", true) ? Steadiness.Smooth : Steadiness.Off;
        }
        this.steady = StateFlowKt.MutableStateFlow(steadiness);
        // qr and review default to on; location, grid, level and pauseViewfinder default to off.
        this.pauseViewfinder = StateFlowKt.MutableStateFlow(this.preferences.getBoolean("pauseViewfinder", false));
        this.qr = StateFlowKt.MutableStateFlow(this.preferences.getBoolean("qr", true));
        // A stored timer outside TIMERS, such as 5, is dropped and the flow starts at 0. A missing
        // key also reads as 0.
        Integer timerValue = null;
        Integer storedTimer = this.preferences.getInt("timer", 0);
        if (KameraPlusAppKt.TIMERS.contains(storedTimer)) {
            timerValue = storedTimer;
        }
        this.timer = StateFlowKt.MutableStateFlow(timerValue != null ? timerValue : 0);
        this.grid = StateFlowKt.MutableStateFlow(this.preferences.getBoolean("grid", false));
        this.level = StateFlowKt.MutableStateFlow(this.preferences.getBoolean("level", false));
        this.review = StateFlowKt.MutableStateFlow(this.preferences.getBoolean("review", true));
    }

    public final MutableStateFlow<Flash> getFlash() {
        return this.flash;
    }

    public final MutableStateFlow<Boolean> getGrid() {
        return this.grid;
    }

    public final MutableStateFlow<Boolean> getLevel() {
        return this.level;
    }

    public final MutableStateFlow<Boolean> getLocation() {
        return this.location;
    }

    public final MutableStateFlow<Mode> getMode() {
        return this.mode;
    }

    public final MutableStateFlow<Boolean> getPauseViewfinder() {
        return this.pauseViewfinder;
    }

    public final MutableStateFlow<Boolean> getReview() {
        return this.review;
    }

    public final MutableStateFlow<Steadiness> getSteady() {
        return this.steady;
    }

    public final MutableStateFlow<Integer> getTimer() {
        return this.timer;
    }

    public final MutableStateFlow<VideoSize> getVideoSize() {
        return this.videoSize;
    }

    /** The preferences that hold the vault's PIN state (Locked.pins), apart from the settings. */
    public static SharedPreferences pins() {
        return KameraPlusApp.Companion.getCtx().getSharedPreferences("pins", Context.MODE_PRIVATE);
    }

    /**
     * Updates the flow first, so collectors see the new mode at once. It then stores the name with
     * apply, which writes asynchronously, and that stored name is what the constructor parses
     * back.
     */
    public final void setMode(Mode mode) {
        this.mode.setValue(mode);
        this.preferences.edit().putString("mode", mode.name()).apply();
    }
}
