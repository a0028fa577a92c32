package com.example.swiftloan.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SplashScreen(isLoggedIn: Boolean, onTimeout: (Boolean) -> Unit) {
    Text("TODO")
}
