// Stand-in for the Godot engine's Android library: the engine is native code that can't run on this JVM.
package org.godotengine.godot.plugin

import android.app.Activity
import android.view.View
import org.godotengine.godot.Godot
import org.godotengine.godot.Signal

abstract class GodotPlugin(private val godot: Godot) {
    val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onMainCreate(activity: Activity): View? = null

    fun runOnUiThread(action: Runnable) {
        activity?.runOnUiThread(action)
    }

    /** As the engine does, refuses a signal that is not declared or whose arguments don't match it. */
    protected fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        val info = requireNotNull(getPluginSignals().find { it.name == signalName }) {
            "Signal $signalName is not registered by ${getPluginName()}"
        }
        require(info.paramTypes.size == signalArgs.size &&
            info.paramTypes.indices.all { info.paramTypes[it].isInstance(signalArgs[it]) }) {
            "Arguments of $signalName don't match its parameter types"
        }
        godot.emitSignal(Signal(getPluginName(), signalName, signalArgs.toList()))
    }
}
