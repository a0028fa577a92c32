/*
 * Renders the active-loans list from ActiveLoansViewModel's loansState, showing a spinner, an
 * error with retry, or a scrolling list, all inside a pull-to-refresh container driven by
 * isRefreshing. In the success case, each loan becomes a card. Tapping the card and its Pay EMI
 * button both hand the loan's displayLoanNo to the caller. An empty list shows a prompt card that
 * forwards to onApplyNow instead. Pulling calls refresh(), while the error screen's retry calls
 * loadLoans(), so the two recovery paths reach different view-model entry points.
 */
package com.example.swiftloan.ui.screens.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.components.ErrorRetry
import com.example.swiftloan.ui.components.LoadingBox
import com.example.swiftloan.ui.components.StatusChip
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.ActiveLoansViewModel

/**
 * Stateless apart from the two collected flows; navigation is left entirely to the three
 * callbacks, and onPayInstallment always receives the fixed second argument 1 from this screen,
 * whatever the loan's schedule holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveLoansScreen(
    viewModel: ActiveLoansViewModel,
    onLoanClick: (String) -> Unit,
    onPayInstallment: (String, Int) -> Unit,
    onApplyNow: () -> Unit
) {
    // collectAsState recomposes on each emission; loansState alone picks which branch renders,
    // while isRefreshing only drives the pull indicator.
    val loansState by viewModel.loansState.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    // Pull-to-refresh keeps the list on screen; only the first load shows the full spinner.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize()
    ) {
        // Binding the delegated value to a local val is what lets the Error and Success branches
        // smart cast to read message and data.
        when (val state = loansState) {
            is Resource.Loading -> LoadingBox()
            is Resource.Error -> ErrorRetry(state.message, onRetry = { viewModel.loadLoans() })
            is Resource.Success -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The title is a list item, so it scrolls away with the cards and gets the
                    // same 20dp content padding and 16dp spacing.
                    item {
                        Text("Active Loans", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    }
                    // An empty Success still shows the title, followed by the prompt card, rather
                    // than a bare list.
                    if (state.data.isEmpty()) {
                        item { NoActiveLoansCard(onApplyNow) }
                    } else {
                        // Both callbacks identify the loan by displayLoanNo, the same number
                        // printed at the top of the card.
                        items(state.data) { loan ->
                            ActiveLoanCard(
                                loan = loan,
                                onClick = { onLoanClick(loan.displayLoanNo) },
                                onPayClick = { onPayInstallment(loan.displayLoanNo, 1) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The whole card is clickable through Card(onClick), while the nested Pay EMI button handles its
 * own click, so paying does not also open the loan.
 */
@Composable
private fun ActiveLoanCard(loan: ActiveLoanDto, onClick: () -> Unit, onPayClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text column all the width the status chip leaves, so a long
                // loan number wraps instead of pushing the chip off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(loan.displayLoanNo, color = primaryNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Falls back in order: loanProduct, then categoryName, then "Personal Loan"
                    // when both are null.
                    Text(loan.loanProduct ?: loan.categoryName ?: "Personal Loan", fontSize = 12.sp, color = textSecondary)
                }
                // The chip is green for every status here, unlike LoanSummaryCard, which greys out
                // a Closed loan.
                StatusChip(loan.loanStatus, emeraldGreen, emeraldContainer)
            }
            HorizontalDivider(color = borderGray)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Amounts are interpolated as they are after the rupee sign; no number formatting
                // is applied on this screen.
                LoanFigure("Loan Amount", "₹${loan.displayAmount}")
                LoanFigure("Monthly EMI", "₹${loan.emiAmount}")
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                LoanFigure("Outstanding", "₹${loan.displayOutstandingAmount}")
                // A null due date shows a dash so the column keeps its label-over-value shape.
                LoanFigure("Next Due", loan.nextDueDate ?: "—")
            }
            Button(
                onClick = onPayClick,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
            ) {
                // No content description, because the "Pay EMI" text beside the icon names the
                // action.
                Icon(Icons.Default.AccountBalanceWallet, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text("Pay EMI", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Label over value, shared by the loan cards and the details summary.
 */
@Composable
internal fun LoanFigure(label: String, value: String, valueColor: androidx.compose.ui.graphics.Color = textPrimary) {
    // LoanFigure takes no modifier, so its placement comes entirely from the caller's row
    // arrangement, here SpaceBetween.
    Column {
        Text(label, fontSize = 11.sp, color = textSecondary)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = valueColor)
    }
}

@Composable
private fun NoActiveLoansCard(onApplyNow: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Decorative icon in the muted tint; the texts below carry the meaning for
            // accessibility.
            Icon(Icons.Default.AccountBalanceWallet, null, modifier = Modifier.size(40.dp), tint = textMuted)
            Text("No active loans", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Text("Apply for a loan and track its repayments here.", fontSize = 13.sp, color = textSecondary)
            Button(onClick = onApplyNow, colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)) {
                Text("Apply Now")
            }
        }
    }
}
