/*
 * Holds fixed composable fragments for the payment authorization screen: back and avatar icons, a
 * two-line top-bar title, a half-width progress fill, a verified badge, an info notice and button
 * contents. Each is a parameterless lambda stored as a property of a singleton object, so callers
 * can pass it straight into a slot parameter. Only topBarAvatar uses another member here; it hands
 * avatarIcon to its Surface as content. All text, sizes and colors are hard-coded, with colors
 * taken from the theme's named values.
 */
package com.example.swiftloan.ui.screens.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.ui.theme.emeraldGreen
import com.example.swiftloan.ui.theme.primaryBlue
import com.example.swiftloan.ui.theme.primaryNavy
import com.example.swiftloan.ui.theme.textPrimary
import com.example.swiftloan.ui.theme.textSecondary

/**
 * Properties of an object are initialized once, so each lambda instance is shared by every caller.
 * None of them reads or changes any state.
 */
object PayNowStaticContent {
    /**
     * Local helper composable for the back action
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * The person icon drawn inside the top-bar avatar circle.
     */
    internal val avatarIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The Box centers this 18dp icon. If the Box fills the 32dp avatar circle, that leaves
            // 7dp on each side, since (32 − 18) / 2 = 7. The icon is decorative, so it has no
            // content description.
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(18.dp),
            )
        }
    }

    /**
     * The RowScope receiver means this can only be invoked where a RowScope is in scope, such as a
     * Row's content block. Padding comes before size in the modifier chain, so the 12dp gap lies
     * outside the circle. The circle stays 32dp wide while the slot takes 44dp.
     */
    internal val topBarAvatar: @Composable RowScope.() -> Unit = {
        Surface(
            modifier = Modifier
                .padding(end = 12.dp)
                .size(32.dp),
            shape = CircleShape,
            color = primaryNavy,
            content = avatarIcon,
        )
    }

    /**
     * Half-filled progress bar with rounded corners
     */
    internal val halfProgressFill: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
            content = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.5f)
                        .fillMaxHeight()
                        .background(
                            color = primaryNavy,
                            shape = RoundedCornerShape(3.dp),
                        ),
                )
            },
        )
    }

    /**
     * Only inner padding is set here: 8dp horizontally and 2dp vertically. No background or shape
     * is drawn, so any pill outline must come from the container. The icon and label sit 3dp apart
     * and are centered vertically against each other.
     */
    internal val verifiedBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 2.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Icon(
                    imageVector = Icons.Default.VerifiedUser,
                    contentDescription = null,
                    tint = primaryBlue,
                    modifier = Modifier.size(12.dp),
                )
                Text(
                    text = "Verified",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = primaryBlue,
                )
            },
        )
    }

    /**
     * No background is drawn here, so the white car icon shows only against a colored container.
     */
    internal val vehicleIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // At 20dp, this icon is slightly larger than the 18dp avatar icon. Like the avatar
            // icon, it is marked decorative with a null content description.
            Icon(
                imageVector = Icons.Default.DirectionsCar,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
        }
    }

    /**
     * This icon has a "Copy" content description, unlike most icons in this object, so
     * accessibility services announce it.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = "Copy",
            tint = primaryNavy,
            modifier = Modifier.size(14.dp),
        )
    }

    /**
     * Top alignment keeps the info icon beside the first line when the long notice wraps. The text
     * has no weight modifier, so it is measured after the icon and wraps within the width left
     * after the 18dp icon and the 8dp gap.
     */
    internal val paymentInfoNotice: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    tint = primaryBlue,
                    modifier = Modifier.size(18.dp),
                )
                Text(
                    text = "Please verify the installment breakdown before selecting your payment method. Instant clearance will be credited to NBFC ledger upon UPI / IMPS authorization.",
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    color = textSecondary,
                )
            },
        )
    }

    /**
     * Stacks the bold title above a smaller line with a lock icon. Both lines are start-aligned in
     * the Column.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // At 17sp bold, this is the largest text in the object. Every other label is
                    // 11sp or 12sp.
                    Text(
                        text = "Authorize Payment",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary,
                    )
                    // The 12dp lock icon and the subtitle sit 4dp apart and are centered
                    // vertically. The lock uses the emerald tint, and the subtitle uses the
                    // secondary text color.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            Icon(
                                imageVector = Icons.Outlined.Lock,
                                contentDescription = null,
                                tint = emeraldGreen,
                                modifier = Modifier.size(12.dp),
                            )
                            Text(
                                text = "Encrypted Repayment Session",
                                fontSize = 11.sp,
                                color = textSecondary,
                            )
                        },
                    )
                }
            },
        )
    }

    /**
     * Button content for viewing the submitted verification details
     */
    internal val viewDetailsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Visibility,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "View Submitted Verification Details",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * This has a RowScope receiver like viewDetailsButtonContent, so it can fill a Row-scoped slot
     * such as a button's content. It holds only the label in the secondary text color, with no
     * icon.
     */
    internal val helpButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Need Help or Discrepancy?",
            fontSize = 12.sp,
            color = textSecondary,
        )
    }
}
