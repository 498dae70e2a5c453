// Stand-in for the Godot engine's Android library: the engine is native code that can't run on this JVM.
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
