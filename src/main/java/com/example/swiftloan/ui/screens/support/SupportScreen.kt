/*
 * Builds a three-tab help screen (alerts, tickets, branch change), all reading from and acting
 * through one SupportViewModel. The selected tab index lives in the view model: SupportScreen
 * collects it, runs the matching loads whenever it changes and renders that tab's content, while a
 * shared SnackbarHost shows ticket outcomes. Each tab collects view model flows and renders by
 * Resource state (Loading, Error, Success) or by list emptiness; user actions call view model
 * methods and results flow back through the same state. Form inputs live in local remembered
 * state, and a finished ticket submission is cleared with resetStates once it has been reported.
 */
package com.example.swiftloan.ui.screens.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.model.BranchChangeRequestItemDto
import com.example.swiftloan.data.model.BranchDto
import com.example.swiftloan.data.model.NotificationDto
import com.example.swiftloan.data.model.TicketDto
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.components.StateDistrictDropdownFields
import com.example.swiftloan.ui.components.StatusChip
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.SupportViewModel
import kotlinx.coroutines.launch

/**
 * List order is the dropdown order, and the first entry is the default category of a new ticket.
 */
private val ticketCategories = listOf("General Inquiry", "Loan Application", "Payment Issue", "Account & KYC", "Technical Issue")

@Composable
fun SupportScreen(viewModel: SupportViewModel) {
    // The index is an Int where 0, 1 and 2 mean Alerts, Tickets and Branch; it is owned by the
    // view model, so another screen can preselect a tab before this one opens.
    val selectedTab by viewModel.selectedTab.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The composition-bound scope lets the non-suspending showMessage callback start showSnackbar,
    // which suspends until the snackbar is dismissed.
    val scope = rememberCoroutineScope()

    // Each tab loads its data whenever it is shown, including when Home preselects it.
    LaunchedEffect(selectedTab) {
        // The Branch tab needs two loads, the current assignment and the request history; branch
        // search results are not loaded here but by the search controls inside BranchTab.
        when (selectedTab) {
            0 -> viewModel.loadNotifications()
            1 -> viewModel.loadTickets()
            2 -> {
                viewModel.loadAssignedBranch()
                viewModel.loadBranchChangeHistory()
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = "Help & Support",
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp),
                color = textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // coerceIn clamps only the indicator position, so an index of 5 puts it under Branch,
            // matching the else branch below that renders BranchTab, though no Tab's selected flag
            // is then true and the effect above loads nothing.
            PrimaryTabRow(selectedTabIndex = selectedTab.coerceIn(0, 2), containerColor = surfaceCard) {
                // A tab click only updates the view model; the reload follows from the
                // LaunchedEffect keyed on the new index.
                listOf("Alerts", "Tickets", "Branch").forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { viewModel.selectTab(index) },
                        text = { Text(title, fontSize = 13.sp) }
                    )
                }
            }
            when (selectedTab) {
                0 -> NotificationsTab(viewModel)
                // Only the Tickets tab reports through snackbars; each message is launched in its
                // own coroutine and SnackbarHostState shows them one at a time.
                1 -> TicketsTab(viewModel, showMessage = { scope.launch { snackbarHostState.showSnackbar(it) } })
                else -> BranchTab(viewModel)
            }
        }
        // Placed after the Column inside the Box so snackbars draw over the tab content at the
        // bottom edge.
        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun NotificationsTab(viewModel: SupportViewModel) {
    val notifications by viewModel.notifications.collectAsState()
    // The unread count comes from its own flow rather than from counting the notifications list
    // here.
    val unreadCount by viewModel.unreadCount.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "$unreadCount unread",
                color = if (unreadCount > 0) primaryBlue else textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Disabled at zero unread; the header and cards change only once the view model's
            // flows emit updated values.
            TextButton(onClick = { viewModel.markNotificationsRead() }, enabled = unreadCount > 0) {
                Text("Mark all read")
            }
        }
        if (notifications.isEmpty()) {
            Text("No notifications yet.", modifier = Modifier.padding(20.dp), color = textSecondary, fontSize = 14.sp)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // notificationId is the item key, so cards keep their identity when the list is
                // reloaded; LazyColumn requires these keys to be unique.
                items(notifications, key = { it.notificationId }) { NotificationCard(it) }
            }
        }
    }
}

