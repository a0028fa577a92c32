package com.example.swiftloan

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.swiftloan.data.api.ApiClient
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.session.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.LoanServer
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts a fresh loan-server stand-in (stubs/) from its seed for each test, always on the same
 * 127.0.0.1 port, and clears the app's singletons, so every test begins logged out, or logged in as
 * the demo customer with [demoLogin]. Order it before the compose rule: `@get:Rule(order = 0)`.
 */
class StubServerRule(private val demoLogin: Boolean = false) : ExternalResource() {

    override fun before() {
        server?.stop()
        server = LoanServer().also { port = it.start(port) }
        System.setProperty("swiftloan.baseUrl", "http://127.0.0.1:$port/api/v1/customer/")
        setStatic(ApiClient::class.java, "apiService", ApiClient, null)
        // Swapped in one step for a session on this test's context: a request still running from
        // the previous test would otherwise re-create it on that test's context, token and all.
        setStatic(SessionManager::class.java, "instance", null, SessionManager::class.java
            .getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
            .newInstance(ApplicationProvider.getApplicationContext()))
        @Suppress("UNCHECKED_CAST")
        (LoanRepository::class.java.getDeclaredField("pendingSubmissions")
            .apply { isAccessible = true }.get(null) as ConcurrentHashMap<*, *>).clear()
        if (demoLogin) runBlocking { LoanRepository(ApplicationProvider.getApplicationContext()).login("9876543210", "demo1234") }
    }

    /** Ends the stand-in, as when the server is down. */
    fun stopServer() {
        server?.stop()
        server = null
    }

    private fun setStatic(type: Class<*>, name: String, owner: Any?, value: Any?) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
    }

    companion object {
        private var server: LoanServer? = null
        private var port = 0
    }
}
