/*
 * Drives a six-step loan application whose form state lives entirely in LoanApplicationViewModel.
 * The screen collects the view model's flows and shows the step that matches currentStep, and each
 * step writes user input straight back into those flows. The bottom bar's Next button calls
 * nextStep. On step 6 a true result triggers submitApplication, and when submitState reaches
 * Success the application number goes to onSubmissionSuccess. When the view model marks the
 * applicant as restricted, a notice replaces the form, the step counter and the bottom bar. The
 * document and selfie pickers encode files as Base64 before passing them to the view model.
 */
package com.example.swiftloan.ui.screens.apply

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.components.StateDistrictDropdownFields
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.LoanApplicationViewModel
import com.example.swiftloan.ui.viewmodel.LoanApplicationViewModel.AccountMatchState
import com.example.swiftloan.ui.viewmodel.UploadedDocInfo
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Indexed by currentStep - 1, so currentStep must stay within 1..6. Step 3, for example, shows
 * "KYC Details".
 */
private val STEP_TITLES = listOf(
    "Applicant Details", "Loan Details", "KYC Details", "Bank Account", "Documents", "Review & Submit"
)

/**
 * Product frequency codes and the labels the view model's calculator understands.
 */
private val FREQUENCY_CODES = mapOf("EMI" to "Monthly", "EWI" to "Weekly", "EDI" to "Daily")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplyLoanScreen(
    viewModel: LoanApplicationViewModel,
    initialCategoryId: Int?,
    onBackClick: () -> Unit,
    onSubmissionSuccess: (String) -> Unit
) {
    // Each collected value recomposes this screen when it changes. currentStep picks both the
    // top-bar title and the body shown below.
    val currentStep by viewModel.currentStep.collectAsState()
    val isRestricted by viewModel.isApplicationRestricted.collectAsState()
    val restrictionReason by viewModel.restrictionReason.collectAsState()
    val activeApplicationNo by viewModel.activeApplicationNo.collectAsState()
    val validationError by viewModel.validationError.collectAsState()
    val submitState by viewModel.submitState.collectAsState()

    // init already loaded the catalogue without a preselection; a category chosen on Home is
    // applied by loading again with its id.
    LaunchedEffect(initialCategoryId) {
        // Keyed on the id, so a later, different id loads again. A null id does nothing here.
        if (initialCategoryId != null) viewModel.loadCategoriesAndProducts(initialCategoryId)
    }
    // Keyed on submitState, so it runs once per change. Only Success navigates; Loading and Error
    // leave the user on this screen.
    LaunchedEffect(submitState) {
        (submitState as? Resource.Success)?.let { onSubmissionSuccess(it.data.applicationNo) }
    }
    // System back steps backwards only from step 2 onwards and never while restricted. Otherwise
    // it falls through to the normal back behaviour. The top bar's arrow follows the same rule but
    // calls onBackClick explicitly.
    BackHandler(enabled = currentStep > 1 && !isRestricted) { viewModel.previousStep() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Apply for Loan", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = primaryNavy)
                        if (!isRestricted) {
                            // Hidden while restricted. For step 4 this reads "Step 4 of 6 · Bank
                            // Account".
                            Text("Step $currentStep of 6 · ${STEP_TITLES[currentStep - 1]}", fontSize = 12.sp, color = textSecondary)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { if (currentStep > 1 && !isRestricted) viewModel.previousStep() else onBackClick() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceCard)
            )
        },
        bottomBar = {
            if (!isRestricted) {
                // The whole bar, including the validation message, exists only for an unrestricted
                // form, so its buttons need no restriction check of their own.
                Surface(color = surfaceCard, shadowElevation = 8.dp) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                        // Shows whatever message the view model last set, above the buttons, until
                        // the view model sets it back to null.
                        validationError?.let {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.ErrorOutline, null, tint = errorRed, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(it, color = errorRed, fontSize = 13.sp)
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedButton(
                                onClick = { if (currentStep > 1) viewModel.previousStep() else onBackClick() },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                // On step 1 the left button leaves the screen, so its label reads
                                // Cancel.
                                Text(if (currentStep > 1) "Back" else "Cancel")
                            }
                            // While the submission is Loading, the Next/Submit button is disabled,
                            // so a repeated tap cannot start a second submission.
                            val isSubmitting = submitState is Resource.Loading
                            Button(
                                onClick = {
                                    // On step 6 nextStep() only checks the declaration and
                                    // reports ready; submitting is then the view model's job.
                                    if (viewModel.nextStep() && currentStep == 6) viewModel.submitApplication()
                                },
                                enabled = !isSubmitting,
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
                            ) {
                                // A fixed 18dp spinner replaces the label, so the button keeps its
                                // size during submission.
                                if (isSubmitting) {
                                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                } else {
                                    Text(if (currentStep == 6) "Submit" else "Next")
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = backgroundLight
    ) { innerPadding ->
        if (isRestricted) {
            RestrictionNotice(
                reason = restrictionReason,
                activeApplicationNo = activeApplicationNo,
                modifier = Modifier.padding(innerPadding),
                // The signature has no status callback; Navigation's success callback already
                // opens the status route for a given number.
                onTrackApplication = onSubmissionSuccess,
                onBackClick = onBackClick
            )
        } else {
            // innerPadding comes before verticalScroll, so the scrolling content stays between the
            // two bars. The second padding then insets the form itself.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Progress is the step fraction: step 3 gives 0.5 and step 6 gives a full bar.
                LinearProgressIndicator(
                    progress = { currentStep / 6f },
                    modifier = Modifier.fillMaxWidth(),
                    color = primaryBlue,
                    trackColor = borderGray
                )
                // The else branch covers step 6, and any value outside 1..5 also shows the review.
                when (currentStep) {
                    1 -> ApplicantStep(viewModel)
                    2 -> LoanStep(viewModel)
                    3 -> KycStep(viewModel)
                    4 -> BankStep(viewModel)
                    5 -> DocumentsStep(viewModel)
                    else -> ReviewStep(viewModel)
                }
            }
        }
    }
}

/**
 * Shown instead of the form. reason and activeApplicationNo come straight from the view model, and
 * either may be null.
 */
@Composable
private fun RestrictionNotice(
    reason: String?,
    activeApplicationNo: String?,
    modifier: Modifier,
    onTrackApplication: (String) -> Unit,
    onBackClick: () -> Unit
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = AmberContainer)
        ) {
            Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.HourglassTop, null, tint = amberGold, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(10.dp))
                Text("New application not allowed", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // A null reason leaves the card with only its icon and title.
                Text(reason ?: "", color = textSecondary, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        // The track button appears only when an active application number is known, and a tap
        // passes that number on.
        if (activeApplicationNo != null) {
            Button(
                onClick = { onTrackApplication(activeApplicationNo) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
            ) {
                Text("Track Application $activeApplicationNo")
            }
        }
        TextButton(onClick = onBackClick) { Text("Go Back", color = primaryBlue) }
    }
}

/**
 * Every field binds directly to a view model flow, so input survives moving between steps for as
 * long as the view model lives.
 */
@Composable
private fun ApplicantStep(viewModel: LoanApplicationViewModel) {
    val state by viewModel.state.collectAsState()
    val district by viewModel.district.collectAsState()
    FormField(viewModel.fullName, "Full Name *")
    FormField(viewModel.fatherName, "Father's Name *")
    FormField(viewModel.motherName, "Mother's Name *")
    // Only the label states the expected format; the raw text goes to the view model unparsed.
    FormField(viewModel.dob, "Date of Birth * (YYYY-MM-DD)", KeyboardType.Number)
    ChoiceRow("Gender *", listOf("Male", "Female", "Other"), viewModel.gender)
    ChoiceRow("Marital Status *", listOf("Single", "Married", "Divorced", "Widowed"), viewModel.maritalStatus)
    FormField(viewModel.mobileNumber, "Mobile Number *", KeyboardType.Phone)
    FormField(viewModel.email, "Email (optional)", KeyboardType.Email)
    FormField(viewModel.pinCode, "PIN Code *", KeyboardType.Number)
    // A state change goes through onStateSelected so the view model can react to it, while the
    // district is written straight into its flow.
    StateDistrictDropdownFields(
        selectedState = state,
        onStateChange = viewModel::onStateSelected,
        selectedDistrict = district,
        onDistrictChange = { viewModel.district.value = it }
    )
    FormField(viewModel.address, "Residential Address *", singleLine = false)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LoanStep(viewModel: LoanApplicationViewModel) {
    val categories by viewModel.categories.collectAsState()
    val products by viewModel.products.collectAsState()
    val category by viewModel.selectedCategory.collectAsState()
    val product by viewModel.selectedProduct.collectAsState()
    // Read here rather than delegated, so this scope, and the calculator card below, recompose on each.
    val amount = viewModel.appliedAmount.collectAsState().value
    val tenure = viewModel.tenureMonths.collectAsState().value
    val frequency = viewModel.repaymentFrequency.collectAsState().value

    SectionLabel("Loan Category")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips match the current selection by id, so a reloaded category object still shows as
        // selected.
        categories.forEach { c ->
            FilterChip(
                selected = c.categoryId == category?.categoryId,
                onClick = { viewModel.selectCategory(c) },
                label = { Text(c.name) }
            )
        }
    }
    SectionLabel("Loan Product")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only products of the selected category are offered. With no category chosen the
        // comparison is against null, so every product that has a category id is hidden.
        products.filter { it.categoryId == category?.categoryId }.forEach { p ->
            FilterChip(
                selected = p.productId == product?.productId,
                onClick = { viewModel.selectProduct(p) },
                label = { Text(p.loanName) }
            )
        }
    }
    // Shown once a product is chosen, for example "14.5% p.a. · ₹10,000.00 to ₹200,000.00".
    product?.let {
        Text(
            "${it.interestRate}% p.a. · ${formatMoney(it.minAmountDouble)} to ${formatMoney(it.maxAmountDouble)}",
            fontSize = 12.sp,
            color = textSecondary
        )
    }

    // The text is kept locally so partial input such as "12." survives; the view model holds the
    // parsed amount and may reset it to the product minimum.
    var amountText by remember { mutableStateOf("") }
    // Keeps the text in step with the view model without overwriting what is being typed. After
    // the user types "12.", the parsed 12.0 equals the amount, so the text stays as typed. If the
    // view model then sets 5000.0, the text becomes "5000", and an amount of 0 shows an empty
    // field.
    LaunchedEffect(amount) {
        if (amountText.toDoubleOrNull() != amount) amountText = if (amount > 0) formatPlain(amount) else ""
    }
    // Any character other than a digit or a dot is dropped, so "1,500" becomes "1500". Text that
    // still fails to parse, such as "1.2.3", counts as an amount of 0.0.
    OutlinedTextField(
        value = amountText,
        onValueChange = { text ->
            amountText = text.filter { it.isDigit() || it == '.' }
            viewModel.appliedAmount.value = amountText.toDoubleOrNull() ?: 0.0
        },
        label = { Text("Loan Amount (₹) *") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth()
    )

    // The product's tenure string is used whenever it is non-null; otherwise the category's is
    // used. "6, 12,abc,24" gives chips for 6, 12 and 24 months, and a null in both places gives no
    // chips at all.
    val tenures = (product?.availableTenure ?: category?.tenureMonths).orEmpty()
        .split(",").mapNotNull { it.trim().toIntOrNull() }
    SectionLabel("Tenure")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tenures.forEach { t ->
            FilterChip(selected = t == tenure, onClick = { viewModel.tenureMonths.value = t }, label = { Text("$t months") })
        }
    }

    // Codes are trimmed and upper-cased before lookup, so "emi, EWI" gives Monthly and Weekly.
    // Unknown codes are dropped, and if none remain, Monthly is the only option.
    val frequencies = product?.repaymentFrequency.orEmpty().split(",")
        .mapNotNull { FREQUENCY_CODES[it.trim().uppercase()] }.ifEmpty { listOf("Monthly") }
    // When the product changes, a chosen frequency that the new product does not offer is replaced
    // by its first option. For example, Weekly becomes Monthly for a product that offers only EMI.
    LaunchedEffect(product) {
        if (viewModel.repaymentFrequency.value !in frequencies) viewModel.repaymentFrequency.value = frequencies.first()
    }
    SectionLabel("Repayment Frequency")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        frequencies.forEach { f ->
            FilterChip(selected = f == frequency, onClick = { viewModel.repaymentFrequency.value = f }, label = { Text(f) })
        }
    }
    FormField(viewModel.loanPurpose, "Purpose of Loan *")

    // The calculator getters are plain reads of the view model's flows, so they are read in this scope
    // and handed into the card.
    val frequencyLabel = viewModel.frequencyLabel
    val periodicEmi = viewModel.estimatedPeriodicEmi
    val installments = viewModel.installmentsCount
    val interestRate = viewModel.annualInterestRate
    val totalInterest = viewModel.totalInterestAmount
    val processingFee = viewModel.processingFeeAmount
    val totalPayable = viewModel.totalPayable
    // Every amount goes through formatMoney, so a periodic EMI of 4707.35 shows as ₹4,707.35.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = PrimaryContainer)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(frequencyLabel, fontSize = 12.sp, color = textSecondary)
            Text(formatMoney(periodicEmi), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = primaryNavy)
            Text("$installments instalments at $interestRate% p.a.", fontSize = 12.sp, color = textSecondary)
            HorizontalDivider(color = borderGray)
            SummaryRow("Total Interest", formatMoney(totalInterest))
            SummaryRow("Processing Fee", formatMoney(processingFee))
            SummaryRow("Total Payable", formatMoney(totalPayable))
        }
    }
}

