/*
 * Draws a small bold label on a rounded, tinted surface, with the text and background colours
 * supplied by the caller.
 */
package com.example.swiftloan.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The rounded status label beside a loan, application, ticket or branch request. */
@Composable
fun StatusChip(text: String, color: Color, container: Color) {
    // The padding sits on the text inside the surface, so the container colour fills the whole
    // padded pill.
    Surface(shape = RoundedCornerShape(12.dp), color = container) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
