package com.talvetor.tv.core.update

/** Сведения о пакете, прочитанные из файла APK. */
data class ArchiveFacts(val packageName: String, val versionCode: Long, val signers: Set<String>)
