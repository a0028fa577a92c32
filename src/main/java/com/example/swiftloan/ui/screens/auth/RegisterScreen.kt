/*
 * Registration form that keeps every field in local saved state, checks the fields on submit and
 * hands a RegisterRequest to AuthViewModel.register. Once the mobile field holds ten digits, the
 * view model looks the number up; a positive answer marks the field and blocks submission. After a
 * successful registration the screen either calls onRegisterSuccess at once or, when the view
 * model has branches to offer, replaces the form with a branch picker and waits for
 * branchAssignState to succeed. The back arrow and the Login link both call onLoginClick.
 */
package com.example.swiftloan.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.R
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.components.StateDistrictDropdownFields
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.AuthViewModel

/**
 * Four view model flows drive the screen: registration result, mobile lookup, branches on offer
 * and branch assignment. The form values live only in this composable until submit.
 */
@Composable
fun RegisterScreen(viewModel: AuthViewModel, onRegisterSuccess: () -> Unit, onLoginClick: () -> Unit) {
    val registerState by viewModel.registerState.collectAsState()
    val mobileCheckState by viewModel.mobileCheckState.collectAsState()
    val branches by viewModel.availableBranches.collectAsState()
    val branchAssignState by viewModel.branchAssignState.collectAsState()

    // rememberSaveable keeps typed values across configuration changes. Gender starts at "Male"
    // and can only be set to a chip value, so it is never blank in the submit check.
    var fullName by rememberSaveable { mutableStateOf("") }
    var mobile by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var dob by rememberSaveable { mutableStateOf("") }
    var gender by rememberSaveable { mutableStateOf("Male") }
    var address by rememberSaveable { mutableStateOf("") }
    var state by rememberSaveable { mutableStateOf("") }
    var district by rememberSaveable { mutableStateOf("") }
    var pinCode by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    // Plain remember, so a validation message is dropped when the screen is recreated and only
    // returns on the next tap of Create Account.
    var formError by remember { mutableStateOf<String?>(null) }

    // A complete number is checked once; the answer is only shown while the field still holds it.
    LaunchedEffect(mobile) {
        // The effect restarts on every change to mobile but calls checkMobile only at exactly ten
        // digits. Typing a full number makes one call; deleting the last digit and typing it again
        // makes another.
        if (mobile.length == 10) viewModel.checkMobile(mobile)
    }
    // Ten digits and a Success result whose data has registered or exists set make the number
    // count as taken. A nine-digit value, a Loading result or an Error result gives false, so a
    // failed lookup never blocks submission.
    val mobileTaken = mobile.length == 10 &&
        (mobileCheckState as? Resource.Success)?.data?.let { it.registered || it.exists } == true

    // Same rule as Login: with a branch choice pending, success waits for the branch assignment.
    LaunchedEffect(registerState) {
        // The current availableBranches value is read when the effect runs rather than the
        // collected branches. A non-empty list leaves navigation to the branchAssignState effect
        // below.
        if (registerState is Resource.Success && viewModel.availableBranches.value.isEmpty()) onRegisterSuccess()
    }
    LaunchedEffect(branchAssignState) {
        if (branchAssignState is Resource.Success) onRegisterSuccess()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundLight)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onLoginClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = primaryNavy)
            }
            Image(
                painter = painterResource(id = R.drawable.ic_swiftloan_brand_header),
                contentDescription = null,
                modifier = Modifier.size(width = 160.dp, height = 32.dp)
            )
        }

        // While branches are on offer, the whole form is replaced and each choice goes to
        // assignBranch. The header row above stays.
        if (branches.isNotEmpty()) {
            BranchSelection(branches, branchAssignState) { viewModel.assignBranch(it) }
        } else {
            Column {
                Text("Open your account", color = primaryNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("All fields are required", color = textSecondary, fontSize = 13.sp)
            }

            AuthTextField(fullName, { fullName = it }, "Full Name", Icons.Default.Person)
            AuthTextField(
                value = mobile,
                onValueChange = { mobile = it.filter(Char::isDigit).take(10) },
                label = "Mobile Number",
                icon = Icons.Default.Phone,
                keyboardType = KeyboardType.Phone,
                isError = mobileTaken,
                supportingText = if (mobileTaken) {
                    { Text("This mobile number is already registered. Please log in.") }
                } else null
            )
            // Trimmed on every change, so leading and trailing spaces cannot be entered at all.
            AuthTextField(email, { email = it.trim() }, "Email", Icons.Default.Email, KeyboardType.Email)
            // Free text with only a format hint. It is trimmed on submit but not checked against
            // the pattern here.
            AuthTextField(dob, { dob = it }, "Date of Birth", Icons.Default.Cake, placeholder = "YYYY-MM-DD")

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf("Male", "Female", "Other").forEach { option ->
                    FilterChip(
                        selected = gender == option,
                        onClick = { gender = option },
                        label = { Text(option) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = primaryContainer,
                            selectedLabelColor = primaryNavy
                        )
                    )
                }
            }

            AuthTextField(address, { address = it }, "Address", Icons.Default.Home)
            StateDistrictDropdownFields(
                selectedState = state,
                onStateChange = { state = it },
                selectedDistrict = district,
                onDistrictChange = { district = it }
            )
            AuthTextField(
                value = pinCode,
                onValueChange = { pinCode = it.filter(Char::isDigit).take(6) },
                label = "PIN Code",
                icon = Icons.Default.PinDrop,
                keyboardType = KeyboardType.Number
            )
            PasswordField(password, { password = it }, "Password")
            PasswordField(confirmPassword, { confirmPassword = it }, "Confirm Password")

            // A local validation message wins over a server error. A server error stays visible
            // until registerState leaves Error.
            val message = formError ?: (registerState as? Resource.Error)?.message
            if (message != null) ErrorBanner(message)

            AuthButton(text = "Create Account", isLoading = registerState is Resource.Loading) {
                // Checks run in this order and only the first failure is shown. A blank field
                // together with mismatched passwords reports only "Please fill in all fields".
                // Whitespace-only input counts as blank.
                val fields = listOf(fullName, mobile, email, dob, gender, address, state, district, pinCode, password, confirmPassword)
                formError = when {
                    fields.any { it.isBlank() } -> "Please fill in all fields"
                    password != confirmPassword -> "Passwords do not match"
                    mobileTaken -> "This mobile number is already registered. Please log in."
                    else -> null
                }
                if (formError == null) {
                    // fullName, dob and address are trimmed here. Mobile and PIN are already
                    // digit-filtered and email is trimmed at input. Both passwords are sent
                    // exactly as typed.
                    viewModel.register(
                        RegisterRequest(
                            fullName = fullName.trim(),
                            mobileNumber = mobile,
                            email = email,
                            dob = dob.trim(),
                            gender = gender,
                            address = address.trim(),
                            district = district,
                            state = state,
                            pinCode = pinCode,
                            password = password,
                            confirmPassword = confirmPassword
                        )
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Already have an account?", color = textSecondary, fontSize = 14.sp)
                TextButton(onClick = onLoginClick) {
                    Text("Login", color = primaryBlue, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
