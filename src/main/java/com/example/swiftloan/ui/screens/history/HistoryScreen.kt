/*
 * History screen with three tabs (applications, payments and closed loans), each fed by its own
 * Resource list flow from HistoryViewModel. The selected tab index, the refresh flag and all three
 * lists come from the view model. Tab clicks, pull-to-refresh and retry go back to it as
 * selectTab, refreshCurrentTab and retryCurrentTab. HistoryTabContent turns each Resource into a
 * spinner, an error with retry, an empty note or a LazyColumn whose rows are built by the caller.
 * Application and closed-loan rows share HistoryCard, whose status chip colour comes from keyword
 * matching on the status text.
 */
package com.example.swiftloan.ui.screens.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.model.ApplicationDetailDto
import com.example.swiftloan.data.model.ClosedLoanDto
import com.example.swiftloan.data.model.PaymentRecordDto
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.components.ErrorRetry
import com.example.swiftloan.ui.components.LoadingBox
import com.example.swiftloan.ui.components.StatusChip
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.HistoryViewModel

/**
 * The view model owns selectedTab, so the chosen tab follows the view model's lifetime rather than
 * this composable's.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(viewModel: HistoryViewModel, onApplicationClick: (String) -> Unit, onLoanClick: (String) -> Unit) {
    val selectedTab by viewModel.selectedTab.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val applicationsState by viewModel.applicationsState.collectAsState()
    val paymentsState by viewModel.paymentsState.collectAsState()
    val closedLoansState by viewModel.closedLoansState.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = "History",
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp),
            color = textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        // Tab positions 0, 1 and 2 must match the branches of the when below.
        PrimaryTabRow(selectedTabIndex = selectedTab, containerColor = surfaceCard) {
            listOf("Applications", "Payments", "Closed Loans").forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { viewModel.selectTab(index) },
                    text = { Text(title, fontSize = 13.sp, maxLines = 1) }
                )
            }
        }
        // Pulling down reloads the shown tab over its current content.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshCurrentTab() },
            modifier = Modifier.fillMaxSize()
        ) {
            // Index 0 shows applications and 1 shows payments. Any other value, including 2, falls
            // to closed loans.
            when (selectedTab) {
                // Lazy list keys must be unique within a list; two applications with the same
                // applicationNo would make the LazyColumn throw.
                0 -> HistoryTabContent(applicationsState, "No loan applications yet.", viewModel::retryCurrentTab) { apps ->
                    items(apps, key = { it.applicationNo }) { app ->
                        ApplicationHistoryCard(app, onClick = { onApplicationClick(app.applicationNo) })
                    }
                }
                // When paymentId is null, the key becomes loan number and transaction number
                // joined by a slash. A loan "L1" with transaction "T9" gives "L1/T9", so two
                // pending entries clash only when both match.
                1 -> HistoryTabContent(paymentsState, "No payments made yet.", viewModel::retryCurrentTab) { payments ->
                    // Local pending entries have no payment id, so their loan and reference stand in.
                    items(
                        payments.size,
                        key = PaymentsTabItemKey({ p -> (p as PaymentRecordDto).paymentId ?: "${p.displayLoanNo}/${p.transactionNo}" }, payments),
                        contentType = PaymentsTabItemContentType(PaymentsTabDefaultContentType, payments)
                    ) { index ->
                        val p = payments[index]
                        // The card itself has no click handler, unlike the other two tabs;
                        // navigation is left to the content and onLoanClick.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = surfaceCard)
                        ) {
                            // The second argument is whether displayLoanNo is non-blank, passed
                            // alongside the number and onLoanClick.
                            PaymentCardContent(p, p.displayLoanNo.isNotBlank(), p.displayLoanNo, onLoanClick)
                        }
                    }
                }
                else -> HistoryTabContent(closedLoansState, "No closed loans yet.", viewModel::retryCurrentTab) { loans ->
                    items(loans, key = { it.displayLoanNo }) { loan ->
                        ClosedLoanCard(loan, onClick = { onLoanClick(loan.displayLoanNo) })
                    }
                }
            }
        }
    }
}

/**
 * One tab's body: a spinner while loading, the message with a retry button on error, a note when
 * the list is empty, otherwise the list.
 */