/**
 * Values are stored exactly as typed; this step applies no format check.
 */
@Composable
private fun KycStep(viewModel: LoanApplicationViewModel) {
    FormField(viewModel.aadhaarNumber, "Aadhaar Number *", KeyboardType.Number)
    FormField(viewModel.panNumber, "PAN Number *")
    FormField(viewModel.voterId, "Voter ID (optional)")
    FormField(viewModel.drivingLicence, "Driving Licence (optional)")
}

@Composable
private fun BankStep(viewModel: LoanApplicationViewModel) {
    // Collected so accountMatchState, a plain getter, is re-read on every keystroke.
    viewModel.bankAccountNumber.collectAsState().value
    viewModel.confirmBankAccountNumber.collectAsState().value
    FormField(viewModel.bankName, "Bank Name *")
    FormField(viewModel.bankAccountNumber, "Account Number *", KeyboardType.Number)
    FormField(viewModel.confirmBankAccountNumber, "Confirm Account Number *", KeyboardType.Number)
    // The three-way state is derived in the view model from both account fields, and EMPTY adds no
    // line.
    when (viewModel.accountMatchState) {
        AccountMatchState.MATCHED -> Text("Account numbers match", color = emeraldGreen, fontSize = 12.sp)
        AccountMatchState.MISMATCHED -> Text("Account numbers do not match", color = errorRed, fontSize = 12.sp)
        AccountMatchState.EMPTY -> {}
    }
    FormField(viewModel.bankIfsc, "IFSC Code *")
}

