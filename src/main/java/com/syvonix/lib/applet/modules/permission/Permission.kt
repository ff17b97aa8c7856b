/*
 * Every public entry point, whether extension, plain function or PermissionRequest builder, ends
 * in the private requestPermissions, which filters out what is already granted, asks through a
 * headless PermissionFragment and then picks one outcome. The fragment must be given its callback
 * before it is added, as it asks in onCreate and removes itself once the answer arrives.
 */
@file:JvmName("PermissionKt")
@file:Suppress("DEPRECATION")

package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * Runtime permissions of the applet APIs: each request ends in one of three outcomes, granted,
 * denied (the permissions refused are handed on) or disabled (refused for good: the system will
 * not ask again).
 */
fun isPermissionGranted(context: Context, permission: String): Boolean =
    context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED

/**
 * Compiled as an extension, this would have the same JVM signature as the function above, so it is
 * given another JVM name.
 */
@JvmName("isPermissionGrantedFor")
fun Context.isPermissionGranted(permission: String): Boolean = isPermissionGranted(this, permission)

/**
 * [onShowRationale] gets the permissions that the user refused before, ahead of asking again.
 */
fun Activity.checkPermissions(
    permissions: Array<String>,
    onGranted: () -> Unit,
    onShowRationale: ((Array<String>) -> Unit)? = null,
    onDenied: ((Array<String>) -> Unit)? = null,
    onAuthDisabled: (() -> Unit)? = null
) {
    requestPermissions(this, permissions, onGranted, onShowRationale, onDenied, onAuthDisabled)
}

/**
 * This one, the next and the plain checkPermissions below all compile to (Activity, String[],
 * Function0, Function1, Function0), so two of them get their own JVM names.
 */
@JvmName("checkPermissionsThen")
fun Activity.checkPermissions(
    permissions: Array<String>,
    doOnGranted: () -> Unit,
    doOnDenied: (Array<String>) -> Unit,
    doOnDisabled: () -> Unit
) {
    requestPermissions(this, permissions, doOnGranted, null, doOnDenied, doOnDisabled)
}

@JvmName("checkPermissionsOf")
fun checkPermissions(
    activity: Activity,
    permissions: Array<String>,
    success: () -> Unit,
    fail: ((Array<String>) -> Unit)?,
    authDeny: (() -> Unit)?
) {
    // With authDeny null, a refusal for good goes to fail instead.
    requestPermissions(activity, permissions, success, null, fail, authDeny)
}

fun checkPermissions(
    activity: Activity,
    permissions: Array<String>,
    onAllow: () -> Unit,
    onDeny: (Array<String>) -> Unit = {},
    onDisableAuthorized: () -> Unit = {}
) {
    // onDisableAuthorized is never null, so a refusal for good always reaches it and never onDeny.
    requestPermissions(activity, permissions, onAllow, null, onDeny, onDisableAuthorized)
}

fun Activity.askForPermissions(vararg permissions: String): PermissionRequest =
    PermissionRequest(this, arrayOf(*permissions))

/**
 * A request built step by step; go() asks.
 */
class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {
    private var granted: () -> Unit = {}
    private var denied: ((Array<String>) -> Unit)? = null
    private var disallowed: (() -> Unit)? = null

    fun onGranted(action: () -> Unit) = apply { granted = action }

    fun onDenied(action: (Array<String>) -> Unit) = apply { denied = action }

    // Left unset, a refusal for good reaches the onDenied action instead.
    fun onDisallowByApplet(action: () -> Unit) = apply { disallowed = action }

    fun go() {
        requestPermissions(activity, permissions, granted, null, denied, disallowed)
    }
}

private fun requestPermissions(
    activity: Activity,
    permissions: Array<String>,
    onGranted: () -> Unit,
    onShowRationale: ((Array<String>) -> Unit)?,
    onDenied: ((Array<String>) -> Unit)?,
    onDisabled: (() -> Unit)?
) {
    val missing = permissions.filterNot { isPermissionGranted(activity, it) }.toTypedArray()
    if (missing.isEmpty()) {
        onGranted()
        return
    }
    // Before Android 6.0 permissions cannot be asked for at run time, so the missing ones are
    // reported as denied.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        onDenied?.invoke(missing)
        return
    }
    // True for a permission the user refused before without choosing not to be asked again; the
    // rationale callback runs, and the request is made anyway.
    val askedBefore = missing.filter { activity.shouldShowRequestPermissionRationale(it) }
    if (askedBefore.isNotEmpty()) {
        onShowRationale?.invoke(askedBefore.toTypedArray())
    }
    PermissionFragment.request(activity, missing) { refused ->
        when {
            // For example, camera and microphone asked, microphone refused with "don't ask again":
            // refused holds only microphone, it shows no rationale, so onDisabled runs if given.
            refused.isEmpty() -> onGranted()
            // Refused without a rationale to show: the system no longer asks the user.
            refused.none { activity.shouldShowRequestPermissionRationale(it) } && onDisabled != null -> onDisabled()
            else -> onDenied?.invoke(refused)
        }
    }
}

/**
 * Asks for the permissions on behalf of any activity and removes itself with the answer.
 */
class PermissionFragment : Fragment() {
    private var permissions: Array<String> = emptyArray()
    private var onResult: ((Array<String>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (onResult == null) {
            // Recreated by the system without a caller to answer.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            return
        }
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // Results pair with permissions by index; a permission with no result counts as refused.
        val refused = permissions.filterIndexed { i, _ ->
            grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        val result = onResult
        // Cleared before removal so a second result finds nothing to call and the answer is
        // delivered only once.
        onResult = null
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        result?.invoke(refused)
    }

    companion object {
        private const val REQUEST_CODE = 0x5e1

        fun request(activity: Activity, permissions: Array<String>, onResult: (Array<String>) -> Unit) {
            val fragment = PermissionFragment()
            fragment.permissions = permissions
            fragment.onResult = onResult
            // Added with no container or tag, so it has no view; commitAllowingStateLoss lets the
            // add go through even after the activity saved its state.
            activity.fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
        }
    }
}
