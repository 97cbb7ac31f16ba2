/*
 * Draws a D-pad on-screen keyboard that edits a string owned by the caller. TvKeyboard keeps a
 * remembered CaretEdit holding the last text and caret it produced, and resolves it against the
 * incoming value on each composition. The character, space, erase and clear keys all go through a
 * local apply, which stores the edit and reports changed text through onValueChange.
 * keyboardCharacters chooses the key grid from the layout and case flag. CaretField moves the
 * caret on D-pad keys without changing the text, and fieldWindow trims long values around that
 * caret for display.
 */
package com.talvetor.tv.ui.components

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.theme.Gl

/** How many characters the field shows around the caret before it cuts the value. */
private const val FIELD_WINDOW = 100

// Key sets: Cyrillic, Latin, digits, punctuation.
private val CYRILLIC = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".toList()
private val LATIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toList()
private val DIGITS = "0123456789".toList()
private val TEXT_SYMBOLS = ".,-_?!#@:/".toList()
private val URL_SYMBOLS = ":/.-_?&=%+@#~".toList()

/** The keys the keyboard draws, in grid order. */
fun keyboardCharacters(layout: KeyboardLayout, upper: Boolean): List<Char> = when (layout) {
    // Text gives 33 Cyrillic and 26 Latin letters, cased together, then 10 digits and 10 symbols.
    // That is 79 keys, so 11 columns give seven full rows and a row of two.
    KeyboardLayout.Text ->
        (CYRILLIC + LATIN).map { if (upper) it else it.lowercaseChar() } + DIGITS + TEXT_SYMBOLS
    // Url drops the Cyrillic letters, giving 26 + 10 + 13 = 49 keys. Digits and symbols are the
    // same whichever case flag is set.
    KeyboardLayout.Url ->
        LATIN.map { if (upper) it else it.lowercaseChar() } + DIGITS + URL_SYMBOLS
}

/**
 * The text on both sides of the caret. A value longer than [window] is cut to [window]
 * characters centred on the caret where possible, with ellipses marking the cut ends.
 */
fun fieldWindow(value: String, caret: Int, window: Int = FIELD_WINDOW): FieldWindow {
    // A short value is split only at the caret, with no ellipses. The caret must lie in
    // 0..value.length, or substring throws.
    if (value.length <= window) {
        return FieldWindow("", value.substring(0, caret), value.substring(caret), "")
    }
    // Centres the window on the caret but clamps it so it never runs past either end. For a
    // 250-character value and window 100, caret 200 gives 150, within 0..150, so the window is
    // 150..250 with only a leading ellipsis. Caret 10 gives -40, coerced to 0, so the window is
    // 0..100 with only a trailing ellipsis.
    val start = (caret - window / 2).coerceIn(0, value.length - window)
    val end = start + window
    return FieldWindow(
        if (start > 0) "…" else "",
        value.substring(start, caret),
        value.substring(caret, end),
        if (end < value.length) "…" else "",
    )
}

/**
 * On-screen keyboard for the D-pad: an input field, a grid of character keys and a row
 * of control keys.
 */
@Composable
fun TvKeyboard(
    value: String,
    onValueChange: (String) -> Unit,
    layout: KeyboardLayout,
    modifier: Modifier = Modifier,
    columns: Int = 11,
    keySize: Dp = 34.dp,
    showEraseKeys: Boolean = true,
    /** Attached to the first character key. */
    firstKeyFocus: FocusRequester? = null,
    onPaste: (() -> Unit)? = null,
    onQr: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    /**
     * When on, the field shows a caret that the D-pad's left/right/home/end keys move;
     * when off, the field just shows the value.
     */
    editableField: Boolean = false,
) {
    // Remembered without a key, so it survives recomposition. Its stored text can differ from
    // value after the caller changes the value, for example by pasting, so caretFor is given the
    // current value on every composition.
    val caretEdit = remember { mutableStateOf(CaretEdit(value, value.length)) }
    // The caret follows the outer text.
    val caret = caretEdit.value.caretFor(value)

    // Stores the new text and caret first, then notifies the caller only when the text really
    // changed. Clearing an already empty field therefore sends no callback.
    fun apply(edit: CaretEdit) {
        caretEdit.value = edit
        if (edit.text != value) onValueChange(edit.text)
    }

    // Keyed on layout, so switching layout resets the case: upper for Text, lower for Url.
    var upper by remember(layout) { mutableStateOf(layout == KeyboardLayout.Text) }
    // The key list is rebuilt only when the case or the layout changes.
    val keys = remember(upper, layout) { keyboardCharacters(layout, upper) }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With a QR action, the field shares a row with a double-width QR key and takes the
        // remaining width through weight. Without one, the field spans the full width.
        if (onQr != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Field(editableField, value, caret, firstKeyFocus, caretEdit, Modifier.fillMaxWidth())
                }
                Spacer(Modifier.width(6.dp))
                KeyCap(label = "QR", size = keySize, width = keySize * 2f, onClick = onQr)
            }
        } else {
            Field(editableField, value, caret, firstKeyFocus, caretEdit, Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(12.dp))

        // The character keys, [columns] per row.
        var firstKeyPlaced = false
        // chunked splits the keys into rows of columns keys, and the last row may be shorter.
        // columns must be positive, or chunked throws.
        keys.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                row.forEach { character ->
                    val request = if (!firstKeyPlaced && firstKeyFocus != null) firstKeyFocus else null
                    // Only the first character key in grid order gets firstKeyFocus. The flag is a
                    // plain local, reset on each composition, so the requester is attached to a
                    // single key.
                    firstKeyPlaced = firstKeyPlaced || request != null
                    KeyCap(
                        label = character.toString(),
                        size = keySize,
                        modifier = request?.let { Modifier.focusRequester(it) } ?: Modifier,
                    ) {
                        // Inserts at the caret resolved for the current value, so a change the
                        // caller made to value is not lost.
                        apply(CaretEdit.insert(value, caret, character.toString()))
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }

        // The control keys: case, space, erase, clear, paste, done.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The label names the case the key switches to, so lowercase letters are shown while
            // upper is on. The key is accented while upper is on.
            val caseLabel = if (layout == KeyboardLayout.Url) {
                if (upper) "abc" else "ABC"
            } else {
                if (upper) "абв" else "АБВ"
            }
            KeyCap(label = caseLabel, size = keySize, width = keySize * 2f, accent = upper, onClick = { upper = !upper })
            KeyCap(label = "Пробел", size = keySize, width = keySize * 2.6f) {
                apply(CaretEdit.insert(value, caret, " "))
            }
            // Erase and clear appear together under one flag. Clear also goes through apply, so a
            // non-empty value is reported as an empty string and the caret moves to 0.
            if (showEraseKeys) {
                KeyCap(label = "Стереть", size = keySize, width = keySize * 2.6f) {
                    apply(CaretEdit.erase(value, caret))
                }
                KeyCap(label = "Очистить", size = keySize, width = keySize * 2.6f) {
                    apply(CaretEdit("", 0))
                }
            }
            if (onPaste != null) {
                // Paste and done bypass apply. The caller changes value itself, and caretFor
                // resolves the caret on the next composition.
                KeyCap(label = "Вставить", size = keySize, width = keySize * 2.6f, onClick = { onPaste() })
            }
            if (onDone != null) {
                KeyCap(label = "Готово", size = keySize, width = keySize * 2.6f, accent = true, onClick = { onDone() })
            }
        }
    }
}

