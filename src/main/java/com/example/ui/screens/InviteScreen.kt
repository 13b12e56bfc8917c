/*
 * Invite screen: the player's own code with a share button, the inviter code to activate (filled
 * in for the player when a website referral link was picked up) and the list of referred friends.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.GlossyTopHeader
import com.example.ui.theme.CreamBg
import com.example.ui.theme.CreamCardBg
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBorder
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.GlossyOrangeTop
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.appStrings
import com.example.viewmodel.ReferralMember

/**
 * Shows the player's own code with sharing, the inviter section, and referred friends split into
 * active and idle. Activation, the share notice and toasts go out through callbacks, while the
 * share sheet itself is started here.
 */
@Composable
fun InviteScreen(
    inviteCode: String,
    inviterCode: String,
    websitePickedReferral: Boolean,
    referrals: List<ReferralMember>,
    onBack: () -> Unit,
    onActivateCode: (String) -> Unit,
    onShareSent: () -> Unit,
    onToast: (String) -> Unit
) {
    val strings = appStrings()
    val context = LocalContext.current
    // Intercepts system back so it calls onBack, just as the header's back action does.
    BackHandler { onBack() }
    // Rebuilt from inviteCode on each recomposition. The invite button and every remind button put
    // it into their share messages.
    val inviteLink = "arrowdash://invite?code=$inviteCode"
    // Text typed into the inviter field. It starts empty, stays local, and is never filled from
    // inviterCode.
    val typedCode = remember { mutableStateOf("") }
    // Wraps the text in a plain-text send intent inside a chooser. FLAG_ACTIVITY_NEW_TASK lets
    // startActivity work even when the composition's context is not an Activity.
    fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, strings.shareViaTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Column(Modifier.fillMaxSize().background(CreamBg)) {
        GlossyTopHeader(strings.referAndEarn, onBack)
        Column(Modifier.padding(14.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            CreamCard {
                Text(strings.inviteSquad, color = DarkInk, fontSize = 20.sp, fontFamily = DisplayBubbleFontFamily)
                Text(strings.inviteSquadSub, color = MutedSlateText, fontSize = 13.sp)
                Text("${strings.myCodeLabel} $inviteCode", color = DarkInk, fontSize = 18.sp, modifier = Modifier.testTag("invite_my_code"))
                // The share sheet is started first. onShareSent and the toast then run straight
                // away, without waiting for the player to pick a target or finish sharing.
                GlossyPillButton(
                    text = strings.inviteBtn,
                    topColor = GlossyGreenTop,
                    bottomColor = GlossyGreenBottom,
                    borderColor = GlossyGreenBorder,
                    onClick = {
                        share(strings.shareMessageFmt(inviteLink, inviteCode))
                        onShareSent()
                        onToast(strings.inviteCopiedToastFmt(inviteCode))
                    },
                    modifier = Modifier.fillMaxWidth().testTag("invite_share_button")
                )
                Text(strings.inviteRuleNote, color = MutedSlateText, fontSize = 12.sp)
            }
            CreamCard {
                Text(strings.inviterCodeTitle, color = DarkInk, fontSize = 17.sp, fontFamily = DisplayBubbleFontFamily)
                // A blank code and the placeholder "--" both count as having no inviter, which
                // shows the entry field. Any other value shows the linked inviter and hides the
                // field.
                if (inviterCode.isNotBlank() && inviterCode != "--") {
                    Text(strings.inviterFmt(inviterCode), color = DarkInk, fontSize = 14.sp, modifier = Modifier.testTag("invite_inviter"))
                    // Picks the label by whether the link came from a website referral or was
                    // linked another way.
                    Text(if (websitePickedReferral) strings.autoLinkBadge else strings.linkedBtn, color = MutedSlateText, fontSize = 13.sp)
                } else {
                    Text(strings.enterFriendCodePrompt, color = MutedSlateText, fontSize = 13.sp)
                    OutlinedTextField(
                        value = typedCode.value,
                        onValueChange = { typedCode.value = it },
                        placeholder = { Text(strings.enterReferralCodeHint) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("invite_code_field")
                    )
                    // Surrounding spaces are trimmed before the code goes out, so " AB12 " is sent
                    // as AB12. An empty field still calls onActivateCode, with an empty string,
                    // and the callback decides what to do with it.
                    GlossyPillButton(
                        text = strings.activateCodeBtn,
                        topColor = GlossyOrangeTop,
                        bottomColor = GlossyOrangeBottom,
                        borderColor = GlossyOrangeBorder,
                        onClick = { onActivateCode(typedCode.value.trim()) },
                        modifier = Modifier.fillMaxWidth().testTag("invite_activate_button")
                    )
                }
            }
            // partition keeps the original order in both lists and puts each member in exactly one
            // of them.
            val (active, idle) = referrals.partition { it.isActive }
            CreamCard {
                Text(strings.activeSquadTitleFmt(active.size), color = DarkInk, fontSize = 16.sp, fontFamily = DisplayBubbleFontFamily)
                if (active.isEmpty()) Text(strings.noActiveReferrals, color = MutedSlateText, fontSize = 13.sp)
                // Active rows pass null, so they get no remind button. rewardDiamonds is divided
                // as an Int and the remainder is dropped, so 2500 gives 2.
                active.forEach { ReferralRow(it, strings.stageTktFmt(it.stage, it.rewardDiamonds / 1160), null) }
                Text(strings.idleFriendsTitleFmt(idle.size), color = DarkInk, fontSize = 16.sp, fontFamily = DisplayBubbleFontFamily)
                if (idle.isEmpty()) Text(strings.noIdleReferrals, color = MutedSlateText, fontSize = 13.sp)
                // Idle rows get a remind button that opens the share sheet again, with a message
                // naming that friend and carrying the invite link.
                idle.forEach { member ->
                    ReferralRow(member, strings.stageTktFmt(member.stage, member.rewardDiamonds / 1160)) {
                        share(strings.remindShareFmt(member.name, inviteLink))
                    }
                }
            }
        }
    }
}

/**
 * The name and detail column takes all spare width. The remind button appears only when onRemind
 * is non-null.
 */
@Composable
private fun ReferralRow(member: ReferralMember, detail: String, onRemind: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(member.name, color = DarkInk, fontSize = 14.sp)
            Text(detail, color = MutedSlateText, fontSize = 12.sp)
        }
        if (onRemind != null) {
            GlossyPillButton(
                text = appStrings().remindBtn,
                topColor = GlossyOrangeTop,
                bottomColor = GlossyOrangeBottom,
                borderColor = GlossyOrangeBorder,
                onClick = onRemind,
                height = 34.dp,
                fontSize = 13.sp,
                horizontalPadding = 12.dp
            )
        }
    }
}
