/*
 * Renders the repayment screen for one loan instalment: it shows a summary of what is due, takes
 * the payment through a dialog, and then shows the submission as awaiting verification.
 * PaymentViewModel holds the shared state that PayNowScreen collects: the summary, the active EMI,
 * the current step, the submission result, the chosen method and whether a UPI app was opened.
 * PayNowScreen keeps only whether the dialog is open and which phase it shows, and it passes these
 * to PaymentModal with callbacks. PaymentModal collects the UTR and an optional proof image as
 * Base64, and its submit hands them back to PayNowScreen, which calls submitPayment. The screen
 * moves to step 2 when that call reports Resource.Success, or when a pending payment is found
 * before any submission on this screen.
 */
package com.example.swiftloan.ui.screens.payment

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.QrCode2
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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.data.session.SessionManager
import com.example.swiftloan.ui.components.ErrorRetry
import com.example.swiftloan.ui.components.LoadingBox
import com.example.swiftloan.ui.components.PaymentModalPhase
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.LoanPaymentSummary
import com.example.swiftloan.ui.viewmodel.PaymentViewModel
import java.util.Locale

// No model carries the lender's payee details, so the UPI payee is fixed here.
private const val PAYEE_UPI_ID = "swiftloan.repay@upi"
/**
 * Shown in the dialog's copy rows and URL-encoded into the pn parameter of the UPI link.
 */
private const val PAYEE_NAME = "SwiftLoan Finance Ltd"

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale is, and no grouping
 * separators are added, so 2500.0 gives "₹2500.00" and 999.456 gives "₹999.46".
 */
private fun rupees(amount: Double) = "₹" + String.format(Locale.US, "%.2f", amount)

