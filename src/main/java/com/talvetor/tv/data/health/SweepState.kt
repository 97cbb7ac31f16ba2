/*
 * Models a channel health sweep as one of four states: idle, running with progress counts, done
 * with outcome counts, or failed with a reason.
 */
package com.talvetor.tv.data.health

interface SweepState {
        object Idle : SweepState
        data class Running(val checked: Int, val total: Int, val dead: Int) : SweepState
        /**
         * The unknown and restored counts default to zero when not given.
         */
        data class Done(val checked: Int, val dead: Int, val disabled: Int,
                        val unknown: Int = 0,
                        /**
                         * How many previously swept-off channels were restored.
                         */
                        val restored: Int = 0,
        ) : SweepState
        data class Failed(val reason: String) : SweepState
    }
