package com.example.swiftloan.ui.screens.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.swiftloan.ui.viewmodel.HomeViewModel

@Composable
fun HomeScreen(viewModel: HomeViewModel, onApplyLoan: (Int?) -> Unit, onNavigateToStatus: (String?) -> Unit, onPayInstallment: (String, Int) -> Unit, onNavigateToSupport: () -> Unit, onNavigateToProfile: () -> Unit, onViewAllApplications: () -> Unit, onViewAllLoans: () -> Unit, onViewAllActiveLoans: () -> Unit) {
    Text("TODO")
}

@Composable
fun ComingSoonCard(icon: androidx.compose.ui.graphics.vector.ImageVector, iconColor: androidx.compose.ui.graphics.Color, iconContainer: androidx.compose.ui.graphics.Color, title: String, description: String) {
    Text(title)
}
