/*
 * Tests the GodotPlayGameServices plugin by setting the static PlayGames.signedInPlayer before
 * each signIn call. The stub sign-in succeeds only when that player is non-null. The result is
 * read as the arguments of the last recorded signal: success flag, player id, display name and
 * error message.
 */
package com.solribex.hexfold

import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.Player
import org.godotengine.godot.plugin.GodotPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayGamesPluginTest {
    private val godot = GodotHost.newGodot()

    private fun playGames(start: Boolean = true) = GodotHost.load(godot, start)["GodotPlayGameServices"]

    private fun signIn(plugin: GodotPlugin?, player: Player?): List<Any?> {
        // This is static state, so it stays set for later calls until it is overwritten.
        PlayGames.signedInPlayer = player
        GodotHost.call(plugin, "signIn")
        return godot.signals.last().args
    }

    @Test
    fun signedInPlayerIsSignalled() {
        val plugin = playGames()
        assertEquals(listOf(true, "p42", "Ana", ""), signIn(plugin, Player("p42", "Ana")))
        // A display name of only a blank is expected to come back as "Player".
        assertEquals(listOf(true, "p7", "Player", ""), signIn(plugin, Player("p7", " ")))
    }

    @Test
    fun signInFailsWithoutAPlayer() {
        // With a null player, the stub's sign-in task reports the player as not authenticated.
        assertEquals(listOf(false, "", "", "Google Play sign-in did not complete."), signIn(playGames(), null))
    }

    @Test
    fun beforeStartPlayGamesIsUnavailable() {
        val plugin = playGames(start = false)
        assertEquals(false, GodotHost.call(plugin, "isAvailable"))
        // The player is signed in here, yet the expected signal still fails, because onMainCreate
        // never ran.
        assertEquals(listOf(false, "", "", "Google Play Games is not available on this device."),
            signIn(plugin, Player("p42", "Ana")))
    }
}
