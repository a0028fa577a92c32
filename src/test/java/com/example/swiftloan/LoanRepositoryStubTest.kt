package com.example.swiftloan

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.data.model.PayEmiRequest
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** LoanRepository against the loan-server stand-in, pointed at it by the swiftloan.baseUrl setting. */
@RunWith(AndroidJUnit4::class)
class LoanRepositoryStubTest {
    @get:Rule val server = StubServerRule()
    /**
     * Lazy, so the repository is built inside the test body, after StubServerRule has set the base
     * URL and reset the shared singletons.
     */
    private val repo by lazy { LoanRepository(ApplicationProvider.getApplicationContext<Application>()) }

    @Test fun logsInAndReadsTheHomeDashboard() = runBlocking {
        assertTrue(repo.login("9876543210", "demo1234") is Resource.Success)
        val home = (repo.getHomeDashboard() as Resource.Success).data
        assertEquals("Ravi Kumar", home.customer?.fullName)
        // single() also fails the test if the dashboard holds anything other than exactly one
        // active loan.
        assertEquals("LN2026000123", home.activeLoans.single().displayLoanNo)
    }

    @Test fun everyCustomerCallSucceeds() = runBlocking {
        val loan = "LN2026000123"
        // linkedMapOf keeps insertion order, so login runs first, logout runs last, and the calls
        // between run under the session login created.
        val calls: Map<String, suspend () -> Resource<*>> = linkedMapOf(
            "login" to { repo.login("9876543210", "demo1234") },
            "checkMobile" to { repo.checkMobile("9876543210") },
            "profile" to { repo.getProfile() },
            "branches" to { repo.getBranches(pinCode = "560001") },
            "allBranches" to { repo.getAllBranches() },
            "assignedBranch" to { repo.getAssignedBranch() },
            "requestBranchChange" to { repo.requestBranchChange("600017", "Moving to Chennai") },
            "branchChangeHistory" to { repo.getBranchChangeHistory() },
            "categories" to { repo.getCategories() },
            "products" to { repo.getProducts(categoryId = 1) },
            "banners" to { repo.getBanners() },
            "applicationStatus" to { repo.getApplicationStatus() },
            "applicationHistory" to { repo.getApplicationHistory() },
            "activeLoans" to { repo.getActiveLoans() },
            "closedLoans" to { repo.getClosedLoans() },
            "loanDetails" to { repo.getLoanDetails(loan) },
            "schedule" to { repo.getRepaymentSchedule(loan) },
            "payEmi" to { repo.payEmi(PayEmiRequest(loan, "UTR555000111", 4442.44, installmentNumber = 4)) },
            "paymentHistory" to { repo.getPaymentHistory(loan) },
            "notifications" to { repo.getNotifications() },
            "markRead" to { repo.markNotificationsRead() },
            "createTicket" to { repo.createTicket("EMI date", "Can the EMI date move to the 10th?") },
            "tickets" to { repo.getTickets() },
            "logout" to { repo.logout() }
        )
        // filterValues invokes each call once, in map order, and keeps the names whose result is
        // not Success. Comparing against an empty set puts every failing name in the failure
        // message, not just the first.
        val failed = calls.filterValues { it() !is Resource.Success }.keys
        assertEquals(emptySet<String>(), failed)
    }
}