/**
 * Unread notifications sit on the blue container with a filled bell and a bold title; read ones
 * are plain cards with an outlined bell.
 */
@Composable
private fun NotificationCard(notification: NotificationDto) {
    // Only an isRead of exactly 0 counts as unread; any other value, such as 1, renders as read.
    val unread = notification.isRead == 0
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (unread) primaryContainer else surfaceCard)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = if (unread) Icons.Filled.Notifications else Icons.Outlined.Notifications,
                contentDescription = if (unread) "Unread" else "Read",
                modifier = Modifier.size(20.dp),
                tint = if (unread) primaryBlue else textMuted
            )
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(notification.title, color = textPrimary, fontSize = 14.sp, fontWeight = if (unread) FontWeight.Bold else FontWeight.Medium)
                Text(notification.message, color = textSecondary, fontSize = 12.sp)
                Text(notification.createdAt, color = textMuted, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun TicketsTab(viewModel: SupportViewModel, showMessage: (String) -> Unit) {
    val tickets by viewModel.tickets.collectAsState()
    val createTicketState by viewModel.createTicketState.collectAsState()
    // Subject, message and category survive configuration changes through rememberSaveable, while
    // refused uses remember and starts as false again after recreation.
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf(ticketCategories.first()) }
    // Set on each Submit press and never cleared on edit; the error highlights disappear only
    // because each one also checks whether its field is still blank.
    var refused by remember { mutableStateOf(false) }

    // A finished submission is reported once, then the one-shot state is cleared.
    LaunchedEffect(createTicketState) {
        // Success clears subject and message but keeps the chosen category; an Error shows the
        // Resource message as is; any other state returns early without showing or resetting
        // anything.
        val note = when (val state = createTicketState) {
            is Resource.Success -> {
                subject = ""
                message = ""
                "Ticket #${state.data.ticketId} created"
            }
            is Resource.Error -> state.message
            else -> return@LaunchedEffect
        }
        showMessage(note)
        // showMessage only launches the snackbar, so resetStates runs at once; the state change
        // re-keys this effect, which returns early unless the new state is Success or Error.
        viewModel.resetStates()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SupportCard {
            Text("Raise a Ticket", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = subject,
                onValueChange = { subject = it },
                label = { Text("Subject") },
                singleLine = true,
                isError = refused && subject.isBlank(),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                label = { Text("Message") },
                minLines = 3,
                isError = refused && message.isBlank(),
                modifier = Modifier.fillMaxWidth()
            )
            CategoryDropdown(category, onCategoryChange = { category = it })
            // For example, after a refused press with subject "Hi" and an empty message, this text
            // and the message highlight show; typing a message hides both without pressing again.
            if (refused && (subject.isBlank() || message.isBlank())) {
                Text("Please enter a subject and a message.", color = errorRed, fontSize = 12.sp)
            }
            // Blankness is checked on the untrimmed text and the values are trimmed before
            // sending, so "  Help " goes out as "Help"; the button is disabled while Loading so a
            // second tap cannot submit twice.
            Button(
                onClick = {
                    refused = subject.isBlank() || message.isBlank()
                    if (!refused) viewModel.createTicket(subject.trim(), message.trim(), category)
                },
                enabled = createTicketState !is Resource.Loading,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (createTicketState is Resource.Loading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Submit Ticket")
                }
            }
        }

        Text("Your Tickets", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Loading centres a spinner; Error shows the message with a Retry that calls loadTickets
        // again.
        when (val state = tickets) {
            is Resource.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = primaryNavy)
            is Resource.Error -> {
                Text(state.message, color = errorRed, fontSize = 13.sp)
                OutlinedButton(onClick = { viewModel.loadTickets() }) { Text("Retry") }
            }
            is Resource.Success -> if (state.data.isEmpty()) {
                Text("No tickets yet.", color = textSecondary, fontSize = 14.sp)
            } else {
                // Cards are added with forEach rather than a lazy list because this Column already
                // scrolls vertically, and a LazyColumn cannot be nested inside it.
                state.data.forEach { TicketCard(it) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryDropdown(category: String, onCategoryChange: (String) -> Unit) {
    // The field is read-only and ignores edits; the PrimaryNotEditable anchor makes a tap anywhere
    // on it open the menu.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = category,
            onValueChange = {},
            readOnly = true,
            label = { Text("Category") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
        )
        // Choosing an option reports it upward and closes the menu; the current category itself is
        // held by TicketsTab.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            ticketCategories.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onCategoryChange(option)
                        expanded = false
                    }
                )
            }
        }
    }
}

