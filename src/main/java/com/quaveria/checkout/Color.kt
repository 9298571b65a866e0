/*
 * A parcelable pair of text and base colour values, held as strings.
 */
package com.quaveria.checkout

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class Color(
    val text: String,
    val base: String
): Parcelable
