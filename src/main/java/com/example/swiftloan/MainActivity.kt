/*
 * Starts the Compose UI: it turns on edge-to-edge drawing before composing, then wraps the
 * navigation graph in the app theme and hands it a navigation controller and the activity-scoped
 * AuthViewModel.
 */
package com.example.swiftloan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.navigation.compose.rememberNavController
import com.example.swiftloan.ui.navigation.AppNavigation
import com.example.swiftloan.ui.theme.SwiftLoanTheme
import com.example.swiftloan.ui.viewmodel.AuthViewModel

class MainActivity : ComponentActivity() {

    /**
     * Created lazily through viewModels(), so the same instance outlives configuration changes.
     */
    private val authViewModel: AuthViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SwiftLoanTheme {
                val navController = rememberNavController()
                AppNavigation(navController = navController, authViewModel = authViewModel)
            }
        }
    }
}
