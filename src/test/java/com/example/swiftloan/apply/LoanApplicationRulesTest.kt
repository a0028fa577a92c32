/*
 * Checks LoanApplicationViewModel's step validation and its EMI arithmetic without driving any UI.
 * Each refusal case moves the one shared view model to a step with goToStep and changes some
 * fields. It then expects nextStep() to return false, currentStep to stay put and validationError
 * to hold the message. Cases on the same step build on the fields set by the cases before them, so
 * their order matters: each one clears the previous error and leaves exactly one new one. The EMI
 * test sets product, amount and tenure, then reads the derived figures before and after changing
 * the repayment frequency.
 */
package com.example.swiftloan.apply

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.swiftloan.StubServerRule
import com.example.swiftloan.data.model.LoanProductDto
import com.example.swiftloan.ui.viewmodel.LoanApplicationViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Init's requests go to the stand-in; the paused main looper is never idled, so their results never land. */
@RunWith(AndroidJUnit4::class)
class LoanApplicationRulesTest {
    @get:Rule val server = StubServerRule()
    /**
     * Lazy, so the view model is built inside the test, after the server rule has started, not
     * when the class is constructed.
     */
    private val vm by lazy { LoanApplicationViewModel(ApplicationProvider.getApplicationContext()) }
    /**
     * The 10000–200000 range appears in the amount message without decimals (₹10000, ₹200000), so
     * that assertion also checks how the view model formats minAmount and maxAmount.
     */
    private val product = LoanProductDto(productId = 101, minAmount = "10000.00", maxAmount = "200000.00", interestRate = "12.00", processingFee = "1.50")

    /** The message nextStep() leaves on [step] after [change]; the step must not advance. */
    private fun refusal(step: Int, change: LoanApplicationViewModel.() -> Unit): String? {
        // goToStep jumps straight to the step: step 2 is reached below while step 1 still holds an
        // invalid PIN code.
        vm.goToStep(step)
        vm.change()
        assertEquals(false, vm.nextStep())
        assertEquals(step, vm.currentStep.value)
        return vm.validationError.value
    }

    @Test
    fun nextStepRefusesBadInputWithItsMessage() {
        // A fresh view model has an empty full name, so step 1 fails on its first check.
        assertEquals("Full Name is mandatory", refusal(1) {})
        assertEquals("Only customers aged 18 years or above are eligible. Current age is 10 years.", refusal(1) {
            fullName.value = "Asha Rao"; fatherName.value = "Mohan"; motherName.value = "Sita"
            // January 1 of the current year minus 10 gives an age of exactly 10 on any day of the
            // year.
            dob.value = "${java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10}-01-01"
        })
        assertEquals("Please enter a valid 6-digit PIN code", refusal(1) {
            // The names and the underage dob from the previous case are still set; this case
            // replaces dob with an adult one and fills the rest, leaving only the PIN code (a
            // letter in sixth place) wrong.
            dob.value = "1995-06-15"; gender.value = "Female"; maritalStatus.value = "Single"; mobileNumber.value = "9123456780"; pinCode.value = "57000A"
        })
        // A fresh step 2 has no product selected.
        assertEquals("Please select a Loan Product", refusal(2) {})
        // 500 is below the product minimum of 10000.
        assertEquals("Loan amount must be between ₹10000 and ₹200000", refusal(2) { selectedProduct.value = product; appliedAmount.value = 500.0; tenureMonths.value = 12 })
        // Eleven digits (13 characters with spaces), so the length check refuses it.
        assertEquals("Aadhaar Card Number must be exactly 12 digits", refusal(3) { aadhaarNumber.value = "2345 6789 012" })
        // Twelve digits with hyphens pass the length check but are refused by the format check,
        // which has its own message.
        assertEquals("Please enter a valid 12-digit Aadhaar Card Number", refusal(3) { aadhaarNumber.value = "1234-5678-9012" })
        // ABCD1234F is nine characters, one short of ten.
        assertEquals("Enter valid 10-character PAN (e.g. ABCDE1234F)", refusal(3) { aadhaarNumber.value = "234567890123"; panNumber.value = "ABCD1234F" })
        // Seven digits, one below the minimum of 8.
        assertEquals("Bank Account Number must be between 8 and 20 numeric digits", refusal(4) { bankName.value = "Canara Bank"; bankAccountNumber.value = "1234567" })
        assertEquals("Confirm Bank Account Number does not match Bank Account Number", refusal(4) {
            // Both have eleven digits and differ only in the last one.
            bankAccountNumber.value = "12345678901"; confirmBankAccountNumber.value = "12345678900"
        })
        // With the account numbers now matching, the IFSC is the first field left to fail;
        // CNRB1001234 has 11 characters, so it is the pattern, not the length, that refuses it.
        assertEquals("Enter valid 11-character IFSC Code (e.g. SBIN0001234)", refusal(4) { confirmBankAccountNumber.value = "12345678901"; bankIfsc.value = "CNRB1001234" })
        assertEquals("Please upload required document: Aadhaar Card – Front Side", refusal(5) {})
        assertEquals("Please confirm the declaration and accept the Terms & Conditions", refusal(6) {})
    }

    @Test
    fun emiFiguresFollowTheAmortisationFormula() {
        vm.selectedProduct.value = product
        vm.appliedAmount.value = 100000.0
        vm.tenureMonths.value = 12
        // Monthly: r = 0.12 / 12 = 0.01, n = 12, 1.01^12 = 1.1268250; 100000 * 0.01 * 1.1268250 / 0.1268250 = 8884.88
        assertEquals(8884.88, vm.estimatedPeriodicEmi, 0.0)
        assertEquals(106618.56, vm.totalPayable, 0.0) // 8884.88 * 12
        // Interest is totalPayable minus the 100000 principal; the 1e-6 tolerance absorbs the
        // floating-point error of that subtraction. The other figures are compared exactly, so
        // they must already be rounded to paise.
        assertEquals(6618.56, vm.totalInterestAmount, 1e-6)
        assertEquals(1500.0, vm.processingFeeAmount, 0.0) // 1.5% of 100000
        // Weekly: n = 12 * 52 / 12 = 52, r = 0.12 / 52, (1 + r)^52 = 1.1273410; 100000 * r * 1.1273410 / 0.1273410 = 2042.98
        vm.repaymentFrequency.value = "Weekly"
        // Only repaymentFrequency changed since the monthly checks, so all three figures must
        // follow it.
        assertEquals(2042.98, vm.estimatedPeriodicEmi, 0.0)
        assertEquals(106234.96, vm.totalPayable, 0.0) // 2042.98 * 52
        // 106234.96 − 100000 = 6234.96.
        assertEquals(6234.96, vm.totalInterestAmount, 1e-6)
    }
}
