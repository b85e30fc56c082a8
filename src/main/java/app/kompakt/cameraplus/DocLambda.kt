package app.kompakt.cameraplus
