/*
 * Renders a stateless settings screen in Compose: every displayed value arrives as a parameter and
 * every action leaves through a callback, so the caller owns all persistent state. Locally it
 * keeps only whether the language dialog is open, plus the title and body of a text-only info
 * dialog. One Box stacks a faint emblem under a pinned header and a scrolling column of profile
 * banner, toggle pair, option buttons and footer, and both dialogs are composed after that Box.
 * Sign-out suspends to clear credential state through CredentialManager before calling back. Two
 * private helpers hold the shared toggle-card and soft-blue button styling.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.example.ui.components.ArrowDashHeroEmblem
import com.example.ui.components.GameRibbonDialog
import com.example.ui.components.GamerAvatarBadge
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.GlossyTopHeader
import com.example.ui.theme.UiStrings
import com.example.ui.theme.appStrings
import com.example.ui.theme.BrandIndigoBorder
import com.example.ui.theme.CoralPrimaryBorder
import com.example.ui.theme.CoralPrimaryBottom
import com.example.ui.theme.CoralPrimaryTop
import com.example.ui.theme.CreamBg
import com.example.ui.theme.CreamBorder
import com.example.ui.theme.CreamCardBg
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBorder
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.GlossyOrangeTop
import com.example.ui.theme.GoldRing
import com.example.ui.theme.HeaderBlueBottom
import com.example.ui.theme.HeaderBlueTop
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.NunitoFontFamily
import com.example.ui.theme.SoftBluePillBorder
import com.example.ui.theme.SoftBluePillBottom
import com.example.ui.theme.SoftBluePillTop
import com.example.ui.theme.TealAvatar
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Most callbacks are invoked directly from click handlers. onSignOut is the exception: it runs
 * inside a coroutine after credential clearing, so it can fire after this screen has left
 * composition. onSelectLanguage receives the language name exactly as shown in the dialog list.
 */
