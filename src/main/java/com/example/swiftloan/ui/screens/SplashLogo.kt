/*
 * Draws the app logo drawable centered inside a Box.
 */
package com.example.swiftloan.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.swiftloan.R

@Composable
fun SplashLogo() {
    Box(contentAlignment = Alignment.Center) {
        // size is applied before padding, so the 6dp padding sits inside the 96dp bounds and the
        // logo itself is drawn in an 84dp square.
        Image(
            painter = painterResource(id = R.drawable.ic_swiftloan_logo),
            contentDescription = "SwiftLoan Logo",
            modifier = Modifier
                .size(96.dp)
                .padding(6.dp)
        )
    }
}
