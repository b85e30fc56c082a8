/*
 * Splits markdown text line by line into headings, paragraphs, bullets and notes. Lines collect in
 * a shared buffer with a bullet flag, and the nested flush turns them into one block whenever a
 * blank line, heading, rule, table row or code fence ends the run, and once more at the end.
 */
package app.kompakt.cameraplus

/** Parses markdown help text into display blocks. */
object Doc {
    /** A parsed doc block: heading, prose, bullet or note. */
    sealed class Block {
        abstract val text: String
        /** A heading (#/##/###). */
        data class Heading(override val text: String) : Block()
        data class Para(override val text: String) : Block()
        data class Bullet(override val text: String) : Block()
        /** An italic-only line (`*…*`). */
        data class Note(override val text: String) : Block()
    }

    fun parse(src: String): List<Block> {
        val out = ArrayList<Block>()
        val para = ArrayList<String>()
        var bullet = false
        // Emits the collected lines as one block; a line wrapped in single asterisks becomes a Note.
        fun flush() {
            if (para.isEmpty()) return
            // Joins the trimmed lines and collapses whitespace runs, so "a" and "b   c" become "a
            // b c".
            val t = Regex("\\s+").replace(para.joinToString(" ") { it.trim() }, " ").trim()
            para.clear()
            if (t.isEmpty()) return
            out.add(
                if (bullet) {
                    Block.Bullet(t)
                } else if (t.length > 2 && t.startsWith("*") && !t.startsWith("**") && t.endsWith("*")) {
                    Block.Note(t.trim('*').trim())
                } else {
                    Block.Para(t)
                },
            )
            // Clears the flag so the next run starts as a paragraph unless a "- " line sets it
            // again.
            bullet = false
        }
        for (raw in src.split("\n")) {
            val s = raw.trim()
            if (s.isEmpty()) { flush(); continue }
            val h = s.takeWhile { it == '#' }.length
            when {
                // Only one to three leading '#' make a heading; "####" falls through to paragraph
                // text.
                h in 1..3 -> {
                    flush()
                    val text = s.dropWhile { it == '#' }.trim()
                    out.add(Block.Heading(text))
                }
                s.matches(Regex("^-{3,}$")) -> { flush(); bullet = false }
                // Lines starting with '<' are dropped without flushing, so they do not split the
                // surrounding paragraph.
                s.startsWith("<") -> continue
                s.startsWith("|") || s.startsWith("```") -> { flush(); bullet = false }
                // Later non-blank lines that are not "- " items join this bullet's text until the
                // next flush.
                s.startsWith("- ") -> { flush(); bullet = true; para.add(s.drop(2)) }
                else -> para.add(s)
            }
        }
        flush()
        return out
    }
}
