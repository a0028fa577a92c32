package com.example.swiftloan.ui.screens.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.AuthViewModel

@Composable
fun RegisterScreen(viewModel: AuthViewModel, onRegisterSuccess: () -> Unit, onLoginClick: () -> Unit) {
    Text("TODO")
}
