/*
 * String helpers for file extensions, default values, page paths taken from URIs and text
 * replacement. The path helpers share one rule: null or blank input, or a URI with no non-blank
 * path, gives "" rather than null.
 */
package com.syvonix.lib.applet.extensions

import android.net.Uri
import android.text.TextUtils

fun String.fileExt(): String? {
    // Only the last path segment is searched, so a dot in a folder name is ignored; "a.b/file"
    // gives null and "x/pic.png" gives "png".
    return substringAfterLast("/").substringAfterLast(".", "").takeIf { it.isNotBlank() }
}

fun String.getFileExtension(): String? = fileExt()

// when string is null or empty, use default one.
inline fun String?.orDefault(defaultValue: String): String = if (isNullOrEmpty()) defaultValue else this

/**
 * The provider receives the original null or empty value and is called only in that case.
 */
inline fun String?.orDefaultProvider(defaultValueProvider: (String?) -> String): String = if (isNullOrEmpty()) defaultValueProvider(this) else this


fun CharSequence?.startsWithFinFileScheme() = this?.startsWith("finfile://") ?: false

fun String?.getPathWithoutHtmlSuffix(): String {
    if (isNullOrBlank()) {
        return ""
    }
    val uri = Uri.parse(this)
    // For example, "pages/index.html?x=1" gives "pages/index".
    return uri.path?.removeSuffix(".html")?.takeIf {
        it.isNotBlank()
    } ?: ""
}

inline fun String.replaceApplet(app: String?): String {
    if (app == null) {
        return this
    }
    return replace("小程序", app) ?: this
}

fun String.replaceAppletName(appletName: String?): String = replaceApplet(appletName)

/**
 * The package's name, or its root when the name is blank.
 */
fun getSubpackageName(name: String?, root: String): String = name.orDefault(root)

fun CharSequence?.isNotEmptyText(): Boolean {
    return this != null && !TextUtils.isEmpty(this)
}

fun String?.withHtmlSuffix(): String {
    if (isNullOrBlank()) {
        return ""
    }
    val uri = Uri.parse(this)
    return uri.path?.takeIf {
        it.isNotBlank()
    }?.let {
        // A path "pages/index" becomes "pages/index.html"; a path already ending in .html is kept
        // as it is.
        if (!it.endsWith(".html")) {
            "$it.html"
        } else it
    } ?: ""
}
