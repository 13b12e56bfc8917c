/*
 * Stand-in for androidx.credentials (not served): clearing the credential state forgets the
 * account that the sign-in stand-in last gave out.
 */
package androidx.credentials

import android.content.Context
import com.google.android.libraries.identity.googleid.GoogleSignInStandIn

class ClearCredentialStateRequest

class CredentialManager private constructor() {
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
        GoogleSignInStandIn.lastCredential = null
    }

    companion object {
        fun create(context: Context) = CredentialManager()
    }
}
