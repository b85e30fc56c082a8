/*
 * Dataless screen names; Privacy, Terms and Licences share their names with Document's constants.
 */
package app.kompakt.cameraplus.ui;

public enum Screen {
    Camera, Gallery, Settings, Video, About, Import, Albums, Album, Privacy, Terms, Licences, Coffee
}