/**
 * Step 1 reviews the instalment and pays it through the modal; step 2 is the submitted state,
 * where the payment waits for verification.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayNowScreen(
    loanNo: String,
    initialInstallmentNo: Int?,
    initialStep: Int,
    viewModel: PaymentViewModel,
    onBackClick: () -> Unit,
    onPaymentSuccess: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps the same SessionManager instance across recompositions; it is only read by
    // the pending-payment lookup below.
    val sessionManager = remember { SessionManager.getInstance(context) }
    // The summary stays null until the context loads, and the Scaffold content treats null the
    // same as loading.
    val summary by viewModel.loanSummary.collectAsState()
    val isLoadingContext by viewModel.isLoadingContext.collectAsState()
    val contextError by viewModel.contextError.collectAsState()
    val activeEmi by viewModel.activeEmi.collectAsState()
    val currentStep by viewModel.currentStep.collectAsState()
    val payEmiState by viewModel.payEmiState.collectAsState()
    // The dialog's open flag and phase live here rather than in the view model, so they are lost
    // if the screen leaves composition.
    var showModal by remember { mutableStateOf(false) }
    var phase by remember { mutableStateOf(PaymentModalPhase.METHOD_SELECTION) }

    // Runs on first composition and again only when loanNo or initialInstallmentNo changes, so a
    // recomposition or a later step change does not reload the data or reset the step to
    // initialStep.
    LaunchedEffect(loanNo, initialInstallmentNo) {
        viewModel.loadPaymentContext(loanNo, initialInstallmentNo)
        viewModel.setStep(initialStep)
        viewModel.loadPaymentHistory(loanNo)
    }

    // A submission the server has not resolved yet, whether kept on this device or reported by the
    // schedule.
    val pending = remember(activeEmi) {
        // remember(activeEmi) repeats the repository lookup only when activeEmi changes, and the
        // result stays null while no EMI is active.
        activeEmi?.let { LoanRepository.getPendingPayment(sessionManager, loanNo, it.installmentNumber, it.installmentId) }
    }
    // The == true comparison makes a null activeEmi count as not pending, so only a stored pending
    // payment or the EMI's own flag sets this.
    val isAwaitingVerification = pending != null || activeEmi?.isPendingVerification == true

    // Only before any submission here: a submission made here reaches step 2 through payEmiState.
    LaunchedEffect(isLoadingContext, isAwaitingVerification) {
        // payEmiState is read here but is not a key, so a change in the submission result alone
        // does not rerun this effect; the effect reruns only when loading finishes or the pending
        // status flips.
        if (!isLoadingContext && isAwaitingVerification && payEmiState == null) viewModel.setStep(2)
    }
    // Only Success closes the dialog. On Loading or Error the dialog stays open, so the error
    // message shows inside it and the user can submit again.
    LaunchedEffect(payEmiState) {
        if (payEmiState is Resource.Success) {
            showModal = false
            viewModel.setStep(2)
        }
    }

    // The content lambda shows one of three states: an error, a loader, or the screen itself.
    Scaffold(
        topBar = {
            TopAppBar(
                title = PayNowStaticContent.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = PayNowStaticContent.backIcon)
                },
                actions = PayNowStaticContent.topBarAvatar,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceCard)
            )
        },
        containerColor = backgroundLight
    ) { innerPadding ->
        val current = summary
        // An error takes precedence over loading. Retry reloads only the payment context, not the
        // step or the payment history.
        contextError?.let {
            ErrorRetry(it, onRetry = { viewModel.loadPaymentContext(loanNo, initialInstallmentNo) }, modifier = Modifier.padding(innerPadding))
            return@Scaffold
        }
        // Copying summary into the local current lets it smart-cast to non-null after this check;
        // the early return also keeps the dialog hidden while loading.
        if (isLoadingContext || current == null) {
            LoadingBox(Modifier.padding(innerPadding))
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Half the bar while paying, all of it once submitted.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(borderGray, RoundedCornerShape(3.dp))
            ) {
                // Any step of 2 or more counts as submitted and fills the whole bar.
                if (currentStep >= 2) {
                    Box(Modifier.fillMaxSize().background(primaryNavy, RoundedCornerShape(3.dp)))
                } else {
                    PayNowStaticContent.halfProgressFill()
                }
            }
            // The summary card appears in both steps, above the action area.
            PaymentSummaryCard(current)
            if (currentStep >= 2) {
                // Each detail uses the device's pending record first, then the schedule's EMI
                // fields, then a dash. The EMI's paid amount is placed after the rupee sign as it
                // stands instead of going through rupees, and the amount finally falls back to the
                // summary's total payable.
                SubmittedCard(
                    installmentNumber = current.installmentNumber,
                    details = listOf(
                        "UTR" to (pending?.transactionReference ?: activeEmi?.transactionNo ?: "—"),
                        "Amount" to (pending?.let { rupees(it.amount) } ?: activeEmi?.paidAmount?.let { "₹$it" } ?: rupees(current.totalPayableAmount)),
                        "Method" to (pending?.paymentMethod ?: activeEmi?.paymentMode ?: "—"),
                        "Submitted On" to (pending?.submissionDate ?: activeEmi?.paymentDate ?: "—")
                    ),
                    onDone = onPaymentSuccess
                )
            } else {
                // The notice and the pay button appear only before submission.
                Surface(shape = RoundedCornerShape(12.dp), color = primaryContainer) {
                    PayNowStaticContent.paymentInfoNotice()
                }
                // Resetting phase before opening means each opening of the dialog starts at method
                // selection, even if it was closed during the payment step.
                Button(
                    onClick = {
                        phase = PaymentModalPhase.METHOD_SELECTION
                        showModal = true
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
                ) {
                    Text("Proceed to Pay ${rupees(current.totalPayableAmount)}", fontWeight = FontWeight.Bold)
                }
            }
        }

        if (showModal) {
            // onDismiss is ignored while the submission is Loading, so the dialog cannot be closed
            // mid-request. onSubmit reads the selected option at click time: "UPI" is recorded as
            // "UPI", and any other value, including none, is recorded as "UPI QR Code". The amount
            // is always the summary's total payable, and the instalment number falls back to the
            // summary when no EMI is active.
            PaymentModal(
                phase = phase,
                onPhaseChange = { phase = it },
                summary = current,
                viewModel = viewModel,
                onDismiss = { if (payEmiState !is Resource.Loading) showModal = false },
                onSubmit = { utr, proof ->
                    val option = viewModel.selectedPaymentOption.value
                    viewModel.submitPayment(
                        loanNo = loanNo,
                        transactionReference = utr,
                        amount = current.totalPayableAmount,
                        installmentId = activeEmi?.installmentId,
                        installmentNumber = activeEmi?.installmentNumber ?: current.installmentNumber,
                        paymentMethod = if (option == "UPI") "UPI" else "UPI QR Code",
                        proofBase64 = proof
                    )
                }
            )
        }
    }
}

/**
 * Draws a header with the product and account number, the breakdown rows, and the total in navy.
 * The Verified badge appears whatever the data contains.
 */
