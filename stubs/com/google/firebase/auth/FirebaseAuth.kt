// Stand-in for Firebase Auth, a sign-in service: a Google credential with an id token signs in the
// account that Google sign-in returned for that token; one without is refused.
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val idToken = credential.idToken
        if (idToken.isNullOrEmpty()) return Task(null, IllegalArgumentException("The credential has no id token"))
        // An unknown token still signs in, as a user with no name. Firebase Auth checks the token
        // and fails instead.
        val user = FirebaseUser(GoogleSignIn.accountsByIdToken[idToken]?.displayName)
        currentUser = user
        return Task(AuthResult(user), null)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val displayName: String?)

class AuthResult(val user: FirebaseUser)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