@Composable
fun SettingScreen(
    userName: String,
    userEmail: String,
    musicEnabled: Boolean,
    soundEnabled: Boolean,
    currentLanguage: String,
    isAdmin: Boolean,
    onBack: () -> Unit,
    onToggleMusic: () -> Unit,
    onToggleSound: () -> Unit,
    onSelectLanguage: (String) -> Unit,
    onOpenMoneyDetails: () -> Unit,
    onOpenDiamondDetails: () -> Unit,
    onOpenBonusExchange: () -> Unit,
    onOpenAdminPanel: () -> Unit,
    onSignOut: () -> Unit
) {
    // Always enabled, so the system back gesture is intercepted here and routed to the same onBack
    // that the header arrow uses; the caller decides what going back means.
    BackHandler(enabled = true) {
        onBack()
    }

    // Every label, dialog title and dialog body below is read from this object, so the screen
    // shows different text whenever appStrings returns different strings.
    val strings = appStrings()
    val appContext = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the context, so a new CredentialManager is created only if LocalContext changes
    // rather than on every recomposition.
    val credentialManager = remember(appContext) { CredentialManager.create(appContext) }

    // Set by the Language button and cleared either by a dismiss or by picking a language.
    var showLanguageDialog by remember { mutableStateOf(false) }
    // Non-null means the info dialog is showing with this text as its title, and null hides it;
    // the body below matters only while this is set.
    var infoDialogTitle by remember { mutableStateOf<String?>(null) }
    // Left as is when the dialog closes; each button that opens the dialog overwrites the body
    // together with the title, so an old body never appears under a new title.
    var infoDialogBody by remember { mutableStateOf("") }

    // Children draw in order, so the emblem composed first ends up underneath the Column of
    // settings content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CreamBg)
            .navigationBarsPadding()
    ) {
        // Centered on the whole screen at 8 percent opacity as a watermark; it sits outside the
        // scroll container, so it stays put while the options scroll.
        ArrowDashHeroEmblem(
            modifier = Modifier
                .align(Alignment.Center)
                .alpha(0.08f),
            isDarkTheme = true
        )

        // Fills the screen so the scrolling area below gets whatever height remains after the
        // header.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Placed outside the scrolling Column so the header stays pinned while the options
            // below scroll.
            GlossyTopHeader(
                title = strings.settings,
                onBack = onBack
            )

            // Scrollable settings content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Profile banner strip with gold ring avatar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(elevation = 4.dp, shape = RoundedCornerShape(20.dp))
                        .clip(RoundedCornerShape(20.dp))
                        .background(Brush.horizontalGradient(listOf(HeaderBlueTop, HeaderBlueBottom)))
                        .border(2.dp, BrandIndigoBorder, RoundedCornerShape(20.dp))
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 68 dp circle around the 62 dp badge leaves (68 - 62) / 2 = 3 dp on each
                    // side, which the 3 dp gold border exactly covers.
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(Brush.verticalGradient(listOf(Color(0xFF1BD1B8), TealAvatar)))
                            .border(3.dp, GoldRing, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        GamerAvatarBadge(modifier = Modifier.size(62.dp))
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    // No maxLines is set on either Text, so a long name or email wraps instead of
                    // being cut off.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = userName,
                            color = Color.White,
                            fontSize = 19.sp,
                            fontFamily = DisplayBubbleFontFamily
                        )
                        Text(
                            text = userEmail,
                            color = Color(0xFFB3F3E8),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = NunitoFontFamily
                        )
                    }
                }

                // Vertical spacers set the gaps between the sections: 16 dp after the banner, 18
                // dp after the toggles and 20 dp before the footer.
                Spacer(modifier = Modifier.height(16.dp))

                // Music and sound toggles
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Music Selection Checkbox
                    SettingCheckToggle(
                        label = strings.music,
                        checked = musicEnabled,
                        onToggle = onToggleMusic,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("setting_music_toggle")
                    )
                    // Sound Selection Checkbox
                    SettingCheckToggle(
                        label = strings.sound,
                        checked = soundEnabled,
                        onToggle = onToggleSound,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("setting_sound_toggle")
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Main options panel
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 1. Language selection button
                    SoftBlueSettingButton(
                        text = strings.language,
                        onClick = { showLanguageDialog = true }
                    )

                    // 2. Cash wallet details button
                    SoftBlueSettingButton(
                        text = strings.cashWalletDetails,
                        onClick = onOpenMoneyDetails
                    )

                    // 3. Diamond details button
                    SoftBlueSettingButton(
                        text = strings.diamondExchange,
                        onClick = onOpenDiamondDetails
                    )

                    // 4. Bonus reward button:
                    SoftBlueSettingButton(
                        text = strings.bonusVault,
                        onClick = onOpenBonusExchange
                    )

                    // 5. Contact service details:
                    SoftBlueSettingButton(
                        text = strings.contactService,
                        onClick = {
                            infoDialogTitle = strings.contactService
                            infoDialogBody = strings.contactBody
                        }
                    )

                    // 6. Privacy policy details:
                    SoftBlueSettingButton(
                        text = strings.privacyPolicy,
                        onClick = {
                            infoDialogTitle = strings.privacyPolicy
                            infoDialogBody = strings.privacyBody
                        }
                    )

                    // Admin panel, shown to admins only
                    if (isAdmin) {
                        // Composed only when isAdmin is true, so for non-admins no node carries
                        // this test tag. It sits between the info buttons and sign-out, and its
                        // orange palette sets it apart from the soft-blue options.
                        GlossyPillButton(
                            text = strings.adminPanel,
                            topColor = GlossyOrangeTop,
                            bottomColor = GlossyOrangeBottom,
                            borderColor = GlossyOrangeBorder,
                            onClick = onOpenAdminPanel,
                            modifier = Modifier.testTag("setting_admin_panel_button"),
                            height = 50.dp,
                            fontSize = 17.sp,
                            horizontalPadding = 16.dp
                        )
                    }

                    // 7. Sign out: clear stored credentials, then sign out
                    GlossyPillButton(
                        text = strings.signOut,
                        topColor = CoralPrimaryTop,
                        bottomColor = CoralPrimaryBottom,
                        borderColor = CoralPrimaryBorder,
                        onClick = {
                            coroutineScope.launch(NonCancellable) {
                                // Sign out proceeds even if clearing the credential state fails
                                runCatching {
                                    // runCatching discards any Throwable this suspending call
                                    // throws, so execution always reaches the next line once the
                                    // call returns or fails.
                                    credentialManager.clearCredentialState(ClearCredentialStateRequest())
                                }
                                // Because the coroutine is launched with NonCancellable, it is
                                // detached from this screen's scope job. If the screen leaves
                                // composition while the clear is still suspended, the coroutine
                                // still finishes and this callback still runs. It runs after a
                                // suspension point, so callers should not assume it fires
                                // synchronously inside the click.
                                onSignOut()
                            }
                        },
                        modifier = Modifier.testTag("setting_signout_button"),
                        height = 48.dp,
                        fontSize = 15.5.sp,
                        horizontalPadding = 16.dp
                    )
                }

                // Extra space before the footer, which is the last item inside the scroll area.
                Spacer(modifier = Modifier.height(20.dp))

                // Footer with app version
                Text(
                    text = "${strings.appFooter} • v1.0.1",
                    color = MutedSlateText,
                    fontSize = 14.sp,
                    fontFamily = DisplayBubbleFontFamily
                )
            }
        }
    }

    // Language selection dialog
    if (showLanguageDialog) {
        // Composed after the root Box, so it overlays the whole screen. Any dismiss that the
        // dialog reports through onDismiss only clears the flag and leaves the language unchanged.
        GameRibbonDialog(
            title = strings.languageDialogTitle,
            onDismiss = { showLanguageDialog = false },
            showCloseButton = true
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each choice sends its own display label to onSelectLanguage and then closes the
                // dialog, so the caller sees the selection before the flag flips. Picking the
                // language that is already active still invokes the callback.
                listOf("English", "اردو").forEach { langName ->
                    SoftBlueSettingButton(
                        text = langName,
                        onClick = {
                            onSelectLanguage(langName)
                            showLanguageDialog = false
                        }
                    )
                }
            }
        }
    }

    // Render static content cards (Contact, Privacy Policy)
    if (infoDialogTitle != null) {
        // The title is shown uppercased whatever case the stored string uses. The !! depends on
        // the null check just above, because a delegated var cannot be smart cast.
        GameRibbonDialog(
            title = infoDialogTitle!!.uppercase(),
            onDismiss = { infoDialogTitle = null },
            showCloseButton = true
        ) {
            // Centered with a 20 sp line height so that multi-line bodies, such as the contact or
            // privacy text, stay readable.
            Text(
                text = infoDialogBody,
                color = DarkInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = NunitoFontFamily,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Done closes the dialog the same way onDismiss does, by setting the title back to
            // null. The button spans 56 percent of the dialog width.
            GlossyPillButton(
                text = strings.done,
                topColor = GlossyGreenTop,
                bottomColor = GlossyGreenBottom,
                borderColor = GlossyGreenBorder,
                onClick = { infoDialogTitle = null },
                modifier = Modifier.fillMaxWidth(0.56f),
                height = 46.dp,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * A card-style toggle that holds no state of its own: it draws whatever checked says and reports
 * taps through onToggle, so its look changes only after the caller flips the value and this
 * recomposes. The caller's modifier is applied first, which lets callers add a weight and a test
 * tag ahead of the card styling.
 */
@Composable
private fun SettingCheckToggle(
    label: String,
    checked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The order of these modifiers matters. clip comes before background so the fill follows the
    // rounded corners, and clickable comes before padding so the whole card, padding included,
    // responds to taps.
    Row(
        modifier = modifier
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(CreamCardBg)
            .border(1.5.dp, CreamBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = DarkInk,
            fontSize = 16.sp,
            fontFamily = DisplayBubbleFontFamily
        )

        // Circular check box, green when checked
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(
                    if (checked) {
                        // Both the fill and the border depend on checked: theme green colors when
                        // it is true, and fixed literal colors when it is false.
                        Brush.verticalGradient(listOf(GlossyGreenTop, GlossyGreenBottom))
                    } else {
                        Brush.verticalGradient(listOf(Color(0xFFBDBDBD), Color(0xFF8C8C8C)))
                    }
                )
                .border(2.dp, if (checked) GlossyGreenBorder else Color(0xFF666666), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The check mark is drawn only when checked, so the off state is an empty circle. The
            // content description, the label followed by " Enabled", exists only while the toggle
            // is on.
            if (checked) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "$label Enabled",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Gives every option button the same soft-blue palette, dark text, unchanged capitalization and 48
 * dp height, so the six option buttons and both language choices all look alike. It takes no
 * modifier, so none of these buttons gets a test tag.
 */
@Composable
private fun SoftBlueSettingButton(
    text: String,
    onClick: () -> Unit
) {
    GlossyPillButton(
        text = text,
        topColor = SoftBluePillTop,
        bottomColor = SoftBluePillBottom,
        borderColor = SoftBluePillBorder,
        onClick = onClick,
        textColor = DarkInk,
        uppercase = false,
        height = 48.dp,
        fontSize = 16.sp,
        horizontalPadding = 16.dp
    )
}