@Composable
private fun PaymentSummaryCard(summary: LoanPaymentSummary) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = CircleShape,
                    color = primaryBlue,
                    content = PayNowStaticContent.vehicleIcon
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) lets the text column take the free width, which pushes the badge to
                // the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(summary.loanProduct, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    Text(summary.loanAccountNo, fontSize = 12.sp, color = textSecondary)
                }
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = primaryContainer,
                    content = PayNowStaticContent.verifiedBadge
                )
            }
            HorizontalDivider(color = borderGray)
            SummaryRow("Customer", summary.customerName)
            SummaryRow("Installment", "Installment ${summary.installmentNumber} of ${summary.totalInstallments}")
            // A blank due date shows a dash instead of an empty value.
            SummaryRow("Due Date", summary.dueDate.ifBlank { "—" })
            SummaryRow("EMI Amount", rupees(summary.emiAmount))
            // The rate is placed in the label as its own string form, while the amounts go through
            // rupees.
            SummaryRow("Interest (${summary.interestRate}% p.a.)", rupees(summary.interestAmount))
            SummaryRow("Late Fine", rupees(summary.fineAmount))
            HorizontalDivider(color = borderGray)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Total Payable", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                Text(rupees(summary.totalPayableAmount), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = primaryNavy)
            }
        }
    }
}

/**
 * Used for the summary breakdown and for the submitted details. SpaceBetween puts the label at the
 * left edge and the value at the right.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 12.sp, color = textSecondary)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
    }
}

/**
 * Both toggles are remembered per card and start closed, so they reset whenever the card leaves
 * composition. Done only calls onDone; it changes no view-model state.
 */
@Composable
private fun SubmittedCard(installmentNumber: Int, details: List<Pair<String, String>>, onDone: () -> Unit) {
    var showDetails by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(Icons.Default.HourglassTop, null, tint = amberGold, modifier = Modifier.size(40.dp))
            Text("Payment Submitted", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Text(
                "Installment $installmentNumber is pending verification. It is marked paid once the payment is confirmed.",
                fontSize = 12.sp,
                color = textSecondary
            )
            OutlinedButton(
                onClick = { showDetails = !showDetails },
                modifier = Modifier.fillMaxWidth(),
                content = PayNowStaticContent.viewDetailsButtonContent
            )
            if (showDetails) {
                // Rows are drawn in the order the caller built the list.
                details.forEach { (label, value) -> SummaryRow(label, value) }
            }
            TextButton(onClick = { showHelp = !showHelp }, content = PayNowStaticContent.helpButtonText)
            if (showHelp) {
                Text(
                    "Raise a ticket from the Support tab quoting the UTR, and our team will check it against the bank statement.",
                    fontSize = 12.sp,
                    color = textSecondary
                )
            }
            Button(
                onClick = onDone,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
            ) {
                Text("Done")
            }
        }
    }
}

/**
 * The dialog's two phases are chosen by the caller's phase value. The selected method and the
 * UPI-launched flag live in the view model, while the UTR, its error and the proof are remembered
 * inside the dialog, so closing and reopening it clears them.
 */
