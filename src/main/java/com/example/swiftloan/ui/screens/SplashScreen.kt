package com.example.swiftloan.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.R
import com.example.swiftloan.ui.theme.primaryNavy
import kotlinx.coroutines.delay

/**
 * The login check is made by the caller before the splash is shown; the timeout only hands it
 * back, so Navigation decides between Main and Login.
 */
@Composable
fun SplashScreen(isLoggedIn: Boolean, onTimeout: (Boolean) -> Unit) {
    // Keyed on Unit, so the delay runs once per visit and recompositions do not restart it.
    LaunchedEffect(Unit) {
        delay(1500)
        onTimeout(isLoggedIn)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(primaryNavy),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SplashLogo()
        Spacer(Modifier.height(16.dp))
        Image(
            painter = painterResource(id = R.drawable.ic_swiftloan_full),
            contentDescription = null,
            modifier = Modifier.size(width = 192.dp, height = 64.dp)
        )
        Spacer(Modifier.height(8.dp))
        Text("Quick loans, simple repayments", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
    }
}
