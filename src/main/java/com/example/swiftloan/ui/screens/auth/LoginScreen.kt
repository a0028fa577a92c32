package com.example.swiftloan.ui.screens.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.AuthViewModel

@Composable
fun LoginScreen(viewModel: AuthViewModel, onLoginSuccess: () -> Unit, onRegisterClick: () -> Unit) {
    Text("TODO")
}
