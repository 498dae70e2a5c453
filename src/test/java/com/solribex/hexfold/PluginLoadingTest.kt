/*
 * Checks that GodotHost finds exactly the two plugins registered in the manifest meta-data, and
 * that each reports itself available after onMainCreate.
 */
package com.solribex.hexfold

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginLoadingTest {
    @Test
    fun bothPluginsLoadFromTheManifestAndStartAvailable() {
        val plugins = GodotHost.load(GodotHost.newGodot())
        // The keys come from each plugin's getPluginName, not from the manifest keys.
        assertEquals(setOf("HexFoldBilling", "GodotPlayGameServices"), plugins.keys)
        plugins.values.forEach { assertEquals(true, GodotHost.call(it, "isAvailable")) }
    }
}
