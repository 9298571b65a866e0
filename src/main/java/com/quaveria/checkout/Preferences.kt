/*
 * Parcelable wrapper for a single required flag, show_default_blocks.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Preferences(
    val show_default_blocks: Boolean
) : Parcelable
