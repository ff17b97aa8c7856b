/*
 * Null and NaN fallbacks for numbers, a digit-prefix test and a dp-to-pixel shortcut that
 * delegates to Context.dipToPx.
 */
package com.syvonix.lib.applet.extensions

import android.content.Context

/**
 * NaN becomes the fallback, converted to Double. For example, NaN with 5 gives 5.0, and 2.5 stays
 * 2.5.
 */
inline fun nanOrDefault(target: Double, otherwise: Number) = if (target.isNaN()) otherwise.toDouble() else target

@JvmName("nanOrDefaultExt")
inline fun Double.nanOrDefault(otherwise: Number) = nanOrDefault(this, otherwise)

fun <T : Number> nullOrDefault(target: T?, number: T): T = if (target == null) number else target

inline fun <T : Number> nullToZero(target: T?): T = nullOrDefault(target, 0 as T)

/** The zero is of the receiver's own type, so a Float? gives 0f, not an Int. */
@JvmName("nullToZeroExt")
inline fun <reified T : Number> T?.nullToZero(): T =
    this ?: (when (T::class) { Float::class -> 0f; Double::class -> 0.0; Long::class -> 0L; else -> 0 } as T)

@JvmName("nullOrDefaultExt")
fun <T : Number> T?.nullOrDefault(number: T): T = nullOrDefault(this, number)

/**
 * Compares the decimal text, so 123 with 12 is true. A null target is compared as the text "null".
 */
inline fun <T : Number> numberStartsWith(target: T?, number: T): Boolean {
    return target.toString().startsWith(number.toString())
}

inline fun Number.dpToPixels(context: Context): Int = context.dipToPx(toFloat())

/**
 * Null counts as less than any value, so null with 0 is true.
 */
inline fun isNullOrLessThan(target: Int?, value: Int): Boolean {
    return target == null || target < value
}
