package app.kompakt.cameraplus.ui

import app.kompakt.cameraplus.Shots

/** Loads every shot for the gallery's shots producer. */
internal suspend fun everything() = Shots.everything()