/**
 * Lists the view model's document slots and uploads a file into whichever slot the user tapped.
 */
@Composable
private fun DocumentsStep(viewModel: LoanApplicationViewModel) {
    val context = LocalContext.current
    val documents by viewModel.documents.collectAsState()
    // The tapped slot's id is remembered across the picker launch. rememberSaveable keeps it if
    // the activity is recreated while the picker is open, so the result still lands in the right
    // slot.
    var pickingDocId by rememberSaveable { mutableStateOf<String?>(null) }
    // A cancelled pick gives a null uri and changes nothing. Otherwise the whole file is read into
    // memory and Base64-encoded without line breaks. If the stream cannot be opened, the uri and
    // name are still recorded, with null content.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val docId = pickingDocId
        if (uri != null && docId != null) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            viewModel.setDocumentUri(docId, uri, bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }, displayName(context, uri))
        }
    }
    Text("Upload clear copies of the following documents.", fontSize = 13.sp, color = textSecondary)
    // One row per slot. Upload records the slot id before launching the picker for any file type,
    // and Remove clears that slot by id.
    documents.forEach { doc ->
        DocumentRow(
            doc = doc,
            onUpload = {
                pickingDocId = doc.id
                picker.launch("*/*")
            },
            onRemove = { viewModel.removeDocument(doc.id) }
        )
    }
}

