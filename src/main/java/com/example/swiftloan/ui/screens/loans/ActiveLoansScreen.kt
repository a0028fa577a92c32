package com.example.swiftloan.ui.screens.loans

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.ActiveLoansViewModel

@Composable
fun ActiveLoansScreen(viewModel: ActiveLoansViewModel, onLoanClick: (String) -> Unit, onPayInstallment: (String, Int) -> Unit, onApplyNow: () -> Unit) {
    Text("TODO")
}
