/*
 * Shows the processing status of one loan application, fetched through LoanRepository, as a
 * loading spinner, an error panel with retry, or a scrolling list of cards.
 * ApplicationStatusScreen owns the fetch state and picks which branch to draw. On success it
 * builds an optional rejection card, an ApplicationSummaryCard and a vertical timeline drawn with
 * one StageTimelineItem per stage. The timeline uses the stages returned by the backend when that
 * list has entries, and otherwise derives seven stages from the application's currentStatus text.
 * Every fetch first resets the state to loading, so the spinner replaces the content until the
 * repository returns.
 */
package com.example.swiftloan.ui.screens.status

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.model.ApplicationDetailDto
import com.example.swiftloan.data.model.ApplicationStatusResponseData
import com.example.swiftloan.data.model.StageDto
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.theme.*
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen; applicationNo goes to the repository as it is, null included,
 * and onBackClick is wired only to the top bar's back icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplicationStatusScreen(
    applicationNo: String?,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // remember with no keys builds the repository once and reuses it across recompositions while
    // this screen stays in composition.
    val repository = remember { LoanRepository(context) }
    val scope = rememberCoroutineScope()
    
    // Starts as Loading so the first frame shows the spinner before the initial fetch has begun;
    // every branch of the when below reads this one value.
    var statusState by remember { mutableStateOf<Resource<ApplicationStatusResponseData>>(Resource.Loading) }

    // Shared by the initial load, the refresh icon and the error panel's retry button; each call
    // launches a new coroutine in the screen's remembered scope.
    fun fetchData() {
        scope.launch {
            // Resetting to Loading before the suspend call hides stale content or an old error
            // while the request runs; the repository's result, success or error, then replaces it.
            statusState = Resource.Loading
            statusState = repository.getApplicationStatus(applicationNo)
        }
    }

    // Runs on first composition and again whenever applicationNo changes, so opening the screen
    // for a different application starts a fresh fetch.
    LaunchedEffect(applicationNo) {
        fetchData()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { fetchData() }) {
                        // Refresh icon, clickable in every state, including while a load is
                        // already showing.
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceCard)
            )
        },
        containerColor = backgroundLight
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Copying the delegated state into a local val lets the smart cast to Loading, Error
            // or Success hold inside each branch.
            when (val state = statusState) {
                is Resource.Loading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = primaryNavy)
                    }
                }
                is Resource.Error -> {
                    // Error panel centred on the screen, showing the repository's message text.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(Icons.Default.ErrorOutline, null, modifier = Modifier.size(48.dp), tint = errorRed)
                        Spacer(Modifier.height(12.dp))
                        Text(state.message, color = errorRed, fontSize = 14.sp)
                        Spacer(Modifier.height(16.dp))
                        // Retry repeats the same fetch with the same applicationNo.
                        Button(onClick = { fetchData() }) {
                            Text("Retry Fetch")
                        }
                    }
                }
                is Resource.Success -> {
                    val data = state.data
                    val app = data.application
                    
                    // A successful response can still carry no application; that case shows a
                    // plain message instead of the cards.
                    if (app == null) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("No application found.", color = textSecondary)
                        }
                    } else {
                        // Items in order: top spacer, rejection card when the status mentions a
                        // rejection, summary card, spacer, timeline card, bottom spacer; the 16 dp
                        // spacing goes between each pair of them.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            item { Spacer(Modifier.height(8.dp)) }

                            // Reason Card if Rejected
                            if (app.currentStatus.contains("Reject", ignoreCase = true)) {
                                // Shown whenever currentStatus contains "reject" in any letter
                                // case, e.g. "Rejected" or "REJECTED BY BRANCH"; the reason line
                                // below is added only if rejectionReason has non-blank text.
                                item {
                                    Card(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(14.dp),
                                        colors = CardDefaults.cardColors(containerColor = errorContainer)
                                    ) {
                                        Column(modifier = Modifier.padding(16.dp)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(Icons.Default.Cancel, null, tint = errorRed)
                                                Spacer(Modifier.width(8.dp))
                                                Text("Application Rejected", color = errorRed, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                            }
                                            if (!app.rejectionReason.isNullOrBlank()) {
                                                Spacer(Modifier.height(8.dp))
                                                Text("Reason: ${app.rejectionReason}", color = errorRed, fontSize = 13.sp)
                                            }
                                        }
                                    }
                                }
                            }

                            // Application Summary Card
                            item {
                                // Summary card with reference number, status chip, amount,
                                // category, tenure and optional branch and date lines.
                                ApplicationSummaryCard(app)
                            }

                            item { Spacer(Modifier.height(4.dp)) }

                            // Dynamic timeline stages synchronized with status
                            val cleanStatus = app.currentStatus.trim().lowercase()
                            // cleanStatus is currentStatus trimmed and lowercased, so " Approved "
                            // compares as "approved"; the list membership checks below need an
                            // exact match against this value.
                            val isRejected = cleanStatus.contains("reject")
                            val isSubmitted = true
                            // Branch assignment counts as done if either branch field has text or
                            // the status is anything but submitted or draft; for example "Draft"
                            // with a branch name still marks it done, while "Submitted" with both
                            // branch fields blank leaves it pending.
                            val isBranchAssigned = !app.branchCode.isNullOrBlank() ||
                                    !app.branchName.isNullOrBlank() ||
                                    cleanStatus !in listOf("submitted", "draft")
                            // Each later flag lists the statuses at or past that stage. Traced for
                            // "credit check": branch verified and documents verified are true,
                            // while credit checked, approved and further processing are false.
                            val isBranchVerified = cleanStatus in listOf(
                                "branch verified", "document verification", "credit check",
                                "approved", "sanctioned", "disbursed", "active"
                            )
                            // "document verified" or "documents verified" sets this flag, but
                            // neither is in the branch verified list, so for those statuses the
                            // timeline shows document verification done while branch verification
                            // stays pending.
                            val isDocVerified = cleanStatus in listOf(
                                "document verified", "documents verified", "credit check",
                                "approved", "sanctioned", "disbursed", "active"
                            )
                            // Matches only the listed statuses; the wording "credit check" is not
                            // among them, so that status leaves this stage pending.
                            val isCreditChecked = cleanStatus in listOf(
                                "credit checked", "credit approved", "approved",
                                "sanctioned", "disbursed", "active"
                            )
                            // Traced for "sanctioned": every stage up to and including approval is
                            // true and further processing is false, since that list holds only
                            // "disbursed", "active" and "completed".
                            val isApproved = cleanStatus in listOf(
                                "approved", "sanctioned", "disbursed", "active"
                            )
                            // "completed" appears only in this list, so a "completed" status marks
                            // submitted, branch assignment (not submitted or draft) and this last
                            // stage done while the stages between stay pending.
                            val isFurtherProcessing = cleanStatus in listOf(
                                "disbursed", "active", "completed"
                            )

                            // Fallback timeline of seven stages; on rejection the approval stage
                            // is relabelled "Application Rejected" and counted as completed, so it
                            // draws with the same green check as an approval.
                            val defaultStages = listOf(
                                StageDto("Submitted", "Loan Submitted", isSubmitted),
                                StageDto("Branch Assignment", "Branch Assignment", isBranchAssigned),
                                StageDto("Branch Verification", "Branch Verification", isBranchVerified),
                                StageDto("Document Verification", "Document Verification", isDocVerified),
                                StageDto("Credit Check", "Credit Check Assessment", isCreditChecked),
                                StageDto("Approval", if (isRejected) "Application Rejected" else "Approval / Sanction", isApproved || isRejected),
                                StageDto("Disbursement", "Further Loan Processing", isFurtherProcessing)
                            )

                            // Use backend stages only if populated, otherwise fallback
                            val stagesToShow = if (data.stages.isNotEmpty()) data.stages else defaultStages

                            // Single card holding the whole timeline; whether the stages come from
                            // the backend or from the fallback above, they are drawn in list
                            // order.
                            item {
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(16.dp),
                                    colors = CardDefaults.cardColors(containerColor = surfaceCard)
                                ) {
                                    Column(
                                        modifier = Modifier.padding(18.dp)
                                    ) {
                                        // Only the final stage is flagged as last, so it gets no
                                        // connector line and no bottom spacer.
                                        stagesToShow.forEachIndexed { index, stage ->
                                            StageTimelineItem(stage, isLast = index == stagesToShow.lastIndex)
                                        }
                                    }
                                }
                            }

                            item { Spacer(Modifier.height(24.dp)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Read-only summary of one application; missing amount, category and tenure are replaced with
 * fixed fallbacks rather than hidden.
 */
@Composable
fun ApplicationSummaryCard(app: ApplicationDetailDto) {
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
                Column {
                    Text("Application Reference", fontSize = 11.sp, color = textSecondary)
                    Text(
                        text = app.applicationNo,
                        color = primaryNavy,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // Status Chip
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (app.currentStatus == "Approved") emeraldContainer else primaryContainer
                ) {
                    // The chip turns green only when currentStatus equals "Approved" exactly;
                    // other spellings such as "approved" or "Sanctioned" use the blue colours.
                    Text(
                        text = app.currentStatus,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (app.currentStatus == "Approved") emeraldGreen else primaryBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            HorizontalDivider(color = borderGray)
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    Text("Requested Amount", fontSize = 11.sp, color = textSecondary)
                    // A null amount renders as the rupee sign followed by a dash; a present value
                    // is interpolated as it is, with no number formatting applied here.
                    Text("₹${app.requestedAmount ?: "—"}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Column {
                    Text("Category", fontSize = 11.sp, color = textSecondary)
                    // A null category is shown as "Personal".
                    Text(app.categoryName ?: "Personal", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Column {
                    Text("Tenure", fontSize = 11.sp, color = textSecondary)
                    // A null tenure is shown as 12, giving "12 Mos".
                    Text("${app.tenure ?: 12} Mos", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            
            // The branch and date lines are left out when null or blank, unlike the three fields
            // above, which always render.
            if (!app.branchName.isNullOrBlank()) {
                Text("Assigned Branch: ${app.branchName}", fontSize = 12.sp, color = textSecondary)
            }
            if (!app.applicationDate.isNullOrBlank()) {
                Text("Submitted On: ${app.applicationDate}", fontSize = 12.sp, color = textMuted)
            }
        }
    }
}

/**
 * One row of the vertical timeline: a circular marker with an optional connector below it, and the
 * stage label with a status line to its right.
 */
@Composable
fun StageTimelineItem(
    stage: StageDto,
    isLast: Boolean
) {
    // The marker column and the label column sit side by side, aligned to the top, so the
    // connector hangs below the marker alongside the label text.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Timeline Indicator Column
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Check Ring / Indicator
            Surface(
                modifier = Modifier.size(28.dp),
                shape = CircleShape,
                color = if (stage.completed) emeraldGreen else surfaceSecondary,
                border = if (!stage.completed) CardDefaults.outlinedCardBorder() else null
            ) {
                // Completed stages get a white check on a green circle; pending ones get a small
                // muted dot on an outlined grey circle.
                Box(contentAlignment = Alignment.Center) {
                    if (stage.completed) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.White
                        )
                    } else {
                        Box(modifier = Modifier.size(8.dp).background(textMuted, CircleShape))
                    }
                }
            }
            
            // Line connecting down
            if (!isLast) {
                // The connector's colour follows only this stage's completion, so the line leaving
                // a completed stage is green even when the next stage is pending.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(36.dp)
                        .background(if (stage.completed) emeraldGreen else borderGray)
                )
            }
        }
        
        Spacer(Modifier.width(14.dp))
        
        // Labels Column
        Column(modifier = Modifier.padding(top = 2.dp)) {
            Text(
                text = stage.label,
                color = if (stage.completed) textPrimary else textSecondary,
                fontSize = 14.sp,
                fontWeight = if (stage.completed) FontWeight.Bold else FontWeight.Medium
            )
            // The status line has two values: any completed stage reads "Verified & Completed" and
            // any pending one "Pending action", whatever the stage is.
            Text(
                text = if (stage.completed) "Verified & Completed" else "Pending action",
                color = if (stage.completed) emeraldGreen else textMuted,
                fontSize = 12.sp
            )
            // Like the connector, the bottom spacer is left out on the last item, so the card's
            // own padding ends the list.
            if (!isLast) Spacer(Modifier.height(16.dp))
        }
    }
}
