/*
 * Checks Doc.parse on a short Markdown-like text. It covers one- and two-hash headings, paragraph
 * lines joined with their spaces collapsed, bullets with continuation lines, and an italic line
 * taken as a note, as well as which lines drop out and which stay plain text.
 */
package app.kompakt.cameraplus

import app.kompakt.cameraplus.Doc.Block
import org.junit.Assert.assertEquals
import org.junit.Test

class DocTest {
    @Test
    fun parsesHeadingsParagraphsBulletsAndNotes() {
        val src = """
            # Title
            First line
              joined   with the second.
            <br>
            ## Part
            - one
              more of one
            - two
            ---
            *Only a note*

            **Bold** is a paragraph
            #### four hashes stay text
            | a | b |
            ```
            code
        """.trimIndent()
        // The <br>, the --- line, the table row and the fence give no block of their own; the
        // blank line ends the paragraph before the bold one, and the four-hash line joins it.
        assertEquals(listOf(
            Block.Heading("Title"), Block.Para("First line joined with the second."), Block.Heading("Part"),
            Block.Bullet("one more of one"), Block.Bullet("two"), Block.Note("Only a note"),
            Block.Para("**Bold** is a paragraph #### four hashes stay text"), Block.Para("code"),
        ), Doc.parse(src))
    }
}
