package com.solribex.hexfold

import android.app.Activity
import android.content.pm.PackageManager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.Player
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the engine's part for the two plugins. Run it as
 * `mvn -q test -Dtest=GodotHost -Dstore=gems_100,no_ads -Dbuy=gems_100,coins -Dplayer=p42:Ana`.
 */
@RunWith(RobolectricTestRunner::class)
class GodotHost {
    companion object {
        private const val PLUGIN_PREFIX = "org.godotengine.plugin.v2."

        /**
         * Constructs each plugin that the manifest registers, under its plugin name, and, as the engine
         * does when a game starts, calls onMainCreate unless [start] is false.
         */
        fun load(godot: Godot, start: Boolean = true): Map<String, GodotPlugin> {
            val activity = checkNotNull(godot.activity)
            val meta = activity.packageManager
                .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
            val plugins = meta.keySet().filter { it.startsWith(PLUGIN_PREFIX) }.map {
                Class.forName(meta.getString(it)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
            }
            if (start) plugins.forEach { it.onMainCreate(activity) }
            return plugins.associateBy { it.getPluginName() }
        }

        fun newGodot() = Godot(Robolectric.buildActivity(Activity::class.java).setup().get())

        /** Calls a plugin's @UsedByGodot method by name, as a game script does. */
        fun call(plugin: GodotPlugin?, method: String, vararg args: Any): Any? =
            checkNotNull(plugin).javaClass.methods
                .single { it.name == method && it.isAnnotationPresent(UsedByGodot::class.java) }
                .invoke(plugin, *args)
    }

    @Test
    fun run() {
        System.getProperty("store")?.let { BillingClient.products += it.split(",") }
        System.getProperty("player")?.split(":", limit = 2)?.let {
            PlayGames.signedInPlayer = Player(it[0], it.getOrElse(1) { "" })
        }
        val godot = newGodot()
        val plugins = load(godot)
        var shown = 0
        fun show(name: String, method: String, vararg args: Any) {
            println("$name.$method(${args.joinToString()}) = ${call(plugins[name], method, *args)}")
            godot.signals.drop(shown).forEach { println("  signal ${it.name}${it.args}") }
            shown = godot.signals.size
        }
        show("HexFoldBilling", "isAvailable")
        System.getProperty("buy")?.split(",")?.forEach { show("HexFoldBilling", "purchase", it) }
        show("GodotPlayGameServices", "isAvailable")
        show("GodotPlayGameServices", "signIn")
    }
}
