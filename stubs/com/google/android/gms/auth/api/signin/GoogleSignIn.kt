// Stand-in for Google Sign-In, a sign-in service. The sign-in screen is the host's: it answers the
// sign-in intent with the picked account in the EXTRA_* extras below. A result without an account
// fails with ApiException(SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN"
    const val EXTRA_SERVER_CLIENT_ID = "signin.serverClientId"
    const val EXTRA_ID = "signin.id"
    const val EXTRA_DISPLAY_NAME = "signin.displayName"
    const val EXTRA_ID_TOKEN = "signin.idToken"
    const val SIGN_IN_CANCELLED = 12501

    /** The accounts signed in so far, by id token, whose owner Firebase Auth looks up. */
    internal val accountsByIdToken = HashMap<String, GoogleSignInAccount>()

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra(EXTRA_ID) ?: return Task(null, ApiException(SIGN_IN_CANCELLED))
        val account = GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN))
        account.idToken?.let { accountsByIdToken[it] = account }
        return Task(account, null)
    }
}

class GoogleSignInAccount(val id: String?, val displayName: String?, val idToken: String?)

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        // The stand-in's accounts carry no e-mail address.
        fun requestEmail() = this

        fun build() = GoogleSignInOptions(serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)

    /**
     * Returns a finished, successful task and changes nothing, not even accountsByIdToken. The
     * real client signs the account out of the app.
     */
    fun signOut(): Task<Void> = Task(null, null)
}
