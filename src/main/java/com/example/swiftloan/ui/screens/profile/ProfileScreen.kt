/*
 * Renders a read-only profile page from a CustomerDto handed in by the caller: a navy header with
 * emblem, name, phone and customer ID, then four card sections built by ProfileSection, then a
 * logout button. Nothing is fetched or edited here. The one action is logout, which sets a local
 * flag to disable the button and show a spinner, then calls AuthViewModel.logout and invokes
 * onLogoutSuccess from its callback. When customer is null the sections are replaced by a prompt
 * to log in again, while the header and the logout button still render.
 */
package com.example.swiftloan.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.R
import com.example.swiftloan.data.model.CustomerDto
import com.example.swiftloan.ui.theme.*
import com.example.swiftloan.ui.viewmodel.AuthViewModel

/**
 * Shows the customer saved at login. It is not refreshed from the server here, so it reflects the
 * last login or profile fetch.
 */
@Composable
fun ProfileScreen(customer: CustomerDto?, viewModel: AuthViewModel, onLogoutSuccess: () -> Unit) {
    // Kept with remember, so it is not saved across activity recreation; nothing here sets it back
    // to false, so once pressed the button stays disabled with a spinner until the logout callback
    // moves the user away.
    var loggingOut by remember { mutableStateOf(false) }

    // The outer column scrolls so that the sections and the logout button at the bottom stay
    // reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundLight)
            .verticalScroll(rememberScrollState())
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(primaryNavy)
                .padding(vertical = 24.dp, horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The emblem sits in a 72dp white circle with a 10dp inset; its null
            // contentDescription marks it as decorative for screen readers.
            Surface(shape = CircleShape, color = Color.White, modifier = Modifier.size(72.dp)) {
                Image(
                    painter = painterResource(id = R.drawable.ic_swiftloan_emblem),
                    contentDescription = null,
                    modifier = Modifier.padding(10.dp)
                )
            }
            Spacer(Modifier.height(12.dp))
            // ifBlank { null } turns an empty or whitespace-only name into null so the elvis
            // fallback applies; for example fullName "  " and a null customer both show "SwiftLoan
            // Customer".
            Text(
                text = customer?.fullName?.ifBlank { null } ?: "SwiftLoan Customer",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The phone line is left out when the number is null or blank; otherwise it gets a
            // fixed "+91 " prefix, so "9876543210" shows as "+91 9876543210".
            customer?.mobileNumber?.takeIf { it.isNotBlank() }?.let {
                Text("+91 $it", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
            }
            // Only a null ID hides this line; unlike name and phone there is no blank check.
            customer?.customerId?.let {
                Text("Customer ID: $it", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            }
        }

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (customer == null) {
                Text("No profile details saved. Please log in again.", color = textSecondary, fontSize = 14.sp)
            } else {
                // Each row pairs a label with a possibly null field; ProfileSection handles
                // missing values, so fields are passed exactly as stored.
                ProfileSection(
                    "Personal Details",
                    "Email" to customer.email,
                    "Date of Birth" to customer.dob,
                    "Gender" to customer.gender,
                    "Marital Status" to customer.maritalStatus,
                    "Father's Name" to customer.fatherName,
                    "Mother's Name" to customer.motherName
                )
                ProfileSection(
                    "Address",
                    "Address" to customer.address,
                    "District" to customer.district,
                    "State" to customer.state,
                    "PIN Code" to customer.pinCode
                )
                ProfileSection(
                    "KYC Details",
                    "Aadhaar" to customer.kycAadhaar,
                    "PAN" to customer.kycPan,
                    "Voter ID" to customer.voterId,
                    "Driving Licence" to customer.drivingLicence
                )
                ProfileSection(
                    "Bank Details",
                    "Bank Name" to customer.bankName,
                    "Account Number" to customer.bankAccNo,
                    "IFSC" to customer.bankIfsc
                )
            }

            // logout clears the session even when the server call fails, so the callback always
            // follows.
            OutlinedButton(
                onClick = {
                    loggingOut = true
                    viewModel.logout { onLogoutSuccess() }
                },
                enabled = !loggingOut,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = errorRed)
            ) {
                // The spinner replaces both icon and label while loggingOut is true; the fixed
                // 50dp height keeps the button from changing size.
                if (loggingOut) {
                    CircularProgressIndicator(color = errorRed, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                } else {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Log out", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Values that are null or blank are shown as "Not provided", so every section keeps its rows.
 */
@Composable
private fun ProfileSection(title: String, vararg rows: Pair<String, String?>) {
    // Every section uses the same card styling; the title and divider come before the rows.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = primaryNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            HorizontalDivider(color = borderGray)
            // Each Pair is destructured into label and value, and rows appear in the order of the
            // vararg arguments.
            rows.forEach { (label, value) ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The 0.4 and 0.6 weights split the row width, so a long value wraps within
                    // its 60% share, right-aligned, rather than pushing the label off screen.
                    Text(label, color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(0.4f))
                    // The colour test uses isNullOrBlank on the raw value, the same condition as
                    // the ifBlank fallback, so "Not provided" is always shown muted and real
                    // values always use textPrimary.
                    Text(
                        text = value?.ifBlank { null } ?: "Not provided",
                        color = if (value.isNullOrBlank()) textMuted else textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(0.6f)
                    )
                }
            }
        }
    }
}
