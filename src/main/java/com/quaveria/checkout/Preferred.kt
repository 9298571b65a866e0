/*
 * Holds a name with its list of instruments as a Parcelable, so it can travel in a Bundle.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Preferred (val name : String, val instruments: List<Instrument>) : Parcelable
