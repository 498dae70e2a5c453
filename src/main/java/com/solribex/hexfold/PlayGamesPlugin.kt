/*
 * Bridges Google Play Games sign-in into Godot. onMainCreate initialises the SDK and records
 * whether that worked. signIn chains the sign-in task into fetchCurrentPlayer, and each exit point
 * reports through one sign_in_result signal carrying success, player id, display name and reason.
 * Failures carry an empty id and name, while success carries an empty reason.
 */
package com.solribex.hexfold

import android.app.Activity
import android.util.Log
import android.view.View
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot plugin bridging Google Play Games sign-in. The outcome is reported
 * through the `sign_in_result` signal.
 */
class PlayGamesPlugin(godot: Godot) : GodotPlugin(godot) {

    companion object {
        private const val SIGNAL_SIGN_IN_RESULT = "sign_in_result"
        private const val TAG = "HexFoldPlayGames"
    }

    /**
     * True only if SDK initialisation did not throw. Both signIn and isAvailable are gated on it.
     */
    private var initialized = false

    /**
     * Godot script code looks the plugin up by this name.
     */
    override fun getPluginName() = "GodotPlayGameServices"

    /**
     * The argument order must match emitResult.
     */
    override fun getPluginSignals(): Set<SignalInfo> = mutableSetOf(
        SignalInfo(
            SIGNAL_SIGN_IN_RESULT,
            Boolean::class.javaObjectType,      // success
            String::class.java,                 // player id
            String::class.java,                 // display name
            String::class.java                  // failure reason
        )
    )

    override fun onMainCreate(activity: Activity): View? {
        try {
            PlayGamesSdk.initialize(activity)
            initialized = true
        } catch (e: Throwable) {
            // A failed initialise only disables Play Games; the game keeps running.
            Log.w(TAG, "Play Games SDK failed to initialize", e)
            initialized = false
        }
        return null
    }

    // The result arrives asynchronously via the sign_in_result signal.
    @UsedByGodot
    fun signIn() {
        if (!initialized) {
            emitResult(false, "", "", "Google Play Games is not available on this device.")
            return
        }
        val act = activity
        if (act == null) {
            emitResult(false, "", "", "Google Play Games is not available right now.")
            return
        }

        // The task must succeed and its result must also report isAuthenticated. A successful task
        // that returns an unauthenticated result still counts as a failure.
        PlayGames.getGamesSignInClient(act).signIn().addOnCompleteListener { task ->
            val authenticated = task.isSuccessful && task.result?.isAuthenticated == true
            if (!authenticated) {
                Log.w(TAG, "Sign-in did not authenticate", task.exception)
                emitResult(false, "", "", "Google Play sign-in did not complete.")
                return@addOnCompleteListener
            }

            // Authenticated; read the player's id and name from the player client.
            fetchCurrentPlayer()
        }
    }

    private fun fetchCurrentPlayer() {
        // The activity can be gone by the time sign-in completes, so it is checked again here.
        val act = activity
        if (act == null) {
            emitResult(false, "", "", "Google Play sign-in was interrupted.")
            return
        }

        // A successful task with a null result is treated the same as a failed one.
        PlayGames.getPlayersClient(act).currentPlayer.addOnCompleteListener { task ->
            if (!task.isSuccessful || task.result == null) {
                Log.w(TAG, "Signed in but could not read the player", task.exception)
                emitResult(
                    false,
                    "",
                    "",
                    "Signed in, but Google Play did not return your profile."
                )
                return@addOnCompleteListener
            }

            val player = task.result
            // A blank display name falls back to "Player".
            val displayName = player?.displayName.orEmpty().ifBlank { "Player" }
            // An id of "" is only possible if the player has no id, since a null result has
            // already been rejected.
            val playerId = player?.playerId.orEmpty()
            emitResult(true, playerId, displayName, "")
        }
    }

    /**
     * Fixes the argument order for every sign_in_result emission.
     */
    private fun emitResult(success: Boolean, playerId: String, displayName: String, reason: String) {
        emitSignal(SIGNAL_SIGN_IN_RESULT, success, playerId, displayName, reason)
    }

    /**
     * Reports only whether the SDK initialised, not whether the player is signed in.
     */
    @UsedByGodot
    fun isAvailable(): Boolean = initialized
}
