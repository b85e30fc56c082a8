/*
 * Loads the camera settings from SharedPreferences once, at construction, and exposes each one as
 * a StateFlowImpl. When a key is missing or holds an unusable value, a default takes its place.
 * Keys are read in field order, and steady also consults an older key. setMode is the only method
 * here that writes a change back to the preferences.
 */
package app.kompakt.cameraplus;

import android.content.SharedPreferences;

import kotlin.Result$Failure;
import kotlin.ResultKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

public final class Prefs {
    public final StateFlowImpl flash;
    public final StateFlowImpl grid;
    public final StateFlowImpl level;
    public final StateFlowImpl location;
    public final StateFlowImpl mode;
    public final StateFlowImpl pauseViewfinder;
    public final SharedPreferences p;
    public final StateFlowImpl qr;
    public final StateFlowImpl review;
    public final StateFlowImpl steady;
    public final StateFlowImpl timer;
    public final StateFlowImpl videoFocus;
    public final StateFlowImpl videoSize;

    public Prefs(SharedPreferences p) {
        this.p = p;
        // Each enum setting follows one pattern. A missing key becomes "", for which valueOf
        // throws. That failure, like any unknown name, is caught as a Result$Failure and replaced
        // by the default, so a renamed constant silently resets the setting.
        Object flashResult;
        try {
            String flashName = p.getString("flash", null);
            flashResult = Flash.valueOf(flashName == null ? "" : flashName);
        } catch (Throwable th) {
            flashResult = ResultKt.createFailure(th);
        }
        // Defaults when a setting can't be read: Flash.Off, Mode.Photo, VideoFocus.Locked and
        // VideoSize.FullHd.
        this.flash = FlowKt.MutableStateFlow(flashResult instanceof Result$Failure ? Flash.Off : flashResult);
        Object modeResult;
        try {
            String modeName = this.p.getString("mode", null);
            modeResult = Mode.valueOf(modeName == null ? "" : modeName);
        } catch (Throwable th) {
            modeResult = ResultKt.createFailure(th);
        }
        this.mode = FlowKt.MutableStateFlow(modeResult instanceof Result$Failure ? Mode.Photo : modeResult);
        Object videoFocusResult;
        try {
            String videoFocusName = this.p.getString("videoFocus", null);
            videoFocusResult = VideoFocus.valueOf(videoFocusName == null ? "" : videoFocusName);
        } catch (Throwable th) {
            videoFocusResult = ResultKt.createFailure(th);
        }
        this.videoFocus = FlowKt.MutableStateFlow(videoFocusResult instanceof Result$Failure ? VideoFocus.Locked : videoFocusResult);
        Object videoSizeResult;
        try {
            String videoSizeName = this.p.getString("videoSize", null);
            videoSizeResult = VideoSize.valueOf(videoSizeName == null ? "" : videoSizeName);
        } catch (Throwable th) {
            videoSizeResult = ResultKt.createFailure(th);
        }
        this.videoSize = FlowKt.MutableStateFlow(videoSizeResult instanceof Result$Failure ? VideoSize.FullHd : videoSizeResult);
        this.location = FlowKt.MutableStateFlow(Boolean.valueOf(this.p.getBoolean("location", false)));
        Steadiness steadiness;
        // A stored steady value wins even when stabilize also exists. The boolean decides only
        // when steady is absent, and a missing stabilize means Smooth.
        if (this.p.contains("steady")) {
            Object steadyResult;
            try {
                String steadyName = this.p.getString("steady", null);
                steadyResult = Steadiness.valueOf(steadyName == null ? "" : steadyName);
            } catch (Throwable th) {
                steadyResult = ResultKt.createFailure(th);
            }
            // A steady name that can't be parsed falls back to Smooth, not Off.
            steadiness = steadyResult instanceof Result$Failure ? Steadiness.Smooth : (Steadiness) steadyResult;
        } else {
            // Older installs only stored an on/off "stabilize" flag.
            steadiness = this.p.getBoolean("stabilize", true) ? Steadiness.Smooth : Steadiness.Off;
        }
        this.steady = FlowKt.MutableStateFlow(steadiness);
        // qr and review default to on; location, grid, level and pauseViewfinder default to off.
        this.pauseViewfinder = FlowKt.MutableStateFlow(Boolean.valueOf(this.p.getBoolean("pauseViewfinder", false)));
        this.qr = FlowKt.MutableStateFlow(Boolean.valueOf(this.p.getBoolean("qr", true)));
        // A stored timer outside TIMERS, such as 5, is dropped and the flow starts at 0. A missing
        // key also reads as 0.
        Integer timerValue = null;
        Integer storedTimer = Integer.valueOf(this.p.getInt("timer", 0));
        if (KameraPlusAppKt.TIMERS.contains(storedTimer)) {
            timerValue = storedTimer;
        }
        this.timer = FlowKt.MutableStateFlow(Integer.valueOf(timerValue != null ? timerValue.intValue() : 0));
        this.grid = FlowKt.MutableStateFlow(Boolean.valueOf(this.p.getBoolean("grid", false)));
        this.level = FlowKt.MutableStateFlow(Boolean.valueOf(this.p.getBoolean("level", false)));
        this.review = FlowKt.MutableStateFlow(Boolean.valueOf(this.p.getBoolean("review", true)));
    }

    public final StateFlowImpl getFlash() {
        return this.flash;
    }

    public final StateFlowImpl getGrid() {
        return this.grid;
    }

    public final StateFlowImpl getLevel() {
        return this.level;
    }

    public final StateFlowImpl getLocation() {
        return this.location;
    }

    public final StateFlowImpl getMode() {
        return this.mode;
    }

    public final StateFlowImpl getPauseViewfinder() {
        return this.pauseViewfinder;
    }

    public final StateFlowImpl getReview() {
        return this.review;
    }

    public final StateFlowImpl getSteady() {
        return this.steady;
    }

    public final StateFlowImpl getTimer() {
        return this.timer;
    }

    public final StateFlowImpl getVideoSize() {
        return this.videoSize;
    }

    /**
     * Updates the flow first, so collectors see the new mode at once. It then stores the name with
     * apply, which writes asynchronously, and that stored name is what the constructor parses
     * back.
     */
    public final void setMode(Mode mode) {
        this.mode.updateState(null, mode);
        this.p.edit().putString("mode", mode.name()).apply();
    }
}
