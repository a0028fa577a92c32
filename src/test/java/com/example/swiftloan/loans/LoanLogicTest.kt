/*
 * Tests LoanRepository against the server directly, and LoanDetailsViewModel by pumping
 * Robolectric's paused main looper. pending() stores a local pending payment through the
 * repository's companion and stored() reads it back. The overlay tests then fetch the schedule or
 * payment history and check both the merged list and which stored entries were dropped. loaded()
 * drives a view-model load until its state leaves Loading, and merged() insists that state is
 * Success.
 */
package com.example.swiftloan.loans

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.model.PendingPaymentSubmission
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.ui.viewmodel.LoanDetailsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** LoanRepository's look-up fallbacks and pending overlay, and LoanDetailsViewModel's merge. */
@RunWith(AndroidJUnit4::class)
class LoanLogicTest {
    @get:Rule val server = StubServerRule(demoLogin = true)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the repository is built after the server rule has run.
     */
    private val repo by lazy { LoanRepository(app) }
    private val loan = "LN2026000123"

    /**
     * Every local entry has the same loan, amount and date; only the instalment number and a
     * LOCAL-prefixed reference differ, which lets assertions tell local rows from server ones.
     */
    private fun pending(n: Int) = PendingPaymentSubmission(loan, installmentNumber = n, amount = 4442.44,
        transactionReference = "LOCAL$n", paymentMethod = "UPI", submissionDate = "2026-12-16").also {
        // Stored through repo.sessionManager, the same store that stored() and the repository's
        // overlay read.
        LoanRepository.registerPendingPayment(repo.sessionManager, it)
    }
    private fun stored(n: Int) = LoanRepository.getPendingPayment(repo.sessionManager, loan, n)

    /**
     * A fresh view model per call, so each load starts from its initial state.
     */
    private fun loaded(loanNo: String): Resource<ActiveLoanDto> = LoanDetailsViewModel(app).run {
        load(loanNo)
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s in all;
        // results posted to the main thread land only when the looper is idled.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // repeat is inline, so this return leaves loaded() with the first state that is not
            // Loading.
            loanDetails.value.takeIf { it !is Resource.Loading }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("load($loanNo) did not finish")
    }
    private fun merged(loanNo: String) = (loaded(loanNo) as Resource.Success).data

    @Test fun getLoanDetailsFallsBackToActiveThenClosedLists() = runBlocking {
        suspend fun found(no: String) = (repo.getLoanDetails(no) as Resource.Success).data
        assertEquals(3, found(loan).paidInstallments)
        // Only the digits are passed, yet displayLoanNo carries the full LN number.
        assertEquals(loan, found("2026000123").displayLoanNo) // by digits in active_loans.php
        found("2025000045").let { assertEquals("LN2025000045", it.displayLoanNo); assertEquals("Closed", it.loanStatus) } // closed_loans.php
        // An unknown number comes back as Resource.Error with this exact message, not as an
        // exception.
        assertEquals("Loan XX-1 not found", (repo.getLoanDetails("XX-1") as Resource.Error).message)
    }

    @Test fun loadMergesDetailsWithSchedule() {
        merged(loan).let {
            // 50000 at 12% over 12 months is 4442.44 a month (r = 0.01, 500 × 1.1268250 /
            // 0.1268250), and 3 paid × 4442.44 = 13327.32.
            assertEquals(listOf("50000.00", "13327.32", "12.00"), listOf(it.approvedAmount, it.paidAmount, it.interestRate))
            // Remaining is 12 − 3 = 9.
            assertEquals(listOf(12, 3, 9), listOf(it.tenure, it.paidInstallments, it.remainingInstallments))
        }
        merged("LN2025000045").let {
            // A closed loan has no balance left and all three of its instalments paid.
            assertEquals(listOf("Closed", "0.00"), listOf(it.loanStatus, it.outstandingBalance))
            assertEquals(listOf(3, 0), listOf(it.paidInstallments, it.remainingInstallments))
        }
        // emis.php refuses this number: details come from the fallback, counts (schedule only) are 0.
        merged("2026000123").let {
            // Even through the fallback, the details carry the full LN number and the approved
            // amount.
            assertEquals(listOf(loan, "50000.00"), listOf(it.loanNo, it.approvedAmount))
            assertEquals(listOf(0, 0), listOf(it.paidInstallments, it.remainingInstallments))
        }
    }

    @Test fun loadWithServerDownShowsTheErrorNotDefaultFigures() {
        // Stopped before the load, so every request fails.
        server.stopServer()
        assertTrue(loaded(loan) is Resource.Error)
    }

    @Test fun scheduleOverlaysLocalPendingAndDropsResolvedOnes() = runBlocking {
        // Stored out of order; the schedule is indexed by instalment number minus one, so emis[4]
        // is instalment 5 and emis[2] is instalment 3.
        pending(5); pending(3)
        val emis = (repo.getRepaymentSchedule(loan) as Resource.Success).data.emis
        assertTrue(emis[4].isPendingVerification)
        assertEquals("LOCAL5", emis[4].transactionNo)
        // For instalment 3 the server's paid state wins over the local entry.
        assertTrue(emis[2].isPaid)
        assertNull(stored(3)) // the server shows instalment 3 paid
        assertNotNull(stored(5))
    }

    @Test fun historyOverlaysLocalPendingAndDropsApprovedOnes() = runBlocking {
        // Instalment 6 is still unpaid on the server, while instalment 2 already has a record
        // there.
        pending(6); pending(2)
        val payments = (repo.getPaymentHistory(loan) as Resource.Success).data.payments
        // The local entry for 6 heads the list with Pending Verification.
        assertEquals(listOf("LOCAL6", "Pending Verification"), payments.first().let { listOf(it.transactionNo, it.verificationStatus) })
        // No local row is added for instalment 2.
        assertFalse(payments.any { it.transactionNo == "LOCAL2" })
        assertNull(stored(2)) // the server lists instalment 2 as Approved
        assertNotNull(stored(6))
    }
}
