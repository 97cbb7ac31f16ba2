/*
 * Wraps a MainViewModel as a one-argument callable named setSearch.
 */
package com.talvetor.tv.ui.search

import com.talvetor.tv.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to MainViewModel.setSearch.
 */
private class SetSearchReference(receiver: MainViewModel) :
    FunctionReferenceImpl(
        1, receiver, MainViewModel::class.java, "setSearch", "setSearch(Ljava/lang/String;)V", 0,
    ) {
    /**
     * Casts the stored receiver back and forwards the query string.
     */
    fun invoke(query: String) = (receiver as MainViewModel).setSearch(query)
}