@Composable
private fun TicketCard(ticket: TicketDto) {
    SupportCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(ticket.subject, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Status is matched by case-insensitive substring, so "Closed" or "RESOLVED" gets the
            // green chip and "Open" or "In Progress" the blue one.
            val closed = ticket.status.contains("Close", ignoreCase = true) || ticket.status.contains("Resolve", ignoreCase = true)
            StatusChip(ticket.status, if (closed) emeraldGreen else primaryBlue, if (closed) emeraldContainer else primaryContainer)
        }
        // A null category is shown as "General Inquiry", and the date line is left out when
        // createdAt is null.
        Text("#${ticket.ticketId} • ${ticket.category ?: "General Inquiry"}", color = textSecondary, fontSize = 12.sp)
        ticket.createdAt?.let { Text(it, color = textMuted, fontSize = 11.sp) }
    }
}

@Composable
private fun BranchTab(viewModel: SupportViewModel) {
    val assignedBranch by viewModel.assignedBranch.collectAsState()
    val allBranches by viewModel.allBranches.collectAsState()
    val branchesForPincode by viewModel.branchesForPincode.collectAsState()
    val branchChangeState by viewModel.branchChangeState.collectAsState()
    val history by viewModel.branchChangeHistory.collectAsState()
    // remember with no keys reads the customer once when this tab enters composition; it only
    // seeds the state and district fields below.
    val customer = remember { viewModel.getCurrentCustomer() }
    // 0: PIN code, 1: state and district, 2: all branches
    var searchMode by rememberSaveable { mutableIntStateOf(0) }
    var pinCode by rememberSaveable { mutableStateOf("") }
    // orEmpty gives "" when the profile has no state, which keeps the State-mode Search button
    // disabled until one is chosen.
    var state by rememberSaveable { mutableStateOf(customer?.state.orEmpty()) }
    var district by rememberSaveable { mutableStateOf(customer?.district.orEmpty()) }
    // Held with plain remember and cleared on every mode switch and search start, so a branch
    // picked from an earlier result list cannot be submitted against new results.
    var selected by remember { mutableStateOf<BranchDto?>(null) }
    var reason by rememberSaveable { mutableStateOf("") }

    // Runs each time the change state changes; only Success clears the selection and reason,
    // leaving the search mode, PIN code and results as they were.
    LaunchedEffect(branchChangeState) {
        if (branchChangeState is Resource.Success) {
            selected = null
            reason = ""
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SupportCard {
            Text("Your Branch", color = textSecondary, fontSize = 11.sp)
            Text(assignedBranch?.displayName ?: "No branch assigned", color = primaryNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            assignedBranch?.address?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
        }

        SupportCard {
            Text("Request a Branch Change", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching mode clears the selection; only "All" loads at once, while PIN and
                // State wait for their Search buttons.
                listOf("PIN", "State", "All").forEachIndexed { index, label ->
                    FilterChip(
                        selected = searchMode == index,
                        onClick = {
                            searchMode = index
                            selected = null
                            if (index == 2) viewModel.loadAllBranches()
                        },
                        label = { Text(label, fontSize = 12.sp) }
                    )
                }
            }
            when (searchMode) {
                0 -> Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = pinCode,
                        onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) pinCode = it },
                        label = { Text("PIN Code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Enabled only at exactly 6 digits, which the input filter above guarantees
                    // are all numeric.
                    Button(
                        onClick = {
                            selected = null
                            viewModel.loadBranchesForPincode(pinCode)
                        },
                        enabled = pinCode.length == 6
                    ) { Text("Search") }
                }
                1 -> {
                    StateDistrictDropdownFields(
                        selectedState = state,
                        onStateChange = { state = it },
                        selectedDistrict = district,
                        onDistrictChange = { district = it },
                        stateLabel = "State",
                        districtLabel = "District / City"
                    )
                    // Only the state is required; district may be left blank when searching.
                    Button(
                        onClick = {
                            selected = null
                            viewModel.loadBranchesByLocation(state = state, district = district)
                        },
                        enabled = state.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Search") }
                }
            }

            // PIN and State modes both read branchesForPincode, while All reads allBranches; null
            // means no search has run yet, so nothing is drawn.
            when (val results = if (searchMode == 2) allBranches else branchesForPincode) {
                null -> {}
                is Resource.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = primaryNavy)
                is Resource.Error -> Text(results.message, color = errorRed, fontSize = 13.sp)
                is Resource.Success -> if (results.data.isEmpty()) {
                    Text("No branches found.", color = textSecondary, fontSize = 13.sp)
                } else {
                    // Selection and the "Current" mark compare branchCode rather than object
                    // identity, so they still match after the list is reloaded with new objects.
                    results.data.forEach { branch ->
                        BranchOption(
                            branch = branch,
                            isSelected = selected?.branchCode == branch.branchCode,
                            isCurrent = branch.branchCode == assignedBranch?.branchCode,
                            onSelect = { selected = branch }
                        )
                    }
                }
            }

            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("Reason for change") },
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    selected?.let { viewModel.requestBranchChange(it.effectivePinCode.ifBlank { pinCode }, reason.trim(), it.branchCode) }
                },
                enabled = selected != null && reason.isNotBlank() && branchChangeState !is Resource.Loading,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (branchChangeState is Resource.Loading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Request Branch Change")
                }
            }
            // The outcome text stays until branchChangeState changes again; nothing in this tab
            // resets it.
            when (val result = branchChangeState) {
                is Resource.Success -> Text(
                    "Request #${result.data.requestId} for ${result.data.requestedBranch?.displayName ?: "the branch"} submitted",
                    color = emeraldGreen,
                    fontSize = 12.sp
                )
                is Resource.Error -> Text(result.message, color = errorRed, fontSize = 12.sp)
                else -> {}
            }
        }

        Text("Change Requests", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // History is a plain list rather than a Resource, so this tab shows no loading or error
        // state for it, only the placeholder when it is empty.
        if (history.isEmpty()) {
            Text("No branch change requests yet.", color = textSecondary, fontSize = 14.sp)
        } else {
            history.forEach { BranchRequestCard(it) }
        }
    }
}

