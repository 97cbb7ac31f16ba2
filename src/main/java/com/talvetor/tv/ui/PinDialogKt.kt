/*
 * Shows a four-digit PIN keypad as a platform Dialog from Compose and rebuilds it whenever the
 * prompt id, the prompt error or the configuration changes. The effect measures the usable window,
 * gets sizes from PinDialogLayout, and builds a vertical stack of labels and button rows. It links
 * each button's D-pad neighbours through PinDialogFocus and installs a key listener for digits,
 * center/enter and back. Typed digits live only in a local string, which is handed to onSubmit and
 * cleared. Disposal clears that state and dismisses the dialog.
 */
package com.talvetor.tv.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

import com.talvetor.tv.ui.theme.GlColors
import com.talvetor.tv.ui.theme.LocalGlColors

import kotlin.math.roundToInt

@Composable
fun PinDialog(prompt: MainViewModel.PinPrompt, onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current; val c = LocalGlColors.current
    val config = LocalConfiguration.current
    // Callbacks are read through updated state so that new lambdas don't rebuild the dialog.
    val currentOnSubmit by rememberUpdatedState(onSubmit)
    val currentOnCancel by rememberUpdatedState(onCancel)
    // Any change to these keys disposes the current dialog and builds a new one, so digits typed
    // so far are dropped.
    DisposableEffect(prompt.id, prompt.error, config) {
        val dm = context.resources.displayMetrics
        // On API 30+ the system bar and cutout insets are subtracted even when hidden. For
        // example, 1920x1080 bounds with a 48px bottom bar give 1920x1032. Older versions use the
        // raw display size.
        val usableSize = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = it.currentWindowMetrics
                val b = metrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                (metrics.bounds.width() - b.left - b.right) to (metrics.bounds.height() - b.top - b.bottom)
            } else dm.widthPixels to dm.heightPixels
        }
        val geometry = PinDialogLayout.measure(
            usableSize.first, usableSize.second,
            dm.density, config.fontScale,
        )
        // Rounds to whole pixels: at density 1.5, dp(2) gives 3.
        fun dp(v: Int) = (v * dm.density).roundToInt()

        val dialog = Dialog(context).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        // Holds zero to four digit characters, because press only appends while the length is
        // below 4.
        var input = ""
        val editor = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(geometry.padding, geometry.padding, geometry.padding, geometry.padding); setBackgroundColor(c.plateHigh.toArgb()) }
        fun label(s: String, sp: Float) = TextView(context).apply {
            text = s; textSize = sp; setTextColor(c.textHigh.toArgb()); gravity = Gravity.CENTER
            setPadding(0, dp(2), 0, dp(2))
        }.also { editor.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        label(prompt.title, 22f)
        // An error replaces the default hint and is drawn in the error colour.
        label(prompt.error ?: "4 цифры · НАЗАД — отмена", 16f).apply {
            if (prompt.error != null) setTextColor(c.error.toArgb()) else setTextColor(c.textMid.toArgb())
        }
        val dots = label("_ _ _ _", 28f)
        // Input "12" renders as "● ● _ _".
        fun render() { dots.text = (0 until 4).map { i -> if (i < input.length) "●" else "_" }.joinToString(" ") }
        // OK does nothing until exactly four digits are present. It then clears the input and
        // redraws the dots before passing the PIN on. Digit keys beyond the fourth are ignored.
        fun press(key: String) { when (key) {
            "⌫" -> input = input.dropLast(1)
            "OK" -> if (input.length == 4) { val pin = input; input = ""; render(); currentOnSubmit(pin) }
            else -> if (input.length < 4) input += key
        }; render() }

        // Row-major order fixes the button indices: "1" is 0, "OK" is 11, and the cancel button
        // added later is 12. PinDialogFocus.next works on these indices.
        val rows = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("⌫","0","OK"))
        val views = mutableListOf<Button>()
        rows.forEach { row -> LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; editor.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = geometry.gap }) }.also { rowView ->
            row.forEachIndexed { i, key -> pinButton(context, c, dm, key) { press(key) }.also { b ->
                if (key == "⌫") b.contentDescription = "Удалить цифру"
                // Zero width with weight 1 splits each row into equal thirds. The gap is added
                // only to the left of the second and third keys.
                views.add(b); rowView.addView(b, LinearLayout.LayoutParams(0, geometry.buttonHeight, 1f).apply { if (i > 0) leftMargin = geometry.gap })
            } }
        } }
        pinButton(context, c, dm, "Отмена") { currentOnCancel() }.also { b -> views.add(b); editor.addView(b, LinearLayout.LayoutParams(MATCH_PARENT, geometry.buttonHeight).apply { topMargin = geometry.gap }) }
        // These ids come from generateViewId in pinButton, so each neighbour id refers to a real
        // button in this dialog.
        views.forEachIndexed { i, b -> b.nextFocusLeftId = views[PinDialogFocus.next(i, -1, 0)].id; b.nextFocusRightId = views[PinDialogFocus.next(i, 1, 0)].id; b.nextFocusUpId = views[PinDialogFocus.next(i, 0, -1)].id; b.nextFocusDownId = views[PinDialogFocus.next(i, 0, 1)].id }

        // The keypad scrolls when it doesn't fit the available height.
        val root = ScrollView(context).apply { isFocusable = false; addView(editor, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        // A key fires on release only if its press started in this dialog.
        var pressedKey: Int? = null
        // Back is always consumed. Cancel fires only on an uncancelled release whose first,
        // non-repeated press was seen here.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) pressedKey = keyCode
                if (event.action == KeyEvent.ACTION_UP) { val fire = pressedKey == keyCode && !event.isCanceled; pressedKey = null; if (fire) currentOnCancel() }
                return@setOnKeyListener true
            }
            // Other keys, such as D-pad arrows, are not consumed and fall through to normal focus
            // movement.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode !in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) pressedKey = keyCode
            // Digit keycodes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives "7" and the digit
            // is typed whatever has focus. Center and enter click the focused button instead.
            if (event.action == KeyEvent.ACTION_UP) { val fire = pressedKey == keyCode && !event.isCanceled; pressedKey = null; if (fire) { if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) press((keyCode - KeyEvent.KEYCODE_0).toString()) else dialog.currentFocus?.performClick() } }
            true
        }
        // Measures the stack at the exact dialog width with the height capped, so the window can
        // be sized to its content.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(geometry.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(geometry.maxHeight, View.MeasureSpec.AT_MOST),
        )
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { currentOnCancel() }
        // Keeps the PIN screen out of screenshots and screen recordings.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(c.plateHigh.toArgb()))
        dialog.show()
        dialog.window?.setGravity(Gravity.CENTER)
        // Done after show so the window exists. The height is the smaller of the content height
        // and geometry.maxHeight.
        dialog.window?.setLayout(geometry.width, root.measuredHeight.coerceAtMost(geometry.maxHeight))
        // Starts focus on the "1" key.
        views.first().requestFocus()
        // Clears the digits and key tracking, and removes the cancel listener before dismissing.
        onDispose {
            input = ""; pressedKey = null
            dialog.setOnCancelListener(null)
            dialog.dismiss()
        }
    }
}

