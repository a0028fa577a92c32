/*
 * Renders one payment record as a card. The top row shows the amount and a colored status chip,
 * followed by a loan and method line, optional reference and date lines, and, when a loan is
 * linked, a button that passes the loan number back through onSelectLoan. The chip's color and
 * label come from combining the verification and payment status strings. Paid takes priority over
 * rejected, and anything else shows as pending.
 */
package com.example.swiftloan.ui.screens.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.swiftloan.data.model.PaymentRecordDto
import com.example.swiftloan.data.model.hasStatusWord
import com.example.swiftloan.ui.theme.AmberContainer
import com.example.swiftloan.ui.theme.AmberGold
import com.example.swiftloan.ui.theme.EmeraldContainer
import com.example.swiftloan.ui.theme.EmeraldGreen
import com.example.swiftloan.ui.theme.ErrorContainer
import com.example.swiftloan.ui.theme.ErrorRed
import com.example.swiftloan.ui.theme.TextMuted
import com.example.swiftloan.ui.theme.TextPrimary
import com.example.swiftloan.ui.theme.TextSecondary

/**
 * hasLoan decides whether loanNo is shown and clickable; when it is false, loanNo is never
 * displayed or handed to onSelectLoan.
 */
@Composable
internal fun PaymentCardContent(
    payment: PaymentRecordDto,
    hasLoan: Boolean,
    loanNo: String,
    onSelectLoan: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A null amount prints as "₹—" instead of "₹null".
            Text(
                text = "₹${payment.amount ?: "—"}",
                color = EmeraldGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            val vs = payment.verificationStatus
            val ps = payment.paymentStatus
            // A payment counts as paid when either the verification or the payment status reports
            // success in a word of its own, so "Unpaid" or "Unsuccessful" does not count.
            val isVerified =
                vs.hasStatusWord("Approve") ||
                vs.hasStatusWord("Complete") ||
                vs.hasStatusWord("Success") ||
                ps.hasStatusWord("Success") ||
                ps.hasStatusWord("Paid")
            // Rejection is a plain case-insensitive substring check on either status; a null
            // status yields null, and the == true comparison turns that into false.
            val isRejected =
                vs?.contains("Reject", ignoreCase = true) == true ||
                ps?.contains("Reject", ignoreCase = true) == true
            // isVerified is tested first, so a rejected status is ignored whenever a verified
            // check passes, for example a payment status passing the Paid check next to a
            // verification status containing Reject still gets the green chip.
            val chipBg =
                when {
                    isVerified -> EmeraldContainer
                    isRejected -> ErrorContainer
                    else -> AmberContainer
                }
            val chipFg =
                when {
                    isVerified -> EmeraldGreen
                    isRejected -> ErrorRed
                    else -> AmberGold
                }
            // This follows the same order as the two color choices, so the label, background and
            // text color always describe the same state.
            val statusLabel =
                when {
                    isVerified -> "Paid ✓"
                    isRejected -> "Rejected"
                    else -> "Pending Verification"
                }
            Surface(
                color = chipBg,
                shape = RoundedCornerShape(8.dp),
            ) {
                Text(
                    text = statusLabel,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = chipFg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Without a loan the number is replaced by "—", and a null payment method is displayed as
        // UPI.
        Text(
            text = "Loan: ${if (hasLoan) loanNo else "—"} • Method: ${payment.paymentMethod ?: "UPI"}",
            color = TextPrimary,
            fontSize = 13.sp,
        )
        // A null or blank reference or date drops its whole line rather than showing an empty
        // label.
        if (!payment.transactionNo.isNullOrBlank()) {
            Text("UTR: ${payment.transactionNo}", color = TextSecondary, fontSize = 12.sp)
        }
        if (!payment.paymentDate.isNullOrBlank()) {
            Text("Date: ${payment.paymentDate}", color = TextMuted, fontSize = 11.sp)
        }
        if (hasLoan) {
            Spacer(Modifier.height(4.dp))
            // Keyed on the callback and the loan number, this keeps one onClick lambda across
            // recompositions and builds a new one only when either of them changes.
            val clickLoanStable = remember(onSelectLoan, loanNo) { { onSelectLoan(loanNo) } }
            OutlinedButton(
                onClick = clickLoanStable,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text("View Payment Schedule", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
