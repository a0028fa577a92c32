package com.example.swiftloan.ui.screens.apply

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.LoanApplicationViewModel

@Composable
fun ApplyLoanScreen(viewModel: LoanApplicationViewModel, initialCategoryId: Int?, onBackClick: () -> Unit, onSubmissionSuccess: (String) -> Unit) {
    Text("TODO")
}