/**
 * Style 0 drops the default button styling, so the state-list background below is the only visual.
 */
private fun pinButton(context: Context, c: GlColors, dm: DisplayMetrics, label: String, onClick: () -> Unit) =
    Button(context, null, 0).apply {
        fun dp(v: Int) = (v * dm.density).roundToInt()
        id = View.generateViewId()
        text = label; textSize = 20f; setTextColor(c.textHigh.toArgb()); gravity = Gravity.CENTER
        isAllCaps = false; isFocusable = true; isFocusableInTouchMode = true
        // Zeroing the minimums leaves the layout params alone to decide the button size.
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        setPadding(dp(8), dp(4), dp(8), dp(4))
        // Removes the press elevation animation and any tint, so the custom colours show as set.
        stateListAnimator = null; backgroundTintList = null
        fun surface(focused: Boolean) = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(if (focused) c.focusFill.toArgb() else c.canvas.toArgb())
            setStroke(dp(if (focused) 2 else 1), if (focused) c.accent.toArgb() else c.stroke.toArgb())
        }
        // Focused and pressed states both use the accent-stroked fill. The empty state set is
        // added last because StateListDrawable takes the first match.
        background = StateListDrawable().apply { addState(intArrayOf(android.R.attr.state_focused), surface(true)); addState(intArrayOf(android.R.attr.state_pressed), surface(true)); addState(intArrayOf(), surface(false)) }
        setOnClickListener { onClick() }
    }
