package com.example.swiftloan.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.data.model.CustomerDto
import com.example.swiftloan.ui.viewmodel.AuthViewModel

@Composable
fun ProfileScreen(customer: CustomerDto?, viewModel: AuthViewModel, onLogoutSuccess: () -> Unit) {
    Text("TODO")
}
