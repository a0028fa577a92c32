/*
 * Immutable record of one document slot: identity, title, whether required, and optional file
 * data.
 */
package com.example.swiftloan.ui.viewmodel

import android.net.Uri

/**
 * Only id, title and isMandatory are required, since the file fields default to null.
 */
data class UploadedDocInfo(
    val id: String,
    val title: String,
    val isMandatory: Boolean,
    val uri: Uri? = null,
    val base64: String? = null,
    val fileName: String? = null
)
