/*
 * Draws the sign-in flow and its branch-choice step. LoginScreen collects three view-model flows
 * (login state, available branches and branch-assign state) and shows either the mobile/password
 * form or BranchSelection, depending on whether the branch list is empty. A successful login
 * finishes the flow at once only when no branches are offered. Otherwise the user picks a branch,
 * assignBranch runs, and the flow finishes when that assignment succeeds. The shared field, banner
 * and button helpers give both steps the same outlined, navy-accented look.
 */
package com.example.swiftloan.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.R
import com.example.swiftloan.data.model.BranchDto
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.AuthViewModel

/**
 * onLoginSuccess can be called from either effect below: after a login that offers no branches, or
 * after a branch assignment succeeds. A caller that navigates away in it leaves the screen on the
 * first success.
 */
@Composable
fun LoginScreen(viewModel: AuthViewModel, onLoginSuccess: () -> Unit, onRegisterClick: () -> Unit) {
    val loginState by viewModel.loginState.collectAsState()
    val branches by viewModel.availableBranches.collectAsState()
    val branchAssignState by viewModel.branchAssignState.collectAsState()

    // Mobile and password use rememberSaveable, so they survive rotation and process recreation.
    // formError uses plain remember, so a local validation message is lost on rotation.
    var mobile by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var formError by remember { mutableStateOf<String?>(null) }

    // The branch list is read from the view model, not from the collected state: both are set in
    // the same step, but the collected copy of the list may arrive a frame after the login state.
    LaunchedEffect(loginState) {
        // The effect is keyed on loginState, so it reruns only when the state value changes. A
        // success that comes with branches does nothing here, and the branch picker is shown
        // instead.
        if (loginState is Resource.Success && viewModel.availableBranches.value.isEmpty()) onLoginSuccess()
    }
    // Keyed on branchAssignState. Only a transition to Success completes the flow, while Loading
    // and Error stay on the picker.
    LaunchedEffect(branchAssignState) {
        if (branchAssignState is Resource.Success) onLoginSuccess()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundLight)
            .verticalScroll(rememberScrollState())
    ) {
        Image(
            painter = painterResource(id = R.drawable.login_hero_banner),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(160.dp)
        )

        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A non-empty branch list replaces the whole form, including the heading, fields,
            // error banner and register link, so the user cannot go back to editing credentials
            // from here.
            if (branches.isNotEmpty()) {
                // The picker hands back the chosen branch code, which is passed straight to
                // assignBranch.
                BranchSelection(branches, branchAssignState) { viewModel.assignBranch(it) }
            } else {
                Column {
                    Text("Welcome back", color = primaryNavy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("Log in to manage your loans", color = textSecondary, fontSize = 14.sp)
                }

                // Input is reduced to digits and cut to 10 characters. For example, pasting "+1
                // (555) 123-4567" gives "15551234567" and then "1555123456", which keeps the
                // prefix digit and drops the last one.
                AuthTextField(
                    value = mobile,
                    onValueChange = { mobile = it.filter(Char::isDigit).take(10) },
                    label = "Mobile Number",
                    icon = Icons.Default.Phone,
                    keyboardType = KeyboardType.Phone
                )
                PasswordField(value = password, onValueChange = { password = it }, label = "Password")

                // A form error from the screen's own check takes the place of the server's message.
                val message = formError ?: (loginState as? Resource.Error)?.message
                if (message != null) ErrorBanner(message)

                AuthButton(text = "Login", isLoading = loginState is Resource.Loading) {
                    // Only blankness is checked. A mobile number of any length from 1 to 10 digits
                    // reaches the view model. Each tap recomputes formError, so fixing the fields
                    // and tapping again clears the local message.
                    formError = if (mobile.isBlank() || password.isBlank()) "Please enter your mobile number and password" else null
                    // login is called only when the local check passed. Otherwise no request is
                    // made and loginState keeps its previous value.
                    if (formError == null) viewModel.login(mobile, password)
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("New to SwiftLoan?", color = textSecondary, fontSize = 14.sp)
                    TextButton(onClick = onRegisterClick) {
                        Text("Register", color = primaryBlue, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of the login or register form while the server waits for a branch choice. The
 * branches come from the server, matched by the customer's PIN code, district or state.
 */
@Composable
internal fun BranchSelection(branches: List<BranchDto>, assignState: Resource<Any>?, onConfirm: (String) -> Unit) {
    // Holds the chosen branchCode, or null before any choice. It is saveable, so the choice
    // survives rotation.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Choose your branch", color = primaryNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Your loans will be handled by the branch you choose.", color = textSecondary, fontSize = 14.sp)

        // Rows are matched by branchCode, so if two branches share a code, selecting one
        // highlights both.
        branches.forEach { branch ->
            val isSelected = branch.branchCode == selected
            // A tap on the row and a tap on the radio button both set the same selection, so
            // either one selects the branch.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isSelected) primaryContainer else surfaceCard, RoundedCornerShape(12.dp))
                    .border(1.dp, if (isSelected) primaryBlue else borderGray, RoundedCornerShape(12.dp))
                    .clickable { selected = branch.branchCode }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = isSelected,
                    onClick = { selected = branch.branchCode },
                    colors = RadioButtonDefaults.colors(selectedColor = primaryNavy)
                )
                Column {
                    Text(branch.displayName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // The address line appears only when address is non-null. An empty string
                    // still renders an empty Text.
                    branch.address?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
                    // Null or blank parts are dropped before joining. With district "North", state
                    // null and an empty PIN, the line reads "North". With all three blank it
                    // renders as an empty string.
                    Text(
                        listOf(branch.district, branch.state, branch.effectivePinCode).filter { !it.isNullOrBlank() }.joinToString(", "),
                        color = textMuted,
                        fontSize = 12.sp
                    )
                }
            }
        }

        // An assignment failure shows above the confirm button. The selection is kept, so the user
        // can confirm again.
        if (assignState is Resource.Error) ErrorBanner(assignState.message)

        // The button needs a selection and stays disabled while an assignment is loading.
        AuthButton(text = "Confirm Branch", isLoading = assignState is Resource.Loading, enabled = selected != null) {
            // The null check never fails while the button is enabled, but it keeps the lambda from
            // passing a null code.
            selected?.let(onConfirm)
        }
    }
}

/**
 * A single-line outlined field used by the auth screens. keyboardType only picks the soft keyboard
 * and does not restrict what can be typed, so callers filter input themselves, as LoginScreen does
 * for the mobile number.
 */
@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false
) {
    // The placeholder slot is given a lambda only when placeholder is non-null, so no empty
    // placeholder is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 13.sp) },
        placeholder = placeholder?.let { { Text(it, fontSize = 13.sp) } },
        leadingIcon = { Icon(icon, contentDescription = null, tint = primaryBlue) },
        supportingText = supportingText,
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = primaryNavy,
            cursorColor = primaryNavy,
            focusedLabelColor = primaryNavy
        )
    )
}

@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Visibility uses plain remember, so the password goes back to masked after a configuration
    // change.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 13.sp) },
        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = primaryBlue) },
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon and its description show the action a tap will take: the crossed-eye
                // icon appears while the text is visible.
                Icon(
                    if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible) "Hide password" else "Show password",
                    tint = textMuted
                )
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = primaryNavy,
            cursorColor = primaryNavy,
            focusedLabelColor = primaryNavy
        )
    )
}

/**
 * A full-width tinted box for one error line. Callers decide when to show it, so it is absent, not
 * empty, when there is no message.
 */
@Composable
internal fun ErrorBanner(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = errorContainer
    ) {
        Text(message, modifier = Modifier.padding(12.dp), color = errorRed, fontSize = 13.sp)
    }
}

/**
 * The button stays disabled while loading, so a second tap cannot send the request twice.
 */
@Composable
internal fun AuthButton(text: String, isLoading: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The fixed 50dp height keeps the button the same size when the spinner replaces the label.
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = primaryNavy)
    ) {
        // While loading, the spinner replaces the text entirely, so the label is not read out
        // during that time.
        if (isLoading) {
            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
        } else {
            Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
