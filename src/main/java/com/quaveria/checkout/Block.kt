/*
 * A parcelable wrapper that holds exactly one Preferred value.
 */
package com.quaveria.checkout

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class Block(
    val preferred: Preferred
) : Parcelable
