// Stand-in for the Godot engine's Android library: the engine is native code that can't run on this JVM.
package org.godotengine.godot.plugin

/** Marks a method that the game's scripts may call on the plugin. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
