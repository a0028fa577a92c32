/*
 * Holds fixed Compose content for the home screen as lambdas stored in vals of a single object, so
 * each lambda is created once and the same instance is handed out on every recomposition. Each
 * lambda reads only string literals, drawables, icons and theme colours, and takes no parameters.
 * The receiver type decides where a lambda can be passed: LazyItemScope ones become list items,
 * RowScope ones fill button-style rows, ColumnScope needs a Column, and plain ones fit slots such
 * as Surface content. The two section headers build on the badge lambdas by passing them as
 * Surface content.
 */
package com.example.swiftloan.ui.screens.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.R
import com.example.swiftloan.ui.theme.amberGold
import com.example.swiftloan.ui.theme.emeraldContainer
import com.example.swiftloan.ui.theme.emeraldGreen
import com.example.swiftloan.ui.theme.primaryNavy
import com.example.swiftloan.ui.theme.textPrimary
import com.example.swiftloan.ui.theme.textSecondary

/** Shared, state-free content blocks used by the home screen. */
internal object HomeStaticContent {
  /**
   * The 3dp padding insets the logo inside whatever size the caller gives the slot; the image
   * itself sets no size.
   */
  internal val headerLogo: @Composable () -> Unit = {
    Image(painter = painterResource(id = R.drawable.ic_swiftloan_logo), contentDescription = "SwiftLoan Logo",
        modifier = Modifier.padding(3.dp))
  }

