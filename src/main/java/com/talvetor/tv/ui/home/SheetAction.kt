/*
 * Holds a sheet action's label, optional note and click callback.
 */
package com.talvetor.tv.ui.home

internal class SheetAction(val label: String, val note: String?, val onClick: () -> Unit)
