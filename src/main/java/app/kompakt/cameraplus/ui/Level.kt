/*
 * What is drawn over the viewfinder (the spirit level and the thirds grid), the header's back
 * arrow, and the blocks of the document and settings pages.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner

import app.kompakt.cameraplus.Doc

import com.mudita.mmd.components.text.TextMMD

import kotlin.math.roundToInt

/**
 * The spirit level: while the accelerometer runs (the screen started), a line follows the horizon
 * and two ticks mark the nearest quarter turn; the line turns bold while the two differ. Nothing
 * shows while the phone lies flat.
 */
@Composable
fun Level() {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val roll = remember { mutableStateOf<Any?>(null) }
    DisposableEffect(context, owner, effect = LevelEffect(context, owner, roll, 0))
    val angle = roll.value as Int? ?: return
    val major = (angle / 90f).roundToInt() * 90
    Canvas(Modifier.fillMaxSize(), LevelTickDraw(major, angle, angle != major))
}

/** The rule-of-thirds grid: two white lines each way, edged in black so they show on any picture. */
@Composable
fun Thirds() {
    Canvas(Modifier.fillMaxSize()) {
        for (i in 1..2) {
            val x = size.width * i / 3
            val y = size.height * i / 3
            for ((color, width) in listOf(Color.Black to 3.dp.toPx(), Color.White to 1.dp.toPx())) {
                drawLine(color, Offset(x, 0f), Offset(x, size.height), width)
                drawLine(color, Offset(0f, y), Offset(size.width, y), width)
            }
        }
    }
}

/** A left-pointing arrow, drawn like the glyphs. */
@Composable
fun BackArrow() {
    Canvas(Modifier.size(28.dp)) {
        val side = size.width
        val stroke = side * 0.085f
        glyphLine(this, Color.Black, side, stroke, 0.86f, 0.5f, 0.14f, 0.5f)
        glyphLine(this, Color.Black, side, stroke, 0.14f, 0.5f, 0.44f, 0.2f)
        glyphLine(this, Color.Black, side, stroke, 0.14f, 0.5f, 0.44f, 0.8f)
    }
}

/** One block of a document page: a heading, a paragraph, a bulleted item or an italic note. */
@Composable
fun DocBlock(block: Doc.Block) {
    val modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin.dp, vertical = 6.dp)
    when (block) {
        is Doc.Block.Heading -> TextMMD(
            block.text, Modifier.fillMaxWidth().padding(start = Space.Margin.dp, end = Space.Margin.dp, top = 16.dp, bottom = 4.dp),
            fontSize = 24.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
        )
        is Doc.Block.Bullet -> Row(modifier) {
            TextMMD("•", Modifier.padding(end = 10.dp), fontSize = 20.sp, lineHeight = 28.sp, style = MaterialTheme.typography.bodyLarge)
            TextMMD(block.text, fontSize = 20.sp, lineHeight = 28.sp, style = MaterialTheme.typography.bodyLarge)
        }
        is Doc.Block.Note -> TextMMD(
            block.text, modifier, fontSize = 20.sp, fontStyle = FontStyle.Italic, lineHeight = 28.sp,
            style = MaterialTheme.typography.bodyLarge,
        )
        is Doc.Block.Para -> TextMMD(block.text, modifier, fontSize = 20.sp, lineHeight = 28.sp, style = MaterialTheme.typography.bodyLarge)
    }
}

/** The title over a group of settings rows. */
@Composable
fun SectionTitle(title: String) {
    TextMMD(
        title,
        Modifier.fillMaxWidth().padding(start = Space.Margin.dp, end = Space.Margin.dp, top = Space.Section.dp, bottom = 8.dp),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}