  /**
   * The tint is fixed to white rather than taken from the surrounding content colour, which is the
   * default for Icon.
   */
  internal val notificationsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Notifications, contentDescription = "Notifications",
        modifier = Modifier.size(24.dp), tint = Color.White)
  }

  /**
   * fillMaxSize with Crop makes the image cover the bounds the caller's Column provides, keeping
   * its aspect ratio and cutting off the overflow rather than stretching. The ColumnScope receiver
   * only limits where it can be invoked, since no Column-specific modifier is used.
   */
  internal val promoBannerImage: @Composable ColumnScope.() -> Unit = {
    Image(painter = painterResource(id = R.drawable.home_promo_banner), contentDescription =
        "Special Loan Offer", modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop)
  }

  /**
   * The 8dp by 4dp padding is what gives the pill its size, because the Surface in
   * activeLoanServicesHeader wraps this text with no size of its own.
   */
  internal val activeBorrowerBadge: @Composable () -> Unit = {
    Text(text = "Active Borrower", modifier = Modifier.padding(horizontal = 8.dp, vertical =
        4.dp), color = emeraldGreen, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * Section header item: 24dp above and 12dp below set the gap between sections, and
   * comingSoonHeader uses the same spacing and 20dp side padding so both headers line up.
   */
  internal val activeLoanServicesHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement
        = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      // With SpaceBetween, this title sits at the start of the row and the badge is pushed to the
      // far end, whatever the title width.
      Text(text = "Active Loan Services", color = textPrimary, fontSize = 17.sp, fontWeight =
          FontWeight.Bold)
      // The badge fill is emeraldGreen at 0.12 alpha, the same colour as the badge text in
      // activeBorrowerBadge, so the text sits on a faint tint of itself.
      Surface(shape = RoundedCornerShape(12.dp), color = emeraldGreen.copy(alpha =
          0.12F), content = activeBorrowerBadge)
    }
    Spacer(modifier = Modifier.height(12.dp))
  }

  /**
   * The padding, font size and weight match activeBorrowerBadge, so the two section badges come
   * out the same height and differ only in text and colour.
   */
  internal val memberPrivilegesBadge: @Composable () -> Unit = {
    Text(text = "Member Privileges", modifier = Modifier.padding(horizontal = 8.dp, vertical =
        4.dp), color = primaryNavy, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * As one LazyItemScope lambda, the top and bottom spacers belong to this single list item, so
   * they scroll with the title row and are never split from it.
   */
  internal val comingSoonHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement
        = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      Text(text = "Coming Soon", color = textPrimary, fontSize = 17.sp, fontWeight =
          FontWeight.Bold)
      // The fill is primaryNavy at 0.1 alpha under text drawn in full primaryNavy by
      // memberPrivilegesBadge, the same pattern as the other section badge.
      Surface(shape = RoundedCornerShape(12.dp), color = primaryNavy.copy(alpha =
          0.1F), content = memberPrivilegesBadge)
    }
    Spacer(modifier = Modifier.height(12.dp))
  }

  /**
   * All three cards form one list item rather than one item each. spacedBy adds gaps only between
   * children: three cards give two 12dp gaps, 24dp in total, with none above the first or below
   * the last.
   */
  internal val comingSoonCards: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement =
        Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
      ComingSoonCard(icon = Icons.AutoMirrored.Filled.TrendingUp, iconColor = emeraldGreen,
          iconContainer = emeraldContainer, title = "Pre-Approved Loan Top-Up", description =
          "Instant credit limit increase and top-up disbursal upon timely EMI repayments.")
      // The first card uses theme colours for both icon tint and container. This one and the next
      // pass literal Color values for at least one of them.
      ComingSoonCard(icon = Icons.Default.Shield, iconColor = primaryNavy, iconContainer =
          Color(0xFFEDE9FE), title = "Loan Protection & Family Shield", description =
          "Comprehensive insurance coverage safeguarding your ongoing loan liabilities.")
      ComingSoonCard(icon = Icons.Default.Assessment, iconColor = Color(0xFF0284C7),
          iconContainer = Color(0xFFE0F2FE), title = "Credit Score Monitoring Hub",
          description = "Free monthly credit report updates, score factors, and financial improvement tips.")
    }
  }

  /**
   * Gives the list 40dp of trailing space, so its last real item can scroll clear of the bottom
   * edge.
   */
  internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(40.dp))
  }

  /**
   * At 9sp with 6dp by 2dp padding, this badge is smaller than the 11sp section badges with 8dp by
   * 4dp padding.
   */
  internal val comingSoonBadge: @Composable () -> Unit = {
    Text(text = "COMING SOON", modifier = Modifier.padding(horizontal = 6.dp, vertical =
        2.dp), color = amberGold, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal val restrictionDialogIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Info, contentDescription = null, modifier =
        Modifier.size(32.dp), tint = amberGold)
  }

  internal val restrictionDialogTitle: @Composable () -> Unit = {
    Text(text = "Application Restricted", fontWeight = FontWeight.Bold)
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
   * straight in as a button's content.
   */
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  internal val activeChipText: @Composable () -> Unit = {
    Text(text = "Active", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = emeraldGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Lays out an hourglass icon, a two-line text column and a trailing chevron in one row. The Row
   * has no click handling of its own, so the tap hint in the second line depends on whatever wraps
   * it.
   */
  internal val pendingVerificationNotice: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
      Icon(imageVector = Icons.Default.HourglassTop, contentDescription = null, modifier =
          Modifier.size(20.dp), tint = amberGold)
      Spacer(modifier = Modifier.width(8.dp))
      // weight(1f) gives this column all the width left after the two icons and the 8dp spacer.
      // This keeps the chevron pinned to the end, and long text wraps instead of pushing the
      // chevron out of the row.
      Column(modifier = Modifier.weight(1f), verticalArrangement =
          Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "Payment Pending Verification", color = amberGold, fontSize = 13.sp,
            fontWeight = FontWeight.Bold)
        Text(text = "Tap here to view 24h status or re-submit UTR.", color = textSecondary,
            fontSize = 11.sp)
      }
      Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier =
          Modifier.size(18.dp), tint = amberGold)
    }
  }

  /**
   * The icon sets no tint, so it takes the content colour of the button that hosts this row. It
   * comes before the label, separated by 8dp.
   */
  internal val payEmiButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Payment, contentDescription = null, modifier =
        Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Pay EMI / Pay Now", fontSize = 14.sp, fontWeight = FontWeight.Bold)
  }

  internal val trackProgressButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Track Verification Progress & Remarks")
  }

  /**
   * The Box has no size of its own and wraps the 28dp icon. Center alignment only has an effect
   * when the caller's constraints force the Box larger than the icon.
   */
  internal val noActiveLoanIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null, modifier =
          Modifier.size(28.dp), tint = primaryNavy)
    }
  }

  internal val applyForLoanButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Apply for Loan", fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * The order is reversed from payEmiButtonContent: label, 6dp gap, then arrow. The auto-mirrored
   * arrow flips to point the other way in right-to-left layouts.
   */
  internal val applyNowButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Apply Now", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.width(6.dp))
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null,
        modifier = Modifier.size(16.dp))
  }
}
