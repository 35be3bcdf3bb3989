/*
 * Shared Compose pieces that give the screens one look: card panels, toned messages, strips and
 * pills, help and empty-list text, page headers, three button styles and the app's mark. Most
 * colours and shapes come from the Qf fields and QfShapes rather than literals, so changing those
 * values restyles every caller. The toned pieces take their fill and text colour from the bg and
 * fg of the Tone they are given. None of them hold state. Where a piece accepts a modifier, the
 * caller's modifier comes first in the chain, and the piece's own size, background and padding are
 * added after it.
 */
package tech.torvarix.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A card surface; its content is laid out as a column inside [contentPadding]. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The padding goes on the inner Column rather than the Surface, so the border and shadow stay
    // at the card's outer edge while the content sits inset by contentPadding, which is 20 dp on
    // every side by default.
    Surface(modifier, shape = QfShapes.large, color = Qf.surface, border = BorderStroke(1.dp, Qf.line), shadowElevation = 2.dp) {
        Column(Modifier.padding(contentPadding), content = content)
    }
}

/** A boxed message in the colours of its [tone]. */
@Composable
fun Callout(text: String, tone: Tone = Tone.Info, modifier: Modifier = Modifier) {
    // The border is the tone's text colour at 30% alpha, so each tone gets a matching outline
    // without needing a separate border colour.
    Surface(modifier, shape = QfShapes.control, color = tone.bg, border = BorderStroke(1.dp, tone.fg.copy(alpha = 0.3f))) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 12.dp), color = tone.fg, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/** A full-width strip across the screen, in the colours of its [tone]. */
@Composable
fun Banner(text: String, tone: Tone = Tone.Info, modifier: Modifier = Modifier) {
    // There is no Surface here. The background is applied after fillMaxWidth and before padding,
    // so the tone colour fills the whole width, including the 16/8 dp inset, and the text is
    // centred inside that strip.
    Text(
        text,
        modifier.fillMaxWidth().background(tone.bg).padding(horizontal = 16.dp, vertical = 8.dp),
        color = tone.fg,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/** A quiet line of help text. */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    // Only vertical padding is added, so the hint keeps whatever left edge the caller gives it.
    Text(text, modifier.padding(vertical = 8.dp), color = Qf.inkFaint, fontSize = 13.sp)
}

/** What an empty list says instead. */
@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // The box spans the full width with 48 dp above and below. Centring the box and also using
    // TextAlign.Center keeps each line of a wrapped message centred.
    Box(modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Qf.inkFaint, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** A page's title and subtitle, with its [actions] at the end of the row. */
@Composable
fun PageHeader(title: String, subtitle: String? = null, modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit = {}) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title column all the space the actions leave, so a long title wraps
        // instead of pushing the actions off the row. With no actions, the column fills the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Qf.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // A null subtitle draws nothing, so the header is then a single line.
            subtitle?.let { Text(it, color = Qf.inkFaint, fontSize = 13.sp, lineHeight = 18.sp) }
        }
        actions()
    }
}

/** A small rounded label for a state. */
@Composable
fun StatusPill(text: String, tone: Tone, modifier: Modifier = Modifier) {
    // Order matters here. Clipping before background rounds the coloured fill to the pill shape,
    // and padding after background puts the 10/3 dp inset inside the colour rather than outside
    // it.
    Text(
        text,
        modifier.clip(QfShapes.pill).background(tone.bg).padding(horizontal = 10.dp, vertical = 3.dp),
        color = tone.fg,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The main action: filled in the brand colour. */
@Composable
fun QfButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // When disabled, the brand fill gives way to the strong line colour and softer ink.
    Button(
        onClick, modifier, enabled, shape = QfShapes.control,
        colors = ButtonDefaults.buttonColors(
            containerColor = Qf.brand, contentColor = Color.White,
            disabledContainerColor = Qf.lineStrong, disabledContentColor = Qf.inkSoft,
        ),
        content = content,
    )
}

/** A secondary action: outlined. */
@Composable
fun QfOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Only this style exposes contentPadding (defaulting to Material's standard button padding),
    // so callers can make compact outlined buttons.
    OutlinedButton(
        onClick, modifier, enabled, shape = QfShapes.control,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Qf.ink, disabledContentColor = Qf.inkFaint),
        border = BorderStroke(1.dp, Qf.lineStrong),
        contentPadding = contentPadding,
        content = content,
    )
}

/** A light action: text in the brand colour. */
@Composable
fun QfTextButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // No shape is passed, so the text button keeps Material's default shape, unlike the two other
    // styles.
    TextButton(
        onClick, modifier, enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = Qf.brand, disabledContentColor = Qf.inkFaint),
        content = content,
    )
}

/** The app's mark: "QF" on a brand-coloured square. */
@Composable
fun QfMark(size: Dp) {
    // Clipping before background gives the mark the same corner rounding as the controls.
    Box(Modifier.size(size).clip(QfShapes.control).background(Qf.brand), contentAlignment = Alignment.Center) {
        // The letters scale with the box at 40% of its dp value, in sp: a 40 dp mark gets 16 sp
        // letters.
        Text("QF", color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** The mark of [size] beside the app's name in [textSize] sp, in white when [dark]. */
@Composable
fun Wordmark(size: Dp, textSize: Int, dark: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        QfMark(size)
        Spacer(Modifier.width(10.dp))
        // dark changes only the name's colour. The mark keeps its brand fill either way.
        Text("QF Tax", color = if (dark) Color.White else Qf.ink, fontSize = textSize.sp, fontWeight = FontWeight.ExtraBold)
    }
}