@Composable
private fun DocumentRow(doc: UploadedDocInfo, onUpload: () -> Unit, onRemove: () -> Unit) {
    // A slot counts as filled when it has either a uri or encoded content.
    val uploaded = doc.uri != null || doc.base64 != null
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (uploaded) Icons.Default.CheckCircle else Icons.Default.Description,
                null,
                tint = if (uploaded) emeraldGreen else textMuted
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Mandatory slots get a trailing asterisk, matching the required-field labels
                // elsewhere in the form.
                Text(doc.title + if (doc.isMandatory) " *" else "", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
                // A filled slot with no file name still shows "Uploaded".
                Text(if (uploaded) doc.fileName ?: "Uploaded" else "Not uploaded", fontSize = 12.sp, color = textSecondary)
            }
            if (uploaded) {
                TextButton(onClick = onRemove) { Text("Remove", color = errorRed) }
            } else {
                TextButton(onClick = onUpload) { Text("Upload", color = primaryBlue) }
            }
        }
    }
}

/**
 * Only the product, the agreement and the selfie are collected. The summary values are read
 * directly from their flows on each recomposition, so they show what was entered on earlier steps.
 */
@Composable
private fun ReviewStep(viewModel: LoanApplicationViewModel) {
    val context = LocalContext.current
    val product by viewModel.selectedProduct.collectAsState()
    val agreed by viewModel.confirmAgreed.collectAsState()
    val selfie by viewModel.selfieBitmap.collectAsState()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel("Application Summary")
            SummaryRow("Applicant", viewModel.fullName.value)
            SummaryRow("Mobile", viewModel.mobileNumber.value)
            SummaryRow("Product", product?.loanName ?: "—")
            SummaryRow("Amount", formatMoney(viewModel.appliedAmount.value))
            SummaryRow("Tenure", "${viewModel.tenureMonths.value} months · ${viewModel.repaymentFrequency.value}")
            SummaryRow(viewModel.frequencyLabel, formatMoney(viewModel.estimatedPeriodicEmi))
            SummaryRow("Total Payable", formatMoney(viewModel.totalPayable))
            HorizontalDivider(color = borderGray)
            // Aadhaar, PAN and the account number appear in the view model's masked form rather
            // than as typed.
            SummaryRow("Aadhaar", viewModel.maskedAadhaar)
            SummaryRow("PAN", viewModel.maskedPan)
            SummaryRow("Bank", viewModel.bankName.value)
            SummaryRow("Account", viewModel.maskedBankAccount)
            // Shown trimmed and upper-cased, so " abcd0123456 " reads "ABCD0123456".
            SummaryRow("IFSC", viewModel.bankIfsc.value.trim().uppercase())
        }
    }

    // A device camera gives a preview bitmap; without one the selfie is picked as an image.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // The preview contract returns a small bitmap, or null when the user backs out, in which case
    // no selfie is stored.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { viewModel.setSelfie(it, it.toBase64()) }
    }
    // A non-image or unreadable file decodes to null, and the current selfie is then left
    // unchanged.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
            ?.let { viewModel.setSelfie(it, it.toBase64()) }
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SectionLabel("Selfie Verification *")
            Spacer(Modifier.height(8.dp))
            // Copied to a local so the null check can smart-cast; a delegated state property
            // cannot be smart-cast.
            val current = selfie
            if (current != null) {
                Image(
                    bitmap = current.asImageBitmap(),
                    contentDescription = "Selfie",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(96.dp).clip(CircleShape)
                )
            } else {
                Icon(Icons.Default.PhotoCamera, null, tint = textMuted, modifier = Modifier.size(48.dp))
            }
            Row {
                // Whether to use the camera or the gallery was decided once, by the remembered
                // camera check above.
                TextButton(onClick = { if (hasCamera) camera.launch(null) else imagePicker.launch("image/*") }) {
                    Text(if (current == null) "Take Selfie" else "Retake", color = primaryBlue)
                }
                if (current != null) {
                    TextButton(onClick = viewModel::clearSelfie) { Text("Remove", color = errorRed) }
                }
            }
        }
    }

    // The whole row is the toggle target, and the Checkbox has no handler of its own, so a tap
    // anywhere flips the agreement exactly once.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = agreed, role = Role.Checkbox, onValueChange = { viewModel.confirmAgreed.value = it }),
        verticalAlignment = Alignment.Top
    ) {
        Checkbox(checked = agreed, onCheckedChange = null, modifier = Modifier.padding(top = 2.dp, end = 8.dp))
        Text(
            "I declare that the information given is true and complete, and I accept the Terms & Conditions.",
            fontSize = 13.sp,
            color = textPrimary
        )
    }
}

