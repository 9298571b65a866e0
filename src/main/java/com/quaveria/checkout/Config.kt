/*
 * Parcelable wrapper around one Display, written to JSON under a display key.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Config(
    val display: Display,

): Parcelable
