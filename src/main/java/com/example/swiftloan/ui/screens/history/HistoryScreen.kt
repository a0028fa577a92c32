package com.example.swiftloan.ui.screens.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.HistoryViewModel

@Composable
fun HistoryScreen(viewModel: HistoryViewModel, onApplicationClick: (String) -> Unit, onLoanClick: (String) -> Unit) {
    Text("TODO")
}
