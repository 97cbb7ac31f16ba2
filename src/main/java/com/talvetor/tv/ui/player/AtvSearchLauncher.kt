/*
 * Builds an explicit intent asking the voice search package to open results for a query, checks
 * whether any activity resolves it, and launches it, reporting false instead of throwing on
 * failure.
 */
package com.talvetor.tv.ui.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object AtvSearchLauncher {
    const val PACKAGE = "com.tvvoicesearch.app"
    const val ACTION = "com.tvvoicesearch.app.action.OPEN_SEARCH_RESULTS"
    const val EXTRA_QUERY = "query"

    fun intent(query: String): Intent = Intent(ACTION)
        .setPackage(PACKAGE)
        .putExtra(EXTRA_QUERY, query)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun available(pm: PackageManager): Boolean = runCatching {
        // Resolution ignores extras, so any placeholder query works here.
        pm.resolveActivity(intent("x"), 0) != null
    }.getOrDefault(false)

    fun open(context: Context, query: String): Boolean = runCatching {
        context.startActivity(intent(query))
        true
    }.getOrDefault(false)
}
