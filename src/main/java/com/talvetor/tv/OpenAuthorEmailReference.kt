/*
 * Zero-argument callable bound to one MainActivity; invoking it casts the stored receiver back and
 * calls its openAuthorEmail method.
 */
package com.talvetor.tv

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenAuthorEmailReference(receiver: MainActivity) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "openAuthorEmail", "openAuthorEmail()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as MainActivity).openAuthorEmail()
}
