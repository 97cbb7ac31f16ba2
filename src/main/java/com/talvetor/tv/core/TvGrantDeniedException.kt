/*
 * Signals a refused licensing reply; acquire catches it and revokes the grant.
 */
package com.talvetor.tv.core

internal class TvGrantDeniedException : Exception()
