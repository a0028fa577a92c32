/*
 * Persists the login token, the customer record, a first-login flag, the last verified applicant
 * profile and a list of pending payment submissions in one private SharedPreferences file. All
 * callers share the single instance that getInstance returns. Objects are written as Gson JSON and
 * read back through read or getPendingPayments, where a missing key or unparsable JSON gives null
 * or an empty list instead of an exception. Pending-payment updates are read, filter and write
 * sequences that run under the instance lock.
 */
package com.example.swiftloan.data.session

import android.content.Context
import android.content.SharedPreferences
import com.example.swiftloan.data.model.CustomerDto
import com.example.swiftloan.data.model.PendingPaymentSubmission
import com.example.swiftloan.data.model.VerifiedCustomerLoanProfile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Everything here is kept in SharedPreferences, so the session survives a restart. Objects are
 * stored as Gson JSON strings.
 */
class SessionManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveAuthToken(token: String) {
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()
    }

    fun getAuthToken(): String? = prefs.getString(KEY_AUTH_TOKEN, null)

    /**
     * No stored token and a blank stored token both count as logged out.
     */
    fun isLoggedIn(): Boolean = !getAuthToken().isNullOrBlank()

    fun saveCustomer(customer: CustomerDto) {
        prefs.edit().putString(KEY_CUSTOMER, gson.toJson(customer)).apply()
    }

    fun getCustomer(): CustomerDto? = read(KEY_CUSTOMER, CustomerDto::class.java)

    fun setFirstLoginDone(done: Boolean) {
        prefs.edit().putBoolean(KEY_FIRST_LOGIN_DONE, done).apply()
    }

    fun isFirstLoginDone(): Boolean = prefs.getBoolean(KEY_FIRST_LOGIN_DONE, false)

    fun saveVerifiedLoanProfile(profile: VerifiedCustomerLoanProfile) {
        prefs.edit().putString(KEY_VERIFIED_PROFILE, gson.toJson(profile)).apply()
    }

    fun getVerifiedLoanProfile(): VerifiedCustomerLoanProfile? =
        read(KEY_VERIFIED_PROFILE, VerifiedCustomerLoanProfile::class.java)

    @Synchronized
    fun getPendingPayments(): List<PendingPaymentSubmission> {
        // With no stored entry, for example right after clearSession, the result is an empty list.
        val json = prefs.getString(KEY_PENDING_PAYMENTS, null) ?: return emptyList()
        // The TypeToken keeps the element type, which erasure would otherwise lose, leaving Gson
        // to build maps instead of PendingPaymentSubmission items.
        val type = object : TypeToken<List<PendingPaymentSubmission>>() {}.type
        return try {
            gson.fromJson<List<PendingPaymentSubmission>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A new submission for the same loan and installment replaces the stored one.
     */
    @Synchronized
    fun addPendingPayment(submission: PendingPaymentSubmission) {
        // Drops any stored entry that matches, then appends the new one at the end. If the
        // submission has neither an installment number nor an id, nothing matches, so it is simply
        // added.
        val kept = getPendingPayments().filterNot {
            it.matches(submission.loanNo, submission.installmentNumber, submission.installmentId)
        }
        savePendingPayments(kept + submission)
    }

    @Synchronized
    fun removePendingPayment(loanNo: String, installmentNumber: Int?, installmentId: Int?) {
        // Uses the same matching as addPendingPayment, so a call with both installment values null
        // removes nothing.
        savePendingPayments(getPendingPayments().filterNot { it.matches(loanNo, installmentNumber, installmentId) })
    }

    /**
     * The token, customer, first-login flag and pending payments go; the verified loan profile
     * stays for prefilling the next application.
     */
    fun clearSession() {
        // A single editor removes all four keys together. apply updates memory at once and writes
        // to disk in the background.
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_CUSTOMER)
            .remove(KEY_FIRST_LOGIN_DONE)
            .remove(KEY_PENDING_PAYMENTS)
            .apply()
    }

    /**
     * Loan numbers compare ignoring case; then the installment number or id, whichever is given.
     */
    private fun PendingPaymentSubmission.matches(loanNo: String, installmentNumber: Int?, installmentId: Int?): Boolean =
        this.loanNo.equals(loanNo, ignoreCase = true) &&
            ((installmentNumber != null && this.installmentNumber == installmentNumber) ||
                (installmentId != null && this.installmentId == installmentId))

    /**
     * Overwrites the whole stored list. An empty list is stored as "[]" rather than removing the
     * key.
     */
    private fun savePendingPayments(list: List<PendingPaymentSubmission>) {
        prefs.edit().putString(KEY_PENDING_PAYMENTS, gson.toJson(list)).apply()
    }

    /**
     * Shared by getCustomer and getVerifiedLoanProfile. A corrupt entry reads back as null, the
     * same as an absent one.
     */
    private fun <T> read(key: String, type: Class<T>): T? {
        val json = prefs.getString(key, null) ?: return null
        return try {
            gson.fromJson(json, type)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "swiftloan_session"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_CUSTOMER = "customer"
        private const val KEY_FIRST_LOGIN_DONE = "first_login_done"
        private const val KEY_VERIFIED_PROFILE = "verified_loan_profile"
        private const val KEY_PENDING_PAYMENTS = "pending_payments"

        @Volatile
        private var instance: SessionManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check prevents two threads from creating two instances. Holding the
         * application context keeps a passed activity from being retained.
         */
        fun getInstance(context: Context): SessionManager =
            instance ?: synchronized(this) {
                instance ?: SessionManager(context.applicationContext).also { instance = it }
            }
    }
}
