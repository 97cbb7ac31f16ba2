/*
 * Holds one parsed content reference as a parameter name and its value.
 */
package com.talvetor.tv.data.model

data class AceDescriptor(val parameter: String, val value: String)
