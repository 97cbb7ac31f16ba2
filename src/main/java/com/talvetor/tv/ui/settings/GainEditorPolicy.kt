package com.talvetor.tv.ui.settings

/** Draft policy for the gain editor (0..12): edits only commit when confirmed. */
object GainEditorPolicy {
    data class Result(
        val draft: Int,
        val editing: Boolean,
        val commit: Int? = null,
        /**
         * True when the key leaves the picker: confirming or cancelling an edit.
         */
        val returnOrigin: Boolean = false
    )

    /**
     * Unknown keys, and LEFT/RIGHT/BACK while not editing, keep the state and only clamp the
     * draft.
     */
    fun reduce(key: String, draft: Int, editing: Boolean): Result {
        return when {
            // OK enters adjustment from the current value; LEFT/RIGHT step
            // from there while editing.
            !editing && key == "OK" -> Result(draft.coerceIn(0, 12), true)
            // Confirm commits the clamped draft, so a draft of 15 commits 12.
            editing && key == "OK" -> Result(
                draft.coerceIn(0, 12), false, commit = draft.coerceIn(0, 12),
                returnOrigin = true,
            )
            // Cancel ends editing with commit left null, so nothing is saved.
            editing && key == "BACK" -> Result(draft.coerceIn(0, 12), false, returnOrigin = true)
            editing && key == "LEFT" -> Result((draft - 1).coerceIn(0, 12), true)
            editing && key == "RIGHT" -> Result((draft + 1).coerceIn(0, 12), true)
            else -> Result(draft.coerceIn(0, 12), editing)
        }
    }
}
