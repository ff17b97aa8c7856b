package com.syvonix.lib.applet.model

import java.io.Serializable

/** A failure shown to the user: a title and a message. */
data class Error(val title: String, val message: String) : Serializable
