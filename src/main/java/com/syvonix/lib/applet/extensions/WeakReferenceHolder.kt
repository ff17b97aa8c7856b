/*
 * Receiver type for runAsync task blocks, built from a WeakReference to the caller; weakRef is a
 * plain constructor parameter, not kept as a property.
 */
package com.syvonix.lib.applet.extensions

import java.lang.ref.WeakReference

class WeakReferenceHolder<T>(weakRef: WeakReference<T>)
