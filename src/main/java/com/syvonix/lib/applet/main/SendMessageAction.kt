/*
 * Function object that, when invoked with an IpcBridge, sends its stored message through it.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.IpcBridge

/**
 * IPC桥接器发送消息
 */
internal class SendMessageAction(
    private val message: String
) : (IpcBridge) -> Unit {
    override fun invoke(receiver: IpcBridge) {
        receiver.sendMessage(message)
    }
}
