/*
 * Names three programme kinds, ARCHIVE, CURRENT and FUTURE, as a plain enum.
 */
package com.talvetor.tv.ui.player

enum class ProgrammeKind { ARCHIVE, CURRENT, FUTURE }
