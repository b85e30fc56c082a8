/*
 * Four dataless constants; each carries only its identity and ordinal.
 */
package app.kompakt.cameraplus.ui;

public enum ShutterKind { Photo, Record, Stop, Review }
