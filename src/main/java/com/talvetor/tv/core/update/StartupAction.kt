/*
 * The three launch choices that StartupGate.decide returns.
 */
package com.talvetor.tv.core.update

enum class StartupAction {
    SHOW_PROMPT, OPEN_LAST, NOTHING
}