@Composable
private fun BranchOption(branch: BranchDto, isSelected: Boolean, isCurrent: Boolean, onSelect: () -> Unit) {
    // selectable with Role.RadioButton makes the whole row one click target and one radio item for
    // accessibility; the RadioButton's null onClick leaves clicks to the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isSelected, onClick = onSelect, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = isSelected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(branch.displayName, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The null address and a blank PIN are skipped before joining; address null with pin
            // "560001" gives "560001", and both missing give an empty line.
            Text(
                listOfNotNull(branch.address, branch.effectivePinCode.ifBlank { null }).joinToString(" • "),
                color = textSecondary,
                fontSize = 12.sp
            )
        }
        if (isCurrent) StatusChip("Current", emeraldGreen, emeraldContainer)
    }
}

@Composable
private fun BranchRequestCard(request: BranchChangeRequestItemDto) {
    SupportCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Falls back to the branch code when no name is present; the "From" line below does
            // the same.
            Text(
                request.requestedBranchName ?: request.requestedBranchCode,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // The first matching check wins, in the order approved, rejected, pending; any other
            // status gets the blue chip, and the status text is shown as given.
            when {
                request.isApproved() -> StatusChip(request.status, emeraldGreen, emeraldContainer)
                request.isRejected() -> StatusChip(request.status, errorRed, errorContainer)
                request.isPending() -> StatusChip(request.status, amberGold, AmberContainer)
                else -> StatusChip(request.status, primaryBlue, primaryContainer)
            }
        }
        Text("From ${request.currentBranchName ?: request.currentBranchCode}", color = textSecondary, fontSize = 12.sp)
        // The reason line shows whenever reason is non-null, even if empty, while the admin line
        // below also requires non-blank text.
        request.reason?.let { Text("Reason: $it", color = textSecondary, fontSize = 12.sp) }
        if (!request.adminMessage.isNullOrBlank()) {
            Text("Admin: ${request.adminMessage}", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        request.createdAt?.let { Text(it, color = textMuted, fontSize = 11.sp) }
    }
}

@Composable
private fun SupportCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
