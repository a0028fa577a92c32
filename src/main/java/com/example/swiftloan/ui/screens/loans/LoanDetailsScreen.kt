/*
 * Shows one loan's summary and repayment schedule, and lets the user request closure, driven by
 * three LoanDetailsViewModel flows: loanDetails, schedule and closeLoanState. On entry it forces a
 * load for loanNo; the top-bar refresh and the error retry both call refresh(loanNo). Each unpaid
 * instalment routes to Pay Now through onPayInstallmentClick with the resolved loan number, the
 * instalment number and a step of 1 or 2. Closing runs through a local confirm flag, then
 * closeLoan, then a result dialog that resetCloseState clears. Whether Close Loan appears depends
 * on the status carried in the schedule response, not the summary's status.
 */
package com.example.swiftloan.ui.screens.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.model.EmiItemDto
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.components.ErrorRetry
import com.example.swiftloan.ui.components.LoadingBox
import com.example.swiftloan.ui.components.StatusChip
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.LoanDetailsViewModel
import java.util.Locale

/**
 * The caller supplies the view model and the navigation callbacks; the only state kept here is the
 * confirm-dialog flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanDetailsScreen(
    loanNo: String,
    viewModel: LoanDetailsViewModel,
    onBackClick: () -> Unit,
    onPayInstallmentClick: (String, Int?, Int) -> Unit
) {
    // The details and the schedule are separate flows, so the summary can be shown while the
    // schedule is still loading or has failed.
    val loanDetails by viewModel.loanDetails.collectAsState()
    val schedule by viewModel.schedule.collectAsState()
    val closeLoanState by viewModel.closeLoanState.collectAsState()
    // Plain remember, so the confirm flag survives recompositions but is lost whenever this
    // composable leaves composition.
    var showCloseConfirm by remember { mutableStateOf(false) }

    // Forced, because this also runs on coming back from Pay Now, whose submission changes the
    // schedule; the view model keeps the shown loan visible while it refetches.
    LaunchedEffect(loanNo) {
        // Keyed on loanNo, so the effect runs on entering composition and again only if a
        // different number arrives.
        viewModel.load(loanNo, forceReload = true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Loan Details", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.refresh(loanNo) }) {
                        // Same call as the error retry below, so both recovery paths refetch the
                        // same way.
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceCard)
            )
        },
        containerColor = backgroundLight
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Loading or Error for the details replaces the whole body, including the schedule and
            // the Close Loan button.
            when (val state = loanDetails) {
                is Resource.Loading -> LoadingBox()
                is Resource.Error -> ErrorRetry(state.message, onRetry = { viewModel.refresh(loanNo) })
                is Resource.Success -> {
                    // If displayLoanNo is blank, for example "" or "  ", resolvedNo below falls
                    // back to the navigation argument loanNo.
                    val loan = state.data
                    // The merged number is the one the server knows, so payments and closing use it.
                    val resolvedNo = loan.displayLoanNo.ifBlank { loanNo }
                    // verticalScroll comes before padding, so the 20dp inset scrolls with the
                    // content; the Column lays out every instalment at once rather than lazily.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        LoanSummaryCard(loan)
                        Text("Repayment Schedule", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                        // Schedule states render in place under the summary: a small 24dp spinner,
                        // an inline error text, or the rows.
                        when (val sched = schedule) {
                            is Resource.Loading -> CircularProgressIndicator(color = primaryNavy, modifier = Modifier.size(24.dp))
                            is Resource.Error -> Text(sched.message, color = errorRed, fontSize = 13.sp)
                            is Resource.Success -> {
                                // An empty list shows this note, and the forEach below then draws
                                // nothing.
                                if (sched.data.emis.isEmpty()) {
                                    Text("No instalments scheduled yet.", color = textSecondary, fontSize = 13.sp)
                                }
                                // Rows keep the schedule's order; each row's pay callback uses
                                // resolvedNo, not the raw loanNo.
                                sched.data.emis.forEach { emi ->
                                    InstallmentRow(
                                        emi = emi,
                                        // A pending instalment opens Pay Now on its submitted step.
                                        onPayClick = {
                                            onPayInstallmentClick(resolvedNo, emi.installmentNumber, if (emi.isPendingVerification) 2 else 1)
                                        }
                                    )
                                }
                            }
                        }
                        // The merged details read Closed once every EMI is paid, while the server keeps
                        // the loan open until Close Loan; so only the server's status, in the schedule, hides it.
                        val serverStatus = (schedule as? Resource.Success)?.data?.extractLoanDto(resolvedNo)?.loanStatus
                        // serverStatus is null while the schedule is loading or failed, or when
                        // extractLoanDto finds nothing; a null String's equals with "Closed" is
                        // false, so the button stays visible in those cases.
                        if (!serverStatus.equals("Closed", ignoreCase = true)) {
                            // Disabled while a close request is in flight, which blocks a second
                            // request from a repeated tap.
                            OutlinedButton(
                                onClick = { showCloseConfirm = true },
                                enabled = closeLoanState !is Resource.Loading,
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                Text("Close Loan", color = errorRed, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }

                    // The confirm dialog sits inside the Success branch, so it can only appear
                    // while the loan details are loaded.
                    if (showCloseConfirm) {
                        // Confirm clears the flag before calling closeLoan, so the dialog is gone
                        // before the disabled button and the result dialog take over.
                        AlertDialog(
                            onDismissRequest = { showCloseConfirm = false },
                            title = { Text("Close Loan?") },
                            text = { Text("Request closure of loan $resolvedNo? A loan can be closed only when no dues remain.") },
                            confirmButton = {
                                TextButton(onClick = {
                                    showCloseConfirm = false
                                    viewModel.closeLoan(resolvedNo)
                                }) { Text("Confirm") }
                            },
                            dismissButton = {
                                TextButton(onClick = { showCloseConfirm = false }) { Text("Cancel") }
                            }
                        )
                    }
                }
            }

            // Null is idle; Loading keeps the button disabled, and each outcome waits for OK.
            when (val close = closeLoanState) {
                is Resource.Error -> AlertDialog(
                    onDismissRequest = { viewModel.resetCloseState() },
                    title = { Text("Loan Not Closed") },
                    text = { Text(close.message) },
                    confirmButton = { TextButton(onClick = { viewModel.resetCloseState() }) { Text("OK") } }
                )
                // On success the view model reloads the loan, which then shows without Close Loan.
                is Resource.Success -> AlertDialog(
                    onDismissRequest = { viewModel.resetCloseState() },
                    title = { Text("Loan Closed") },
                    text = { Text("Your loan has been closed successfully.") },
                    confirmButton = { TextButton(onClick = { viewModel.resetCloseState() }) { Text("OK") } }
                )
                else -> Unit
            }
        }
    }
}

/**
 * closed is read from the merged details' status, so a loan with every EMI paid can show the
 * Closed styling here while Close Loan is still offered below.
 */