@Suppress("DEPRECATION")
@Composable
private fun PaymentModal(
    phase: PaymentModalPhase,
    onPhaseChange: (PaymentModalPhase) -> Unit,
    summary: LoanPaymentSummary,
    viewModel: PaymentViewModel,
    onDismiss: () -> Unit,
    onSubmit: (utr: String, proofBase64: String?) -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val selectedOption by viewModel.selectedPaymentOption.collectAsState()
    val hasLaunchedUpi by viewModel.hasLaunchedUpi.collectAsState()
    val payEmiState by viewModel.payEmiState.collectAsState()
    var utr by remember { mutableStateOf("") }
    var utrError by remember { mutableStateOf<String?>(null) }
    var proofBase64 by remember { mutableStateOf<String?>(null) }
    // A cancelled pick returns a null uri, which clears any earlier proof. A stream that cannot be
    // opened also leaves null. Otherwise the whole file is read into memory and encoded with
    // NO_WRAP, so the string has no line breaks.
    val proofPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        proofBase64 = uri?.let { u ->
            context.contentResolver.openInputStream(u)?.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
        }
    }

    // Tapping outside or pressing back goes through onDismiss, which the caller blocks while a
    // submission is loading.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = surfaceCard) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (phase) {
                    PaymentModalPhase.METHOD_SELECTION -> {
                        Text("Choose Payment Method", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                        // The option keys are plain strings, and PayNowScreen's onSubmit compares
                        // against the same "UPI" literal, so renaming one breaks the method
                        // mapping.
                        MethodOption(Icons.Default.QrCode2, "QR Code", "Scan and pay with any UPI app", selectedOption == "QR_CODE") {
                            viewModel.setPaymentOption("QR_CODE")
                        }
                        MethodOption(Icons.Default.AccountBalanceWallet, "UPI", "Pay to our UPI ID from your UPI app", selectedOption == "UPI") {
                            viewModel.setPaymentOption("UPI")
                        }
                        // Continue does not require a selection. With none chosen, the payment
                        // step shows neither the QR icon nor the UPI button, only the payee rows
                        // and the UTR field.
                        Button(
                            onClick = { onPhaseChange(PaymentModalPhase.PAYMENT_FLOW) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
                        ) {
                            Text("Continue")
                        }
                    }
                    PaymentModalPhase.PAYMENT_FLOW -> {
                        Text("Pay ${rupees(summary.totalPayableAmount)}", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                        if (selectedOption == "QR_CODE") {
                            // This is the static QrCode2 vector, drawn at 96dp and centred.
                            Icon(Icons.Default.QrCode2, null, tint = textPrimary, modifier = Modifier.size(96.dp).align(Alignment.CenterHorizontally))
                        }
                        // Each row's copy button puts that row's own value on the clipboard.
                        listOf("UPI ID" to PAYEE_UPI_ID, "Payee" to PAYEE_NAME).forEach { (label, value) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(label, fontSize = 11.sp, color = textSecondary)
                                    Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
                                }
                                IconButton(
                                    onClick = { clipboard.setText(AnnotatedString(value)) },
                                    content = PayNowStaticContent.copyIcon
                                )
                            }
                        }
                        if (selectedOption == "UPI") {
                            // The link carries the UPI ID unencoded, the encoded payee name, the
                            // total formatted like rupees without the symbol, INR, and an encoded
                            // note. For example, a total of 2500 for instalment 3 gives am=2500.00
                            // and tn=EMI%203%20 followed by the account number. runCatching
                            // absorbs a failed launch, and the launched flag is set only when
                            // startActivity returns normally.
                            OutlinedButton(
                                onClick = {
                                    val uri = Uri.parse(
                                        "upi://pay?pa=$PAYEE_UPI_ID&pn=${Uri.encode(PAYEE_NAME)}&am=${String.format(Locale.US, "%.2f", summary.totalPayableAmount)}" +
                                            "&cu=INR&tn=${Uri.encode("EMI ${summary.installmentNumber} ${summary.loanAccountNo}")}"
                                    )
                                    // No UPI app installed leaves the UTR field to fill by hand.
                                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                                        .onSuccess { viewModel.setHasLaunchedUpi(true) }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The flag lives in the view model, so the "Again" label persists
                                // after the dialog is closed and reopened.
                                Text(if (hasLaunchedUpi) "Open UPI App Again" else "Open UPI App")
                            }
                        }
                        // Any edit clears the validation error straight away.
                        OutlinedTextField(
                            value = utr,
                            onValueChange = {
                                utr = it
                                utrError = null
                            },
                            label = { Text("Transaction Reference (UTR)") },
                            singleLine = true,
                            isError = utrError != null,
                            supportingText = utrError?.let { { Text(it) } },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The green border is the only sign that a proof is attached; the file
                        // name is not shown.
                        OutlinedButton(
                            onClick = { proofPicker.launch("image/*") },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.dp, if (proofBase64 != null) emeraldGreen else borderGray)
                        ) {
                            Text(if (proofBase64 != null) "Payment Proof Attached" else "Attach Payment Proof (optional)", fontSize = 12.sp)
                        }
                        (payEmiState as? Resource.Error)?.let {
                            // This text stays until payEmiState changes, even after the UTR is
                            // edited.
                            Text(it.message, color = errorRed, fontSize = 12.sp)
                        }
                        // isBlank treats a whitespace-only entry as empty, and only the trimmed
                        // value is passed on. Disabling the button during Loading stops a second
                        // submission while the first is in flight.
                        Button(
                            onClick = {
                                if (utr.isBlank()) {
                                    utrError = "Enter the transaction reference (UTR) of your payment"
                                } else {
                                    onSubmit(utr.trim(), proofBase64)
                                }
                            },
                            enabled = payEmiState !is Resource.Loading,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
                        ) {
                            if (payEmiState is Resource.Loading) {
                                CircularProgressIndicator(color = surfaceCard, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                            } else {
                                Text("Submit Payment")
                            }
                        }
                        // The dialog stays composed when it goes back, so the typed UTR and
                        // attached proof survive a change of method.
                        TextButton(onClick = { onPhaseChange(PaymentModalPhase.METHOD_SELECTION) }) {
                            Text("Change Method", color = textSecondary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The selected flag switches the container, border and icon tint together. The click handler only
 * reports the choice, and the caller decides what is selected.
 */
@Composable
private fun MethodOption(icon: ImageVector, title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (selected) primaryContainer else surfaceCard,
        border = BorderStroke(1.dp, if (selected) primaryBlue else borderGray),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = if (selected) primaryBlue else textSecondary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                Text(subtitle, fontSize = 11.sp, color = textSecondary)
            }
        }
    }
}
