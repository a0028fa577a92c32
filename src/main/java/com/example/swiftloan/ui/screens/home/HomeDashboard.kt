/*
 * Home dashboard: a navy header with the customer's name, refresh, support and profile actions,
 * and below it a scrolling body shown only once the dashboard load succeeds. The body stacks promo
 * banners, loan categories, the first active loan or a no-loan card, the latest application and a
 * coming-soon section. All data arrives as HomeViewModel flows; banners, categories, active loans
 * and application status are collected separately but only rendered inside homeState's Success
 * branch. Every apply action goes through applyFor, which may open a restriction dialog instead of
 * navigating. Repeated static pieces are taken as content lambdas from HomeStaticContent.
 */
package com.example.swiftloan.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.model.BannerDto
import com.example.swiftloan.data.model.LoanCategoryDto
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.data.session.SessionManager
import com.example.swiftloan.ui.components.ErrorRetry
import com.example.swiftloan.ui.components.LoadingBox
import com.example.swiftloan.ui.screens.loans.LoanFigure
import com.example.swiftloan.ui.screens.status.ApplicationSummaryCard
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.HomeViewModel

/**
 * Each navigation target is a callback, so this screen only reports intent. onApplyLoan gets a
 * category id or null for the generic apply button.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onApplyLoan: (Int?) -> Unit,
    onNavigateToStatus: (String?) -> Unit,
    onPayInstallment: (String, Int) -> Unit,
    onNavigateToSupport: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onViewAllApplications: () -> Unit,
    onViewAllLoans: () -> Unit,
    onViewAllActiveLoans: () -> Unit
) {
    // isRefreshing is separate from homeState, so a refresh shows the header spinner while the
    // current body stays on screen.
    val homeState by viewModel.homeState.collectAsState()
    val categories by viewModel.categoriesState.collectAsState()
    val banners by viewModel.bannersState.collectAsState()
    val activeLoans by viewModel.activeLoans.collectAsState()
    val applicationStatus by viewModel.applicationStatus.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // Holds the text of the restriction dialog; the dialog is shown exactly while this is
    // non-null.
    var restrictionMessage by remember { mutableStateOf<String?>(null) }

    // Every way into the apply flow goes through this check, so a restricted customer gets the
    // dialog instead of the form.
    val applyFor: (Int?) -> Unit = { categoryId ->
        if (viewModel.isApplicationRestricted()) {
            restrictionMessage = viewModel.getRestrictionMessage()
        } else {
            onApplyLoan(categoryId)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(backgroundLight)) {
        // Header: the dashboard's customer when loaded, otherwise the one saved at login.
        val customerName = (homeState as? Resource.Success)?.data?.customer?.fullName
            ?: viewModel.getCustomer()?.fullName.orEmpty()
        // When neither the dashboard nor the stored customer gives a name, the header shows an
        // empty string under "Welcome back,".
        Row(
            modifier = Modifier.fillMaxWidth().background(primaryNavy).padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(modifier = Modifier.size(40.dp), shape = CircleShape, color = Color.White,
                content = HomeStaticContent.headerLogo)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Welcome back,", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                Text(customerName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The spinner replaces the refresh button while a refresh runs, so it cannot be tapped
            // again until it finishes.
            if (isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = { viewModel.refresh() }) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
                }
            }
            // The notification-style icon opens support, not a separate notifications screen.
            IconButton(onClick = onNavigateToSupport, content = HomeStaticContent.notificationsIcon)
            IconButton(onClick = onNavigateToProfile) {
                Icon(Icons.Default.AccountCircle, contentDescription = "Profile", modifier = Modifier.size(26.dp), tint = Color.White)
            }
        }

        // On Error, retry calls loadDashboard rather than refresh, so the body goes through
        // Loading again.
        when (val state = homeState) {
            is Resource.Loading -> LoadingBox()
            is Resource.Error -> ErrorRetry(state.message, onRetry = { viewModel.loadDashboard() })
            is Resource.Success -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // With no banners from the server, the promo image is shown on its own.
                        if (banners.isEmpty()) {
                            item { PromoBanner(null) }
                        } else {
                            // Banners are keyed by bannerId, which must be unique within the list.
                            items(banners, key = { it.bannerId }) { PromoBanner(it) }
                        }
                    }
                }

                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Loan Categories", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // The header button passes null, so no category is preselected.
                        Button(onClick = { applyFor(null) }, contentPadding = PaddingValues(horizontal = 12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryNavy),
                            content = HomeStaticContent.applyForLoanButtonText)
                    }
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(categories, key = { it.categoryId }) { category ->
                            CategoryCard(category) { applyFor(category.categoryId) }
                        }
                    }
                }

                // Only the first active loan gets a card. Any others are reached through the "All
                // Active Loans" button.
                val loan = activeLoans.firstOrNull()
                if (loan != null) {
                    item(content = HomeStaticContent.activeLoanServicesHeader)
                    item {
                        // The card and the two link buttons share one lazy item, so they scroll as
                        // a unit.
                        ActiveLoanCard(loan, onPayInstallment)
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            TextButton(onClick = onViewAllActiveLoans) { Text("All Active Loans") }
                            TextButton(onClick = onViewAllLoans) { Text("Loan History") }
                        }
                    }
                } else {
                    item { NoActiveLoanCard(onApplyNow = { applyFor(null) }, onViewAllLoans = onViewAllLoans) }
                }

                // The section appears only when applicationStatus and its application are both
                // non-null.
                applicationStatus?.application?.let { app ->
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Latest Application", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            TextButton(onClick = onViewAllApplications) { Text("View All") }
                        }
                        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                            ApplicationSummaryCard(app)
                            Spacer(Modifier.height(10.dp))
                            OutlinedButton(onClick = { onNavigateToStatus(app.applicationNo) }, modifier = Modifier.fillMaxWidth(),
                                content = HomeStaticContent.trackProgressButtonText)
                        }
                    }
                }

                // The last three items are fixed content: the coming-soon header, its cards and a
                // bottom spacer.
                item(content = HomeStaticContent.comingSoonHeader)
                item(content = HomeStaticContent.comingSoonCards)
                item(content = HomeStaticContent.listBottomSpacer)
            }
        }
    }

    // Both dismissing and the close button clear restrictionMessage, which removes the dialog.
    restrictionMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { restrictionMessage = null },
            icon = HomeStaticContent.restrictionDialogIcon,
            title = HomeStaticContent.restrictionDialogTitle,
            text = { Text(message, color = textSecondary) },
            confirmButton = {
                TextButton(onClick = { restrictionMessage = null }, content = HomeStaticContent.closeButtonText)
            }
        )
    }
}

/** The app cannot load remote images, so every banner shows the bundled promo image under its text. */
@Composable
private fun PromoBanner(banner: BannerDto?) {
    // The fixed 280 by 140 dp size and rounded clip apply to the image and the overlay alike.
    Box(modifier = Modifier.width(280.dp).height(140.dp).clip(RoundedCornerShape(16.dp))) {
        // The image is the Box's first child and the text column comes later, so the text is drawn
        // on top of the picture.
        Column(modifier = Modifier.fillMaxSize(), content = HomeStaticContent.promoBannerImage)
        if (banner != null) {
            Column(
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(primaryNavy.copy(alpha = 0.6f)).padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(banner.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // A null or blank description leaves only the title in the overlay.
                banner.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun CategoryCard(category: LoanCategoryDto, onClick: () -> Unit) {
    Card(
        modifier = Modifier.width(140.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Box(
                modifier = Modifier.size(36.dp).background(primaryContainer, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.AccountBalanceWallet, null, modifier = Modifier.size(20.dp), tint = primaryNavy)
            }
            Spacer(Modifier.height(10.dp))
            Text(category.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // toLong truncates toward zero, so 50000.75 shows as "Up to ₹50000".
            Text("Up to ₹${category.maxAmountDouble.toLong()}", color = textSecondary, fontSize = 12.sp)
            Text("${category.interestRate}% p.a.", color = emeraldGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun ActiveLoanCard(loan: ActiveLoanDto, onPayInstallment: (String, Int) -> Unit) {
    // Reading the pending flag needs a Context to obtain the SessionManager.
    val context = LocalContext.current
    val loanNo = loan.displayLoanNo
    // Read when the card enters composition, so coming back from Pay Now shows a fresh submission.
    val isPending = remember(loanNo) { LoanRepository.isLoanPendingPayment(SessionManager.getInstance(context), loanNo) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(loan.loanProduct ?: loan.categoryName ?: "Loan", fontSize = 12.sp, color = textSecondary)
                    Text(loanNo, color = primaryNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Surface(shape = RoundedCornerShape(12.dp), color = emeraldContainer,
                    content = HomeStaticContent.activeChipText)
            }
            HorizontalDivider(color = borderGray)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Paid shows installments paid over tenure, for example 3 paid of 12 reads "3/12".
                LoanFigure("EMI Amount", "₹${loan.emiAmount}")
                LoanFigure("Next Due", loan.nextDueDate ?: "—")
                LoanFigure("Paid", "${loan.paidInstallments}/${loan.displayTenure}")
            }
            Text("Outstanding: ₹${loan.displayOutstandingAmount}", fontSize = 12.sp, color = textSecondary)
            // The pending notice is tappable and calls onPayInstallment with 2, while the Pay EMI
            // button below passes 1.
            if (isPending) {
                Surface(
                    onClick = { onPayInstallment(loanNo, 2) },
                    shape = RoundedCornerShape(12.dp),
                    color = AmberContainer,
                    content = HomeStaticContent.pendingVerificationNotice
                )
            }
            Button(
                onClick = { onPayInstallment(loanNo, 1) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = primaryNavy),
                content = HomeStaticContent.payEmiButtonContent
            )
        }
    }
}

/**
 * Both actions are passed in by HomeScreen; its Apply action goes through applyFor, so the
 * restriction check still applies.
 */
@Composable
private fun NoActiveLoanCard(onApplyNow: () -> Unit, onViewAllLoans: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(modifier = Modifier.size(52.dp), shape = CircleShape, color = primaryNavy.copy(alpha = 0.1f),
                content = HomeStaticContent.noActiveLoanIcon)
            Spacer(Modifier.height(10.dp))
            Text("No active loans", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("You are all clear. Apply for a new loan in a few steps.", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onApplyNow, colors = ButtonDefaults.buttonColors(containerColor = primaryNavy),
                content = HomeStaticContent.applyNowButtonContent)
            TextButton(onClick = onViewAllLoans) { Text("Loan History") }
        }
    }
}

/** A feature card for the Coming Soon section: the icon in a tinted container, then title and description. */
@Composable
fun ComingSoonCard(icon: ImageVector, iconColor: Color, iconContainer: Color, title: String, description: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.size(44.dp).background(iconContainer, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = iconColor)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a long title shrink and ellipsize-wrap so the
                    // badge stays visible. A short title keeps its natural width instead of
                    // stretching.
                    Text(title, modifier = Modifier.weight(1f, fill = false), color = textPrimary, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Surface(shape = RoundedCornerShape(6.dp), color = amberGold.copy(alpha = 0.12f),
                        content = HomeStaticContent.comingSoonBadge)
                }
                Spacer(Modifier.height(4.dp))
                Text(description, color = textSecondary, fontSize = 12.sp)
            }
        }
    }
}
