// Stand-in for Google Play Games: sign-in is a Google service that can't be had here.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class Player(val playerId: String, val displayName: String)

class AuthenticationResult(val isAuthenticated: Boolean)

object PlayGamesSdk {
    fun initialize(context: Context) = Unit
}

class GamesSignInClient {
    fun signIn() = Task(AuthenticationResult(PlayGames.signedInPlayer != null))
}

class PlayersClient {
    val currentPlayer get() = Task(PlayGames.signedInPlayer)
}

object PlayGames {
    /** The device's Play Games profile: the player who is signed in, if any. */
    var signedInPlayer: Player? = null

    fun getGamesSignInClient(activity: Activity) = GamesSignInClient()

    fun getPlayersClient(activity: Activity) = PlayersClient()
}
