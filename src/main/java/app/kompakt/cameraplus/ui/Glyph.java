/*
 * Dataless icon names; each constant carries only its identity and ordinal.
 */
package app.kompakt.cameraplus.ui;

public enum Glyph {
    Albums, Lock, Fingerprint, Sliders, History, Mic, Send, Stop, Plus, Photo, Camera,
    Close, Check, Trash, Flash, FlashOff, FlashAuto, Search, Pencil, Video, Info,
    Play, Pause, TextScan, Share, Timer
}
