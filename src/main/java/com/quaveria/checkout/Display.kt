/*
 * Parcelable blocks, a sequence of strings and preferences, serialized by Display.toJson.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Display(
    val blocks: List<Block>,
    val sequence: List<String>,
    val preferences: Preferences
): Parcelable
