package com.example.swiftloan.ui.screens.payment

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.PaymentViewModel

@Composable
fun PayNowScreen(loanNo: String, initialInstallmentNo: Int?, initialStep: Int, viewModel: PaymentViewModel, onBackClick: () -> Unit, onPaymentSuccess: () -> Unit) {
    Text("TODO")
}
