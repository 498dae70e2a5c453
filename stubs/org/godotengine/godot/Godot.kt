// Stand-in for the Godot engine's Android library: the engine is native code that can't run on this JVM.
package org.godotengine.godot

import android.app.Activity
import android.util.Log

/** A signal that a plugin emitted, as the engine would hand it to the game's scripts. */
data class Signal(val plugin: String, val name: String, val args: List<Any?>)

/** Holds the game's activity and keeps the signals that plugins emit, for the host to read. */
class Godot(val activity: Activity?) {
    val signals = mutableListOf<Signal>()

    fun emitSignal(signal: Signal) {
        Log.i("Godot", signal.toString())
        signals += signal
    }
}
