package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.IpcBridge

/**
 * Stateless function object run against an IpcBridge; it always returns null, so callers get no
 * result.
 */
internal object TransitionAnimCopier : (IpcBridge) -> Nothing? {

    // Puts each animation entry back as an Int; a missing or non-Int entry throws.
    override fun invoke(receiver: IpcBridge): Nothing? {
        val tempMap = receiver.activityTransitionAnim
        receiver.activityTransitionAnim["toFrontEnterAnim"] = tempMap["toFrontEnterAnim"] as Int
        receiver.activityTransitionAnim["toFrontExitAnim"] = tempMap["toFrontExitAnim"] as Int
        receiver.activityTransitionAnim["toBackEnterAnim"] = tempMap["toBackEnterAnim"] as Int
        receiver.activityTransitionAnim["toBackExitAnim"] = tempMap["toBackExitAnim"] as Int
        return null
    }
}
