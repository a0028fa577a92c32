package com.example.swiftloan.ui.screens.loans

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.LoanDetailsViewModel

@Composable
fun LoanDetailsScreen(loanNo: String, viewModel: LoanDetailsViewModel, onBackClick: () -> Unit, onPayInstallmentClick: (String, Int?, Int) -> Unit) {
    Text("TODO")
}
