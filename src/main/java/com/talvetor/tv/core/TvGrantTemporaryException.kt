/*
 * Declares an exception type with no message, cause or data, so only its type tells callers what
 * happened.
 */
package com.talvetor.tv.core

class TvGrantTemporaryException : Exception()
