/*
 * Keeps the live InnerAudioContext objects in a list and sends each command to the context whose
 * id matches. createContext replaces any context already under that id and destroys it first. A
 * command for an id that is not in the list does nothing.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class InnerAudioContextManager(private val activity: FinAppHomeActivity) {

    private val innerAudioContexts: MutableList<InnerAudioContext> by lazy {
        return@lazy mutableListOf<InnerAudioContext>()
    }

    fun createContext(id: String, src: String, startTime: Int, autoPlay: Boolean, looping: Boolean, volume: Float, playbackRate: Float) {
        // Any earlier context with this id is destroyed and leaves the list first, so ids stay
        // unique and its player is released.
        innerAudioContexts.removeAll { innerAudioContext ->
            (innerAudioContext.id == id).also { if (it) innerAudioContext.destroy() }
        }
        innerAudioContexts.add(InnerAudioContext(activity, id, src, startTime, autoPlay, looping, volume, playbackRate))
    }

    fun playContext(id: String, src: String, startTime: Int, autoPlay: Boolean, looping: Boolean, volume: Float, playbackRate: Float) {
        // Takes the first match, and createContext keeps at most one context per id.
        innerAudioContexts.firstOrNull { innerAudioContext -> innerAudioContext.id == id }
            ?.play(src, startTime, autoPlay, looping, volume, playbackRate)
    }

    fun pauseAll() {
        // Contexts that are stopped, released or not playing ignore the call.
        innerAudioContexts.forEach { it.pause() }
    }

    fun pauseContext(id: String) {
        innerAudioContexts.firstOrNull { innerAudioContext -> innerAudioContext.id == id }?.pause()
    }
    
    fun stopContext(id: String) {
        innerAudioContexts.firstOrNull { innerAudioContext -> innerAudioContext.id == id }?.stop()
    }

    fun seekContext(id: String, position: Int) {
        innerAudioContexts.firstOrNull { innerAudioContext -> innerAudioContext.id == id }?.seek(position)
    }

    fun destroyContext(id: String) {
        // destroy releases the player but leaves the context in the list. Its released flag turns
        // later play, pause and seek on that id into no-ops until createContext replaces it.
        innerAudioContexts.firstOrNull { innerAudioContext -> innerAudioContext.id == id }?.destroy()
    }
    
}
