/*
 * Wraps a single color in a Parcelable so it can pass through an Intent or Bundle.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Theme (val color: Color) : Parcelable
