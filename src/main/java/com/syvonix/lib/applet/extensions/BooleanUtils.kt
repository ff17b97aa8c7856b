/*
 * Null-aware Boolean? tests in which null counts as neither true nor false: for null, isFalse
 * gives false while isNotFalse and isNotTrue give true.
 */
package com.syvonix.lib.applet.extensions

//For Boolean? or Boolean Nullable

fun Boolean?.isFalse(): Boolean {
    return when {
        this == false -> true
        else -> false
    }
}

fun Boolean?.isNotFalse(): Boolean {
    return when {
        this == false -> false
        else -> true
    }
}

fun Boolean?.isNotTrue(): Boolean {
    return when {
        this == true -> false
        else -> true
    }
}