@Composable
private fun LoanSummaryCard(loan: ActiveLoanDto) {
    val closed = loan.loanStatus.equals("Closed", ignoreCase = true)
    Card(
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
                Column(modifier = Modifier.weight(1f)) {
                    Text("Loan Account", fontSize = 11.sp, color = textSecondary)
                    Text(loan.displayLoanNo, color = primaryNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // A Closed loan gets a grey chip on the secondary surface; any other status gets
                // green on the emerald container.
                StatusChip(loan.loanStatus, if (closed) textSecondary else emeraldGreen, if (closed) surfaceSecondary else emeraldContainer)
            }
            HorizontalDivider(color = borderGray)
            // Three figures spread edge to edge by SpaceBetween; interest and tenure are shown raw
            // with their "% p.a." and "Mos" suffixes added.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                LoanFigure("Loan Amount", "₹${loan.displayAmount}")
                LoanFigure("Interest", "${loan.displayInterestRate}% p.a.")
                LoanFigure("Tenure", "${loan.displayTenure} Mos")
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                LoanFigure("Amount Paid", "₹${loan.displayPaidAmount}", emeraldGreen)
                // Outstanding is amber while the loan is open and plain text colour once it reads
                // Closed; amount paid is always green.
                LoanFigure("Outstanding", "₹${loan.displayOutstandingAmount}", if (closed) textPrimary else amberGold)
            }
            // Both counts come straight from the DTO; nothing here checks them against the
            // schedule rows.
            Text(
                "EMIs paid: ${loan.paidInstallments}  •  EMIs pending: ${loan.remainingInstallments}",
                fontSize = 12.sp,
                color = textSecondary
            )
        }
    }
}

/**
 * Picks one of four label-and-colour sets for the chip. When no flag is set, the server's
 * paymentStatus text is shown, or "Due" if it is blank; for example, a blank status with none of
 * the three flags set gives a blue "Due" chip.
 */
@Composable
private fun InstallmentRow(emi: EmiItemDto, onPayClick: () -> Unit) {
    // At most one of paid, rejected and pending is true; anything else is still due.
    val (label, color, container) = when {
        // Branches are tested top to bottom, so the first flag that is true picks the label.
        emi.isPaid -> Triple("Paid", emeraldGreen, emeraldContainer)
        emi.isRejected -> Triple("Rejected", errorRed, errorContainer)
        emi.isPendingVerification -> Triple("Pending verification", amberGold, AmberContainer)
        else -> Triple(emi.paymentStatus.ifBlank { "Due" }, primaryBlue, primaryContainer)
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("EMI #${emi.installmentNumber}", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                // The chip colours come from the Triple chosen above, so the background and text
                // always belong to the same status.
                Surface(shape = RoundedCornerShape(10.dp), color = container) {
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The due date is shown exactly as received, with no parsing or formatting.
                LoanFigure("Due Date", emi.dueDate)
                LoanFigure("Amount", "₹${emi.dueAmount}")
                // Locale.US keeps a dot as the decimal separator on every device, and %.2f always
                // shows two decimals, so 5.0 becomes "₹5.00" and 0.5 becomes "₹0.50".
                LoanFigure("Fine", "₹${String.format(Locale.US, "%.2f", emi.fineApplied)}")
            }
            if (emi.isRejected) {
                // A rejected instalment with a null reason shows "Reason: Not given".
                Text("Reason: ${emi.displayRejectionReason ?: "Not given"}", color = errorRed, fontSize = 12.sp)
            }
            // Every unpaid row gets a button, rejected ones included; a rejected row shows "Pay"
            // and opens step 1, like a due one.
            if (!emi.isPaid) {
                Button(
                    onClick = onPayClick,
                    modifier = Modifier.fillMaxWidth().height(38.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (emi.isPendingVerification) amberGold else primaryNavy)
                ) {
                    // A pending row's button is amber and reads "View Status", matching the step-2
                    // route its callback takes.
                    Text(if (emi.isPendingVerification) "View Status" else "Pay", fontSize = 13.sp)
                }
            }
        }
    }
}