/**
 * Shows the value either as a field with a movable caret or as a read-only panel, which is always
 * drawn as focused.
 */
@Composable
private fun Field(
    editable: Boolean,
    value: String,
    caret: Int,
    requester: FocusRequester?,
    edit: MutableState<CaretEdit>,
    modifier: Modifier,
) {
    if (editable) {
        // Caret moves overwrite the stored edit directly with the current value and bypass apply,
        // so they never call onValueChange. Clicking the field sends focus to the first character
        // key, and any exception from requestFocus is swallowed.
        CaretField(
            value = value,
            caret = caret,
            onMove = { edit.value = CaretEdit(value, it) },
            onClick = { runCatching { requester?.requestFocus() } },
            modifier = modifier,
        )
    } else {
        GlassPanel(modifier = modifier, focused = true) {
            // A blank value, including one made only of spaces, is shown as an ellipsis in the low
            // text colour.
            val shown = value.ifBlank { "…" }
            GlText(
                shown,
                Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                Gl.type.title,
                if (value.isBlank()) Gl.colors.textLow else Gl.colors.accent,
            )
        }
    }
}

/**
 * The value with a `|` caret; the D-pad's left/right move the caret one character,
 * home/end move it to the ends.
 */
@Composable
private fun CaretField(
    value: String,
    caret: Int,
    onMove: (Int) -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FocusCard(
        onClick = onClick,
        modifier = modifier.onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only key-down events are handled. A key is consumed only when the caret can actually
            // move. At an end, for example left at caret 0, the handler returns false and the
            // event goes on to other handlers, such as focus movement.
            when {
                event.key == Key.DirectionLeft && caret > 0 -> { onMove(caret - 1); true }
                event.key == Key.DirectionRight && caret < value.length -> { onMove(caret + 1); true }
                event.key == Key.MoveHome && caret > 0 -> { onMove(0); true }
                event.key == Key.MoveEnd && caret < value.length -> { onMove(value.length); true }
                else -> false
            }
        },
    ) { focused ->
        val (leading, before, after, trailing) = fieldWindow(value, caret)
        // The text can wrap to at most four lines, and anything beyond that ends in an ellipsis.
        BasicText(
            text = buildAnnotatedString {
                // The ellipses from fieldWindow are dimmed, and the caret is a literal bar that is
                // brighter while the card is focused.
                withStyle(SpanStyle(color = Gl.colors.textLow)) { append(leading) }
                append(before)
                val cursor = if (focused) Gl.colors.textHigh else Gl.colors.textMid
                withStyle(SpanStyle(color = cursor)) { append("|") }
                append(after)
                withStyle(SpanStyle(color = Gl.colors.textLow)) { append(trailing) }
            },
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            style = Gl.type.title.copy(color = Gl.colors.accent),
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
    }
}

/**
 * A fixed-size focusable key. width defaults to size, which makes the square character keys;
 * control keys pass a wider width.
 */
@Composable
private fun KeyCap(
    label: String,
    size: Dp,
    modifier: Modifier = Modifier,
    width: Dp = size,
    accent: Boolean = false,
    onClick: () -> Unit,
) {
    var keyFocused by remember { mutableStateOf(false) }
    Box(modifier.width(width).height(size), contentAlignment = Alignment.TopStart) {
        FocusCard(
            onClick = onClick,
            modifier = Modifier.width(width).height(size),
            shape = Gl.shapes.chip,
            onFocusChanged = { keyFocused = it },
        ) { focused ->
            Box(
                Modifier.fillMaxWidth().height(size),
                contentAlignment = Alignment.Center,
            ) {
                // Multi-character labels use the label style, and single characters use the title
                // style. Focus takes priority over accent for colour, so an accented key looks
                // like any other key while it is focused.
                GlText(
                    label,
                    style = if (label.length > 1) Gl.type.label else Gl.type.title,
                    color = when {
                        focused -> Gl.colors.textHigh
                        accent -> Gl.colors.accent
                        else -> Gl.colors.textMid
                    },
                    align = TextAlign.Center,
                )
            }
        }
    }
}
