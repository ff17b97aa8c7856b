/*
 * Generic abstract base for draw actions; it adds no members of its own.
 */
package com.syvonix.lib.applet.canvas.action

internal abstract class BaseDrawAction<R> : DrawAction {
}
