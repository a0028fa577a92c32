package com.example.swiftloan.ui.screens.support

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.SupportViewModel

@Composable
fun SupportScreen(viewModel: SupportViewModel) {
    Text("TODO")
}
