/*
 * Data for one list entry, where id, line, cover and glyph may be absent.
 */
package app.kompakt.cameraplus.ui

import app.kompakt.cameraplus.Shot

class Row(val id: String?, val name: String, val line: String?, val cover: Shot?, val glyph: Glyph?)
