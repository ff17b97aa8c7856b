/*
 * Params for removing a cover view, which carry only its viewId.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class RemoveParams(val viewId: String?)