@Composable
private fun <T> HistoryTabContent(
    state: Resource<List<T>>,
    emptyText: String,
    onRetry: () -> Unit,
    content: LazyListScope.(List<T>) -> Unit
) {
    // Only the Error and empty-Success branches add their own vertical scroll. That lets a pull
    // gesture reach PullToRefreshBox even when no list is showing.
    when (state) {
        is Resource.Loading -> LoadingBox()
        is Resource.Error -> ErrorRetry(state.message, onRetry, Modifier.verticalScroll(rememberScrollState()))
        is Resource.Success -> if (state.data.isEmpty()) {
            // Scrollable so a pull still reaches the refresh box.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.History, null, modifier = Modifier.size(48.dp), tint = textMuted)
                Spacer(Modifier.height(12.dp))
                Text(emptyText, color = textSecondary, fontSize = 14.sp)
            }
        } else {
            // The caller's content runs with the LazyListScope receiver, so it can emit items
            // directly into this column.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                content(state.data)
            }
        }
    }
}

/**
 * The title falls back from productName to categoryName to "Loan". A null amount shows "—", and
 * the applied date line is omitted when null or blank.
 */
@Composable
private fun ApplicationHistoryCard(app: ApplicationDetailDto, onClick: () -> Unit) {
    HistoryCard(app.applicationNo, app.currentStatus, onClick) {
        Text(app.productName ?: app.categoryName ?: "Loan", color = textPrimary, fontSize = 13.sp)
        Text("Amount: ₹${app.requestedAmount ?: "—"}", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (!app.applicationDate.isNullOrBlank()) {
            Text("Applied: ${app.applicationDate}", color = textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Unlike the application card, the product line is dropped entirely when both loanProduct and
 * categoryName are null.
 */
@Composable
private fun ClosedLoanCard(loan: ClosedLoanDto, onClick: () -> Unit) {
    HistoryCard(loan.displayLoanNo, loan.loanStatus, onClick) {
        (loan.loanProduct ?: loan.categoryName)?.let { Text(it, color = textPrimary, fontSize = 13.sp) }
        Text("Amount: ₹${loan.displayAmount} • Paid: ₹${loan.displayPaidAmount}", color = textPrimary, fontSize = 13.sp)
        if (!loan.closedDate.isNullOrBlank()) {
            Text("Closed: ${loan.closedDate}", color = textMuted, fontSize = 11.sp)
        }
    }
}

/** A clickable history card: the number and its status on top, then [details]. */
@Composable
private fun HistoryCard(number: String, status: String, onClick: () -> Unit, details: @Composable ColumnScope.() -> Unit) {
    // The whole card is the click target. Status sits to the right of the number, and the details
    // slot runs inside the same 6dp-spaced column.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Both items are top-aligned, so a number that wraps to a second line keeps the
                // chip level with its first line.
                Text(number, color = primaryNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                StatusChip(status)
            }
            details()
        }
    }
}

/**
 * Green for approved, disbursed or closed, red for rejected, blue for anything still in progress.
 */
@Composable
private fun StatusChip(status: String) {
    // Matching is by case-insensitive substring, and "active" also counts as done. "Loan Closed"
    // is green, "Under Review" is blue.
    val done = listOf("approve", "disburse", "close", "active").any { status.contains(it, ignoreCase = true) }
    val rejected = status.contains("reject", ignoreCase = true)
    // Rejection is tested first, so a status containing both "reject" and "approve" is shown red.
    // The three-argument StatusChip called here is the imported component.
    when {
        rejected -> StatusChip(status, errorRed, errorContainer)
        done -> StatusChip(status, emeraldGreen, emeraldContainer)
        else -> StatusChip(status, primaryBlue, primaryContainer)
    }
}
