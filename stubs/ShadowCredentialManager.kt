// Stand-in for the sign-in service, which can't be had here: a Robolectric shadow of the system
// android.credentials.CredentialManager (listed in src/test/resources/robolectric.properties), so that
// the app's own code and the real androidx.credentials and googleid libraries run unchanged.
// Unarmed, it answers that no credential is available; only arm(), called by a test or a run, gives it
// one Google account, and only for the application of that test or run.
package com.app.tribe.stubs

import android.app.Application
import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // The request, context and cancellation signal are ignored, and the answer depends only on
        // arm(). The platform CredentialManager instead matches the request's credential options
        // against the providers on the device, and the call can be cancelled through the signal.
        val account = if (armedFor === RuntimeEnvironment.getApplication()) armedAccount else null
        executor.execute {
            if (account == null) {
                callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential available")
                )
            } else {
                callback.onResult(GetCredentialResponse(Credential(GOOGLE_ID_TOKEN_CREDENTIAL, account)))
            }
        }
    }

    companion object {
        private const val GOOGLE_ID = "com.google.android.libraries.identity.googleid"
        private const val GOOGLE_ID_TOKEN_CREDENTIAL = "$GOOGLE_ID.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        private var armedFor: Application? = null
        private var armedAccount: Bundle? = null

        /** Gives the stand-in one Google account to answer with, for the current application. */
        @JvmStatic
        fun arm(id: String, idToken: String, displayName: String) {
            armedFor = RuntimeEnvironment.getApplication()
            armedAccount = Bundle().apply {
                putString("$GOOGLE_ID.BUNDLE_KEY_ID", id)
                putString("$GOOGLE_ID.BUNDLE_KEY_ID_TOKEN", idToken)
                putString("$GOOGLE_ID.BUNDLE_KEY_DISPLAY_NAME", displayName)
            }
        }
    }
}
