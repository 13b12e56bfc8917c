/*
 * Shows an inbox of MailItem entries as a list of tappable cards, or an empty-state badge and
 * message when there are none, and opens one mail in a dialog. Which mail is open is held in a
 * single remembered value, openedMail. A card tap and an incoming initialOpenMailId both go
 * through the same steps: onMarkRead first, then set openedMail. Dismissing the dialog or pressing
 * its done button sets it back to null. The caller owns the list and its read flags; this screen
 * only reports taps, back presses and clear requests through its callbacks.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.*
import com.example.ui.theme.*
import com.example.viewmodel.MailItem

/**
 * Renders the inbox, an optional open-mail dialog and a clear-read button. initialOpenMailId lets
 * the caller open a given mail on arrival; null or any id of zero or below means no request.
 */
@Composable
fun MailScreen(
    mails: List<MailItem>,
    initialOpenMailId: Int? = null,
    onConsumedInitialMail: () -> Unit = {},
    onBack: () -> Unit,
    onMarkRead: (Int) -> Unit,
    onClearRead: () -> Unit,
    onOpenGuide: () -> Unit,
) {
    // System back always leaves the screen through onBack instead of the default back handling.
    BackHandler { onBack() }
    val s = appStrings()
    // Null means no dialog is shown. Because it is held with remember, it lasts only as long as
    // this composition.
    var openedMail by remember { mutableStateOf<MailItem?>(null) }

    // Opens the requested mail once it is present in the list
    LaunchedEffect(initialOpenMailId, mails) {
        // Because mails is also an effect key, an id missing from the current list is simply
        // retried on the next list change. For example, id 5 requested while mails is empty does
        // nothing, and it opens once a list containing id 5 arrives.
        val target = initialOpenMailId
        if (target != null && target > 0) {
            val match = mails.firstOrNull { it.id == target }
            if (match != null) {
                // The request is reported as consumed only after a match is opened. If the caller
                // does not then clear initialOpenMailId, any later change to mails reruns this
                // block and reopens the same mail.
                onMarkRead(match.id)
                openedMail = match
                onConsumedInitialMail()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CreamBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlossyTopHeader(
            title = s.inbox,
            onBack = onBack,
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The empty state is centred in the weighted Box, so the clear button below keeps its
            // place at the bottom.
            if (mails.isEmpty()) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MailEnvelopeBadge(modifier = Modifier.size(68.dp))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = s.noMessages,
                        color = MutedSlateText,
                        fontSize = 16.sp,
                        fontFamily = DisplayBubbleFontFamily,
                    )
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by MailItem.id, so ids must be unique within the list,
                    // because LazyColumn rejects duplicate keys. Keying by id keeps each card's
                    // item state attached to its mail when the list reorders.
                    items(mails.size, key = { mails[it].id }) { idx ->
                        val item = mails[idx]
                        // A tap marks the mail read before opening it. The unread dot on the card
                        // only disappears once the caller passes back a list with isRead set.
                        MailCard(
                            mail = item,
                            onClick = {
                                onMarkRead(item.id)
                                openedMail = item
                            },
                        )
                    }
                }
            }
        }

        // The clear-read button is shown even when the list is empty. It only forwards to
        // onClearRead and does not change openedMail.
        Box(
            modifier = Modifier.fillMaxWidth().padding(bottom = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            GlossyPillButton(
                text = s.clearRead,
                topColor = CoralPrimaryTop,
                bottomColor = CoralPrimaryBottom,
                borderColor = CoralPrimaryBorder,
                onClick = onClearRead,
                modifier = Modifier
                    .fillMaxWidth(0.58f)
                    .testTag("mail_clear_read"),
                height = 50.dp,
                fontSize = 17.sp,
                contentBeforeText = {},
            )
            // The guide to the rewarded ads opens from here, the route's onOpenGuide.
            Text(
                text = "AdMob",
                color = MutedSlateText,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterEnd).clickable { onOpenGuide() }.padding(8.dp).testTag("mail_open_guide"),
            )
        }
    }

    // openedMail is copied to a local so the null check smart-casts; a delegated var cannot be
    // smart-cast.
    val mail = openedMail
    if (mail != null) {
        // The dialog is driven only by openedMail. Its close action and the done button below both
        // just set it to null, leaving the read state already reported by onMarkRead.
        GameRibbonDialog(
            title = s.mailDialogTitle,
            onDismiss = { openedMail = null },
            showCloseButton = true,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(CreamCardBg)
                    .border(1.5.dp, CreamBorder, RoundedCornerShape(18.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = mail.title,
                    color = HeaderBlueTop,
                    fontSize = 19.sp,
                    fontFamily = DisplayBubbleFontFamily,
                )
                // The dialog shows fullBody, while the card shows only the one-line preview.
                Text(
                    text = mail.fullBody,
                    color = DarkInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = NunitoFontFamily,
                    lineHeight = 20.sp,
                )
                // The sender line is built by sentByFmt from the current strings rather than
                // concatenated here.
                Text(
                    text = s.sentByFmt(mail.sender),
                    color = MutedSlateText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = NunitoFontFamily,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            GlossyPillButton(
                text = s.done,
                topColor = GlossyGreenTop,
                bottomColor = GlossyGreenBottom,
                borderColor = GlossyGreenBorder,
                onClick = { openedMail = null },
                modifier = Modifier.fillMaxWidth(0.56f),
                height = 46.dp,
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * Draws one inbox row: envelope badge, then title with unread dot, sender and preview, then the
 * timestamp at the end. The whole row is a single click target that calls onClick.
 */
@Composable
private fun MailCard(
    mail: MailItem,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(CreamCardBg)
            .border(1.5.dp, CreamBorder, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        MailEnvelopeBadge(modifier = Modifier.size(48.dp))
        Spacer(modifier = Modifier.width(12.dp))
        // The text column takes the width left after the badge, spacers and timestamp, so long
        // titles and previews are clipped instead of pushing the timestamp off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title is weighted and cut to one line with an ellipsis, which keeps room for
                // the unread dot after it.
                Text(
                    text = mail.title,
                    modifier = Modifier.weight(1f),
                    color = DarkInk,
                    fontSize = 16.sp,
                    fontFamily = DisplayBubbleFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The dot is drawn only for unread mail. An 8dp box with a 4dp corner radius is a
                // full circle.
                if (!mail.isRead) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(HeartRed),
                    )
                }
            }
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = mail.sender,
                color = MutedSlateText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = NunitoFontFamily,
            )
            Text(
                text = mail.preview,
                color = DarkInk,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = NunitoFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The timestamp string is shown exactly as given in MailItem; no date formatting happens
        // here.
        Text(
            text = mail.timestamp,
            color = MutedSlateText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = NunitoFontFamily,
            textAlign = TextAlign.Center,
        )
    }
}
