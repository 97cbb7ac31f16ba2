package com.talvetor.tv.ui.settings

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.KeyboardLayout
import com.talvetor.tv.ui.components.TvKeyboard
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * Full page for editing a URL with the on-screen TV keyboard: a title, a hint,
 * the keyboard, and a message shown when a clipboard paste is refused.
 */
@Composable
fun UrlEditorPage(
    title: String,
    hint: String,
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    onQr: (() -> Unit)? = null,
) {
    // The same requester is passed to the keyboard, so the launch effect focuses it.
    val focusRequester = remember { FocusRequester() }
    val context = LocalContext.current
    var clipboardHint by remember { mutableStateOf("") }

    // Grab focus when this page is shown, so the D-pad lands on the keyboard
    // without waiting for a touch.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Column(modifier = modifier.fillMaxSize()) {
        GlText(title, style = Gl.type.display, color = Gl.colors.textHigh)
        Spacer(Modifier.height(GlDims.space1))
        GlText(hint, style = Gl.type.label, color = Gl.colors.textLow)
        Spacer(Modifier.height(GlDims.space4))

        TvKeyboard(
            value = value,
            onValueChange = onValueChange,
            layout = KeyboardLayout.Url,
            modifier = Modifier.width(560.dp),
            columns = 12,
            keySize = 34.dp,
            firstKeyFocus = focusRequester,
            onPaste = {
                // "Paste" reads the first item of the system clipboard.
                val text = runCatching {
                    // Any failure reading the clipboard becomes null, and pastedUrl then refuses
                    // it.
                    context
                        .getSystemService(ClipboardManager::class.java)
                        ?.primaryClip
                        ?.takeIf { it.itemCount > 0 }
                        ?.getItemAt(0)
                        ?.text
                }.getOrNull()
                val result = pastedUrl(value, text)
                if (result != null) {
                    onValueChange(result)
                    // A successful paste clears an earlier refusal message.
                    clipboardHint = ""
                } else {
                    clipboardHint = "В буфере нет текста ссылки, есть пробелы или ссылка слишком длинная"
                }
            },
            onQr = onQr,
            onDone = onDone,
            editableField = true,
        )
        Spacer(Modifier.height(GlDims.space2))
        if (clipboardHint.isNotEmpty()) {
            GlText(clipboardHint, style = Gl.type.label, color = Gl.colors.textLow)
        }
    }
}

/** Upper bound for both the clipboard text and the resulting field value. */
private const val MAX_URL_LENGTH = 8192

/**
 * The text to put into the field after pasting [clip] onto [value], or null
 * when the clipboard offers nothing usable.
 *
 * A clipboard containing whitespace or control characters is accepted only if
 * it holds exactly one http(s) URL, which is then taken alone. Control
 * characters left in the result are refused rather than stripped.
 */
internal fun pastedUrl(value: String, clip: CharSequence?): String? {
    // Length is checked before trimming so that an oversized clipboard is never scanned by the
    // regex.
    if (clip == null || clip.length > MAX_URL_LENGTH) return null
    val text = clip.trim()
    val pasted = text
        .takeUnless { value -> value.any { it.isWhitespace() || it.isISOControl() } }
        ?: Regex("""https?://\S+""", RegexOption.IGNORE_CASE).findAll(text)
            .map { it.value }
            .toList()
            .singleOrNull()
        ?: return null
    // A whitespace-only clipboard trims to an empty string, which passes the whitespace check
    // above, so it is refused here. Control characters can survive the URL regex, because \S does
    // not exclude them.
    if (pasted.isEmpty() || pasted.any(Char::isISOControl)) return null
    // A paste with its own http(s) scheme replaces the draft; anything else is
    // appended to it. The length limit applies to the combined result.
    val preserved = value.takeUnless { pasted.startsWith("http://", ignoreCase = true) ||
        pasted.startsWith("https://", ignoreCase = true) }.orEmpty()
    return (preserved + pasted).takeIf { it.length <= MAX_URL_LENGTH }
}
