/*
 * Stand-in for Google sign-in (not rebuilt): it gives back the name and e-mail that the user
 * typed, with an unsigned id token in the JWT form made from them, which the back-end stand-in
 * reads.
 */
package com.google.android.libraries.identity.googleid

import java.util.Base64

class GoogleIdTokenCredential(val id: String, val displayName: String, val idToken: String)

object GoogleSignInStandIn {
    var lastCredential: GoogleIdTokenCredential? = null

    fun signIn(name: String, email: String): GoogleIdTokenCredential {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val claims = org.json.JSONObject().put("email", email).put("name", name).put("sub", email)
        val token = "$header.${encoder.encodeToString(claims.toString().toByteArray())}."
        return GoogleIdTokenCredential(email, name, token).also { lastCredential = it }
    }
}
