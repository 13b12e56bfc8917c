/*
 * Sign-in screen: the player gives a name and the Google e-mail, and the sign-in stand-in turns
 * them into an account credential that is handed to onSignIn.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.ArrowDashHeroEmblem
import com.example.ui.components.GlossyPillButton
import com.example.ui.theme.CreamCardBg
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyBlueBorder
import com.example.ui.theme.GlossyBlueBottom
import com.example.ui.theme.GlossyBlueTop
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.SkyBrightBottom
import com.example.ui.theme.SkyDeepTop
import com.example.ui.theme.appStrings
import com.google.android.libraries.identity.googleid.GoogleSignInStandIn

/**
 * Draws a sky gradient with the emblem above a cream card that holds a name field, an e-mail field
 * and a continue button. The screen keeps its own text state, and it reports back only through
 * onSignIn or onToast when the button is tapped.
 */
@Composable
fun GoogleSignInScreen(
    userName: String,
    userEmail: String,
    onSignIn: (displayName: String, email: String, idToken: String?) -> Unit,
    onToast: (String) -> Unit
) {
    val strings = appStrings()
    // remember has no key, so userName and userEmail seed the fields only on first composition. If
    // the caller later passes different values, the field keeps what is already there, and the
    // user's edits survive recomposition.
    val name = remember { mutableStateOf(userName) }
    val email = remember { mutableStateOf(userEmail) }
    Column(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(SkyDeepTop, SkyBrightBottom))).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        ArrowDashHeroEmblem()
        Spacer(Modifier.height(16.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(CreamCardBg).padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(strings.createPlayerAccount, color = DarkInk, fontSize = 22.sp, fontFamily = DisplayBubbleFontFamily)
            Text(strings.signInSubtitle, color = MutedSlateText, fontSize = 13.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // The test tags sign_in_name, sign_in_email and sign_in_button are how UI tests find
            // these controls. The name field itself is never checked.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text(strings.playerName) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("sign_in_name")
            )
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text(strings.googleEmail) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("sign_in_email")
            )
            Spacer(Modifier.height(14.dp))
            GlossyPillButton(
                text = strings.continueWithGoogle,
                topColor = GlossyBlueTop,
                bottomColor = GlossyBlueBottom,
                borderColor = GlossyBlueBorder,
                textColor = Color.White,
                onClick = {
                    val typedEmail = email.value.trim()
                    if (!typedEmail.contains("@")) {
                        onToast(strings.googleAccountMissingToast)
                    } else {
                        val credential = GoogleSignInStandIn.signIn(name.value.trim().ifBlank { typedEmail.substringBefore("@") }, typedEmail)
                        // The credential's fields go to onSignIn in the order displayName, id,
                        // idToken. The credential's id fills the callback's email slot, and
                        // idToken may be null according to the callback type.
                        onSignIn(credential.displayName, credential.id, credential.idToken)
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("sign_in_button")
            )
        }
    }
}