/**
 * A two-way binding: it shows the flow's current text and writes each edit back unchanged, leaving
 * any trimming or validation to the view model.
 */
@Composable
private fun FormField(
    flow: MutableStateFlow<String>,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true
) {
    val value by flow.collectAsState()
    OutlinedTextField(
        value = value,
        onValueChange = { flow.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceRow(label: String, options: List<String>, flow: MutableStateFlow<String>) {
    val selected by flow.collectAsState()
    SectionLabel(label)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { flow.value = option }, label = { Text(option) })
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = textSecondary)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
    }
}

/**
 * Fixed US grouping and two decimals, so 125000.5 becomes "₹125,000.50" whatever the device
 * locale.
 */
private fun formatMoney(value: Double) = "₹" + String.format(Locale.US, "%,.2f", value)

/**
 * A whole number drops its decimal part, so 5000.0 gives "5000", while 12.5 stays "12.5".
 */
private fun formatPlain(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Asks the content provider for the display name. A null cursor, an empty cursor or a null name
 * all fall back to the uri's last path segment, which may itself be null.
 */
private fun displayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment

/**
 * Compresses to JPEG at quality 80, then encodes as Base64 without line breaks, giving one
 * continuous string for the selfie.
 */
private fun Bitmap.toBase64(): String {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 80, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
