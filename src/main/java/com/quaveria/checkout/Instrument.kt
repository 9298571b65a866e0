/*
 * Parcelable method with string lists of flows and apps, serialized by Instrument.toJson.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Instrument(val method: String, val flows: List<String>, val apps: List<String>) :
    Parcelable
