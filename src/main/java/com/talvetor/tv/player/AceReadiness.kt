/*
 * Result of AceEngine.ensureReady: the engine answered, or it did not answer in time.
 */
package com.talvetor.tv.player

enum class AceReadiness { Ready, Timeout }
