// Stand-in for the loan server: an in-memory fake of the app's /api/v1/customer/*.php API (JDK HttpServer + Gson), seeded from stubs/seed.json.
package stubs

import com.google.gson.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.pow

const val BASE_PATH = "/api/v1/customer/"

private typealias Reply = Pair<String, Any?> // message to data

private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
private val CUSTOMER_KEYS = ("customer_id full_name mobile_number email dob gender marital_status father_name mother_name address " +
    "pin_code state district kyc_aadhaar kyc_pan voter_id driving_licence bank_name bank_acc_no bank_ifsc profile_image").split(" ")
/** Application statuses that no longer block a new application. */
private val FINISHED = setOf("approved", "sanctioned", "disbursed", "active", "rejected", "loan rejected", "closed", "loan closed",
    "approved and closed", "loan approved and closed", "cancelled")

private class ApiError(val code: Int, message: String, val errors: Map<String, String>? = null) : Exception(message)
private fun fail(code: Int, message: String, errors: Map<String, String>? = null): Nothing = throw ApiError(code, message, errors)
private fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is Iterable<*> -> JsonArray().apply { v.forEach { add(json(it)) } }
    else -> gson.toJsonTree(v)
}
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, json(v)) } }
private fun JsonObject.s(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
private fun JsonObject.d(k: String): Double? = s(k)?.toDoubleOrNull()
private fun JsonObject.i(k: String): Int? = d(k)?.takeIf { it % 1.0 == 0.0 }?.toInt()
private fun JsonObject.arr(k: String): List<JsonObject> = getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()
private fun active(o: JsonObject) = o.s("status") == "Active"
private fun r2(v: Double) = Math.round(v * 100) / 100.0
private fun money(v: Double) = String.format(Locale.US, "%.2f", v)
private fun rs(v: Double) = "Rs " + String.format(Locale.US, "%,.2f", v)
private fun now(days: Long = 0) = LocalDateTime.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
private fun today() = LocalDate.now().toString()
/** One more than the largest number ending any of the ids: "APP2026000087" gives 88. */
private fun nextId(ids: List<String>) = (ids.maxOfOrNull { it.takeLastWhile(Char::isDigit).takeLast(6).toInt() } ?: 0) + 1
private fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"

private class Customer(val id: String, val profile: JsonObject, val password: String, var branchCode: String?)
private class Emi(val id: Int, val n: Int, val due: LocalDate, val amount: Double, val principal: Double, val interest: Double, val balance: Double) {
    var payment: Payment? = null
    val paid get() = payment?.status == "Approved"
}
private class Payment(val id: Int, val loanNo: String, val emi: Emi, val amount: Double, val method: String, val txn: String,
                      val date: String, var status: String /* Pending | Approved | Rejected */, var reason: String? = null)
private class Loan(val no: String, val customerId: String, val product: JsonObject, val amount: Double, val rate: Double,
                   val start: String, var status: String, var closedDate: String?, val emis: List<Emi>)
private class Application(val no: String, val customerId: String, val product: JsonObject, val amount: Double, val tenure: Int,
                          val frequency: String, val purpose: String, var status: String, val date: String, val branchCode: String?, val loanNo: String?)

class LoanServer(seedPath: String = "stubs/seed.json") {
    private val seed = JsonParser.parseString(File(seedPath).readText()).asJsonObject
    private val branches = seed.arr("branches").filter(::active)
    private val categories = seed.arr("categories").filter(::active)
    private val banners = seed.arr("banners").filter(::active)
    private val products = seed.arr("products").filter(::active).onEach { p ->
        p.addProperty("category_name", categories.find { it.i("category_id") == p.i("category_id") }?.s("name"))
    }
    private val customers = seed.arr("customers").map { o ->
        val p = obj(*CUSTOMER_KEYS.map { it to o.s(it) }.toTypedArray())
        Customer(p.s("customer_id")!!, p, o.s("password")!!, o.s("branch_code"))
    }.toMutableList()
    private val sessions = mutableMapOf<String, String>() // token to customer id
    private val loans = mutableListOf<Loan>()
    private val payments = mutableListOf<Payment>()
    private val apps = mutableListOf<Application>()
    private val tickets = mutableListOf<JsonObject>()
    private val branchRequests = mutableListOf<JsonObject>()
    private val notes = mutableListOf<Pair<String, JsonObject>>() // customer id to notification
    private var instSeq = 0
    private var server: HttpServer? = null

    init {
        seed.arr("loans").forEach { o ->
            val (amount, rate) = o.d("approved_amount")!! to o.d("interest_rate")!!
            val l = Loan(o.s("loan_no")!!, o.s("customer_id")!!, product(o.i("product_id"))!!, amount, rate, o.s("start_date")!!,
                o.s("loan_status")!!, o.s("closed_date"), schedule(amount, rate, o.i("tenure")!!, LocalDate.parse(o.s("first_due_date"))))
            o.arr("payments").forEach { p ->
                val e = l.emis.first { it.n == p.i("installment_number") }
                e.payment = Payment(payments.size + 1, l.no, e, e.amount, p.s("payment_mode")!!, p.s("transaction_no")!!, p.s("payment_date")!!, "Approved")
                payments += e.payment!!
            }
            loans += l
        }
        seed.arr("applications").forEach { o ->
            apps += Application(o.s("application_no")!!, o.s("customer_id")!!, product(o.i("product_id"))!!, o.d("requested_amount")!!,
                o.i("tenure")!!, o.s("repayment_frequency")!!, o.s("purpose")!!, o.s("current_status")!!, o.s("application_date")!!,
                o.s("branch_code"), o.s("loan_no"))
        }
        seed.arr("notifications").forEach { o -> val n = o.deepCopy(); notes += n.remove("customer_id").asString to n }
    }

    /** Binds host:port (0 = any free port) and returns the bound port. */
    fun start(port: Int = 0, host: String = "127.0.0.1"): Int {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext(BASE_PATH) { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    /** Monthly reducing-balance EMIs from firstDue; the last instalment absorbs the rounding. */
    private fun schedule(amount: Double, ratePct: Double, n: Int, firstDue: LocalDate): List<Emi> {
        val r = ratePct / 1200
        val emi = r2(if (r == 0.0) amount / n else amount * r * (1 + r).pow(n) / ((1 + r).pow(n) - 1))
        var bal = amount
        return (1..n).map { k ->
            val interest = r2(bal * r)
            val principal = if (k == n) r2(bal) else r2(emi - interest)
            bal = r2(bal - principal)
            Emi(++instSeq, k, firstDue.plusMonths(k - 1L), r2(principal + interest), principal, interest, bal)
        }
    }

    // ---- http

    @Synchronized private fun handle(ex: HttpExchange) {
        var code = 200
        val body = try {
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8").trim()
            }.filterValues { it.isNotEmpty() }
            val text = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val b = if (ex.requestMethod != "POST" || text.isBlank()) JsonObject()
                else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { fail(400, "Request body must be a JSON object") }
            val (message, data) = route(ex, "${ex.requestMethod} ${ex.requestURI.path.removePrefix(BASE_PATH)}", q, b)
            obj("status" to code, "success" to true, "message" to message, "data" to data, "errors" to null)
        } catch (e: Exception) {
            code = (e as? ApiError)?.code ?: 500
            obj("status" to code, "success" to false, "message" to (if (code == 500) "Internal server error: $e" else e.message),
                "data" to null, "errors" to (e as? ApiError)?.errors)
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, call: String, q: Map<String, String>, b: JsonObject): Reply {
        val me by lazy { authenticate(ex) } // customer calls read `me` before their input
        return when (call) {
            "POST login.php" -> login(b)
            "POST register.php" -> register(b)
            "GET check_mobile.php" -> checkMobile(q)
            "GET branches.php" -> branchSearch(q)
            "GET categories.php" -> "Categories" to obj("categories" to categories)
            "GET products.php" -> productList(q)
            "GET banners.php" -> "Banners" to obj("banners" to banners)
            "POST logout.php" -> { me; sessions.remove(bearer(ex)); "Logged out" to null }
            "GET profile.php" -> "Profile" to me.profile
            "GET branch.php" -> me.branchCode?.let { "Assigned branch" to branch(it) } ?: ("No branch assigned" to null)
            "POST branch.php" -> assignBranch(me, b)
            "GET request_branch_change.php" -> "Branch change requests" to obj("requests" to branchRequests.filter { it.s("customer_id") == me.id }.reversed())
            "POST request_branch_change.php" -> requestBranchChange(me, b)
            "GET home.php" -> home(me)
            "POST apply_loan.php" -> applyLoan(me, b)
            "GET application_status.php" -> applicationStatus(me, q)
            "GET application_history.php" -> "Applications" to obj("applications" to apps.filter { it.customerId == me.id }.reversed().map(::appJson))
            "GET active_loans.php" -> "Active loans" to obj("active_loans" to loansOf(me, "Active").map(::loanJson))
            "GET closed_loans.php" -> "Closed loans" to obj("closed_loans" to loansOf(me, "Closed").map(::loanJson))
            "GET loan_details.php" -> { me; "Loan details" to loanJson(loanFor(me, q["loan_no"] ?: fail(400, "loan_no is required"))) }
            "GET emis.php" -> repaymentSchedule(me, q)
            "POST close_loan.php" -> closeLoan(me, b)
            "POST pay_emi.php" -> payEmi(me, b)
            "GET payment_history.php" -> paymentHistory(me, q)
            "GET tickets.php" -> "Tickets" to obj("tickets" to tickets.filter { it.s("customer_id") == me.id }.reversed())
            "POST tickets.php" -> createTicket(me, b)
            "GET notifications.php" -> notifications(me)
            "POST notifications.php" -> markAllRead(me, b)
            else -> fail(404, "Unknown endpoint: $call")
        }
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    private fun authenticate(ex: HttpExchange): Customer {
        val cid = sessions[bearer(ex) ?: fail(401, "Authorization token missing. Please log in.")]
            ?: fail(401, "Invalid or expired session. Please log in again.")
        return customers.first { it.id == cid }
    }

    private fun requireFields(b: JsonObject, vararg keys: String) {
        val missing = keys.filter { b.s(it) == null }
        if (missing.isNotEmpty()) fail(400, "Missing required field(s): ${missing.joinToString()}", missing.associateWith { "$it is required" })
    }

    // ---- lookups and views

    private fun product(id: Int?) = products.find { it.i("product_id") == id }
    private fun branch(code: String?) = branches.find { it.s("branch_code").equals(code, true) }
    private fun loansOf(c: Customer, status: String) = loans.filter { it.customerId == c.id && it.status == status }
    private fun loanFor(c: Customer, no: String) = no.trim().removePrefix("#").let { n ->
        loans.find { it.customerId == c.id && it.no.equals(n, true) } ?: fail(404, "Loan $n not found")
    }
    private fun notify(cid: String, title: String, message: String) {
        notes += cid to obj("notification_id" to nextId(notes.map { it.second.s("notification_id")!! }), "title" to title, "message" to message, "sent_via" to "App",
            "is_read" to 0, "created_at" to now())
    }

    /** Branches at the narrowest level with a match: PIN code, then district, then state (else the first level asked for, empty). */
    private fun findBranches(pin: String?, district: String?, state: String?): JsonObject? {
        val asked = listOf(Triple("pincode", "pin_code", pin), Triple("district", "district", district), Triple("state", "state", state))
            .filter { it.third != null }
        fun hits(key: String, value: String?) = branches.filter { it.s(key).equals(value, true) }
        val (level, key, value) = asked.firstOrNull { hits(it.second, it.third).isNotEmpty() } ?: asked.firstOrNull() ?: return null
        return hierarchy(level, key, value, hits(key, value))
    }

    private fun hierarchy(level: String, by: String, value: String?, list: List<JsonObject>) =
        obj("level" to level, "matched_by" to by, "matched_value" to value, "count" to list.size, "multiple" to (list.size > 1), "branches" to list)

    private fun loanJson(l: Loan): JsonObject {
        val (paid, unpaid) = l.emis.partition { it.paid }
        val outstanding = money(unpaid.sumOf { it.amount })
        return obj("loan_no" to l.no, "customer_id" to l.customerId, "approved_amount" to money(l.amount), "interest_rate" to money(l.rate),
            "tenure" to l.emis.size, "repayment_frequency" to "EMI", "emi_amount" to money(l.emis[0].amount), "total_emi" to l.emis.size,
            "paid_installments" to paid.size, "remaining_installments" to unpaid.size, "paid_amount" to money(paid.sumOf { it.amount }),
            "outstanding_amount" to outstanding, "outstanding_balance" to outstanding, "total_payable_amount" to money(l.emis.sumOf { it.amount }),
            "next_due_date" to unpaid.firstOrNull()?.due?.toString(), "loan_status" to l.status, "start_date" to l.start,
            "closed_date" to l.closedDate, "loan_product" to l.product.s("loan_name"), "category_name" to l.product.s("category_name"))
    }

    private fun emiJson(l: Loan, e: Emi): JsonObject {
        val p = e.payment
        val (paymentStatus, verification) = when (p?.status) {
            "Approved" -> "Paid" to "Approved"
            "Pending" -> "Payment Pending" to "Pending Verification"
            "Rejected" -> "Payment Rejected" to "Rejected"
            else -> (if (l.emis.first { !it.paid } === e) "Due" else "Upcoming") to null
        }
        return obj("installment_id" to e.id, "loan_no" to l.no, "installment_number" to e.n, "due_date" to e.due.toString(),
            "due_amount" to money(e.amount), "principal_amount" to money(e.principal), "interest_amount" to money(e.interest),
            "remaining_balance" to money(e.balance), "paid_amount" to p?.let { money(it.amount) }, "payment_date" to p?.date,
            "transaction_no" to p?.txn, "payment_mode" to p?.method, "verification_status" to verification,
            "payment_status" to paymentStatus, "fine_applied" to 0.0, "total_payable" to e.amount, "rejection_reason" to p?.reason)
    }

    private fun paymentJson(p: Payment) = obj("payment_id" to p.id, "installment_id" to p.emi.id, "loan_no" to p.loanNo,
        "installment_number" to p.emi.n, "amount" to money(p.amount), "payment_method" to p.method, "transaction_no" to p.txn,
        "payment_date" to p.date, "payment_status" to (mapOf("Approved" to "Success", "Pending" to "Payment Pending")[p.status] ?: "Payment Rejected"),
        "verification_status" to (if (p.status == "Pending") "Pending Verification" else p.status), "rejection_reason" to p.reason)

    private fun appJson(a: Application) = obj("application_no" to a.no, "customer_id" to a.customerId, "branch_code" to a.branchCode,
        "branch_name" to branch(a.branchCode)?.s("name"), "requested_amount" to money(a.amount), "purpose" to a.purpose, "tenure" to a.tenure,
        "repayment_frequency" to a.frequency, "current_status" to a.status, "rejection_reason" to null, "application_date" to a.date,
        "category_name" to a.product.s("category_name"), "product_name" to a.product.s("loan_name"), "loan_no" to a.loanNo)

    /** The status screen's timeline, computed from the application's status. */
    private fun stages(a: Application): List<JsonObject> {
        val st = a.status.trim().lowercase()
        val rejected = "reject" in st
        val level = listOf(setOf("branch assigned"), setOf("branch verified", "document verification"),
            setOf("document verified", "documents verified", "credit check"), setOf("credit checked", "credit approved"),
            setOf("approved", "sanctioned"), FINISHED - setOf("approved", "sanctioned", "cancelled")).indexOfFirst { st in it } + 1
        return listOf("Submitted" to "Loan Submitted", "Branch Assignment" to "Branch Assignment", "Branch Verification" to "Branch Verification",
            "Document Verification" to "Document Verification", "Credit Check" to "Credit Check Assessment",
            "Approval" to (if (rejected) "Application Rejected" else "Approval / Sanction"), "Disbursement" to "Loan Disbursement"
        ).mapIndexed { i, (stage, label) ->
            val done = (if (rejected) i == 0 || i == 5 else i <= level) || (i == 1 && a.branchCode != null)
            obj("stage" to stage, "label" to label, "completed" to done)
        }
    }

    // ---- auth

    private fun byMobile(m: String?) = customers.find { it.profile.s("mobile_number") == m }

    private fun authData(c: Customer): Reply {
        val token = UUID.randomUUID().toString()
        sessions[token] = c.id
        val p = c.profile
        val options = if (c.branchCode != null) emptyList() else findBranches(p.s("pin_code"), p.s("district"), p.s("state"))
            ?.getAsJsonArray("branches")?.takeIf { it.size() > 0 } ?: branches
        return "Welcome, ${p.s("full_name")}" to obj("auth_token" to token, "expires_at" to now(30),
            "branch_selection_required" to (c.branchCode == null), "available_branches" to options, "customer" to p)
    }

    private fun login(b: JsonObject): Reply {
        requireFields(b, "mobile_number", "password")
        val c = byMobile(b.s("mobile_number"))
        if (c == null || c.password != b.get("password").asString) fail(401, "Invalid mobile number or password")
        return authData(c)
    }

    private fun register(b: JsonObject): Reply {
        requireFields(b, "full_name", "mobile_number", "email", "dob", "gender", "address", "district", "state", "pin_code", "password", "confirm_password")
        if (b.s("password") != b.s("confirm_password")) fail(400, "Passwords do not match", mapOf("confirm_password" to "Passwords do not match"))
        if (byMobile(b.s("mobile_number")) != null) fail(409, "Mobile number ${b.s("mobile_number")} is already registered")
        val id = "CUST${nextId(customers.map { it.id })}"
        val c = Customer(id, obj(*CUSTOMER_KEYS.map { it to (if (it == "customer_id") id else b.s(it)) }.toTypedArray()), b.s("password")!!, null)
        customers += c
        return authData(c)
    }

    private fun checkMobile(q: Map<String, String>): Reply {
        val c = byMobile(q["mobile_number"] ?: fail(400, "mobile_number is required"))
        return "Mobile number is ${if (c == null) "not " else ""}registered" to obj("registered" to (c != null), "exists" to (c != null),
            "status" to c?.let { "Active" }, "customer_id" to c?.id, "full_name" to c?.profile?.s("full_name"),
            "first_login_done" to c?.let { if (it.branchCode != null) 1 else 0 })
    }

    // ---- branches

    private fun branchSearch(q: Map<String, String>): Reply {
        val found = if (q["all"] == "1") hierarchy("all", "all", null, branches)
            else findBranches(q["pin_code"], q["district"], q["state"]) ?: fail(400, "Give pin_code, district or state, or all=1")
        return "${found["count"]} branch(es) found by ${found.s("matched_by")}" to found
    }

    private fun assignBranch(me: Customer, b: JsonObject): Reply {
        requireFields(b, "branch_code")
        val br = branch(b.s("branch_code")) ?: fail(404, "Unknown branch code ${b.s("branch_code")}")
        if (me.branchCode != null && me.branchCode != br.s("branch_code"))
            fail(409, "Branch ${me.branchCode} is already assigned; use request_branch_change.php to move")
        me.branchCode = br.s("branch_code")
        return "Branch ${br.s("name")} assigned" to br
    }

    private fun requestBranchChange(me: Customer, b: JsonObject): Reply {
        requireFields(b, "pincode", "reason")
        val pin = b.s("pincode")!!
        val target = b.s("requested_branch_code")?.let { branch(it) ?: fail(404, "Unknown branch code $it") }
            ?: branches.firstOrNull { it.s("pin_code") == pin && it.s("branch_code") != me.branchCode }
            ?: fail(404, "No other branch serves PIN code $pin")
        if (target.s("branch_code") == me.branchCode) fail(400, "Branch ${me.branchCode} is already your branch")
        val current = branch(me.branchCode)
        val id = branchRequests.size + 1
        branchRequests += obj("request_id" to id, "customer_id" to me.id, "current_branch_code" to (me.branchCode ?: ""),
            "requested_branch_code" to target.s("branch_code"), "current_branch_name" to current?.s("name"),
            "requested_branch_name" to target.s("name"), "requested_branch_address" to target.s("address"), "pincode" to pin,
            "reason" to b.s("reason"), "status" to "Pending", "admin_message" to null, "created_at" to now())
        notify(me.id, "Branch change requested", "Your request #$id to move to ${target.s("name")} is pending review.")
        return "Branch change request submitted" to obj("request_id" to id, "customer_id" to me.id, "pincode" to pin,
            "current_branch" to current, "requested_branch" to target, "status" to "Pending")
    }

    // ---- catalogue and home

    private fun productList(q: Map<String, String>): Reply {
        fun id(k: String) = q[k]?.let { it.toIntOrNull() ?: fail(400, "$k must be a number") }
        val (cat, pid) = id("category_id") to id("product_id")
        val list = products.filter { (cat == null || it.i("category_id") == cat) && (pid == null || it.i("product_id") == pid) }
        return "${list.size} product(s)" to obj("products" to list)
    }

    private fun home(me: Customer): Reply {
        val latest = apps.lastOrNull { it.customerId == me.id }
        return "Dashboard" to obj("customer" to me.profile, "banners" to banners, "categories" to categories,
            "active_loans" to loansOf(me, "Active").map(::loanJson),
            "latest_application" to latest?.let { obj("application_no" to it.no, "requested_amount" to money(it.amount),
                "purpose" to it.purpose, "current_status" to it.status, "application_date" to it.date) })
    }

    // ---- applications

    private fun applyLoan(me: Customer, b: JsonObject): Reply {
        loansOf(me, "Active").firstOrNull()?.let { fail(409, "Loan ${it.no} is still active. Please close it before applying for a new loan.") }
        apps.lastOrNull { it.customerId == me.id && it.status.trim().lowercase() !in FINISHED }
            ?.let { fail(409, "Application ${it.no} is still in progress (${it.status}). Apply again once it is completed.") }
        requireFields(b, "product_id", "applied_amount", "tenure", "purpose")
        val p = product(b.i("product_id")) ?: fail(404, "Unknown product_id ${b.s("product_id")}")
        val amount = b.d("applied_amount") ?: fail(400, "applied_amount must be a number")
        val (min, max) = p.d("min_amount")!! to p.d("max_amount")!!
        if (amount < min || amount > max) fail(400, "Loan amount must be between ${rs(min)} and ${rs(max)}")
        val tenures = p.s("available_tenure")!!.split(",").map { it.trim().toInt() }
        val tenure = b.i("tenure")?.takeIf { it in tenures } ?: fail(400, "Tenure must be one of ${tenures.joinToString()} months")
        val a = Application("APP${LocalDate.now().year}${"%06d".format(nextId(apps.map { it.no }))}", me.id, p, amount, tenure,
            b.s("repayment_frequency") ?: "EMI", b.s("purpose")!!, "Submitted", today(), me.branchCode, null)
        apps += a
        notify(me.id, "Loan application submitted", "Application ${a.no} for ${rs(amount)} (${p.s("loan_name")}) has been submitted.")
        return "Application ${a.no} submitted" to obj("application_no" to a.no, "customer_id" to me.id, "product_name" to p.s("loan_name"),
            "applied_amount" to amount, "tenure" to tenure, "frequency" to a.frequency, "status" to a.status, "branch" to branch(me.branchCode))
    }

    private fun applicationStatus(me: Customer, q: Map<String, String>): Reply {
        val a = q["application_no"]?.let { no -> apps.find { it.customerId == me.id && it.no.equals(no, true) } ?: fail(404, "Application $no not found") }
            ?: apps.lastOrNull { it.customerId == me.id }
            ?: return "No applications yet" to obj("application" to null, "stages" to emptyList<Any>())
        return "Application ${a.no}: ${a.status}" to obj("application" to appJson(a), "stages" to stages(a))
    }

    // ---- loans and payments

    private fun repaymentSchedule(me: Customer, q: Map<String, String>): Reply {
        val l = q["loan_no"]?.let { loanFor(me, it) } ?: loansOf(me, "Active").firstOrNull() ?: fail(404, "No active loan")
        val data = loanJson(l)
        data.addProperty("fine_setting", 0.0)
        data.add("next_due", json(l.emis.firstOrNull { !it.paid }?.let { emiJson(l, it) }))
        data.add("emis", json(l.emis.map { emiJson(l, it) }))
        return "Repayment schedule of ${l.no}" to data
    }

    private fun closeLoan(me: Customer, b: JsonObject): Reply {
        requireFields(b, "loan_no")
        val l = loanFor(me, b.s("loan_no")!!)
        if (l.status == "Closed") fail(409, "Loan ${l.no} is already closed")
        val unpaid = l.emis.filter { !it.paid }
        val waiting = unpaid.count { it.payment?.status == "Pending" }
        if (unpaid.isNotEmpty()) fail(409, "Cannot close loan ${l.no}: ${plural(unpaid.size, "instalment")} (${rs(unpaid.sumOf { it.amount })}) " +
            "outstanding" + if (waiting > 0) "; ${plural(waiting, "payment")} awaiting verification" else "")
        l.status = "Closed"; l.closedDate = today()
        apps.filter { it.loanNo == l.no }.forEach { it.status = "Loan Closed" }
        notify(me.id, "Loan closed", "Loan ${l.no} has been closed.")
        return "Loan ${l.no} closed" to loanJson(l)
    }

    private fun payEmi(me: Customer, b: JsonObject): Reply {
        requireFields(b, "loan_no", "transaction_reference", "amount")
        val l = loanFor(me, b.s("loan_no")!!)
        if (l.status == "Closed") fail(409, "Loan ${l.no} is closed")
        val amount = b.d("amount")?.takeIf { it > 0 } ?: fail(400, "amount must be a positive number")
        val (iid, num) = b.i("installment_id") to b.i("installment_number")
        val e = when {
            iid != null -> l.emis.find { it.id == iid } ?: fail(404, "Instalment id $iid not found on loan ${l.no}")
            num != null -> l.emis.find { it.n == num } ?: fail(404, "Instalment $num not found on loan ${l.no}")
            else -> l.emis.firstOrNull { !it.paid && it.payment?.status != "Pending" } ?: fail(409, "Loan ${l.no} has nothing to pay")
        }
        if (e.paid) fail(409, "Instalment ${e.n} of loan ${l.no} is already paid")
        e.payment?.takeIf { it.status == "Pending" }?.let { fail(409, "Instalment ${e.n} of loan ${l.no} already has a payment awaiting verification (${it.txn})") }
        val txn = b.s("transaction_reference")!!
        listOfNotNull(txn, b.s("utr_number"), b.s("reference_no")).firstOrNull { r -> payments.any { it.txn.equals(r, true) } }
            ?.let { fail(409, "Transaction reference $it has already been used") }
        val p = Payment(payments.size + 1, l.no, e, r2(amount), b.s("payment_method") ?: "UPI / QR Code", txn, b.s("payment_date") ?: today(), "Pending")
        payments += p; e.payment = p
        notify(me.id, "Payment received", "${rs(p.amount)} for instalment ${e.n} of loan ${l.no} (UTR $txn) is pending verification.")
        return "Payment submitted for verification" to obj("payment_id" to p.id, "installment_id" to e.id, "loan_no" to l.no,
            "installment_number" to e.n, "amount" to p.amount, "payment_method" to p.method, "transaction_no" to txn, "payment_date" to p.date,
            "payment_status" to "Payment Pending", "verification_status" to "Pending Verification", "rejection_reason" to null)
    }

    private fun paymentHistory(me: Customer, q: Map<String, String>): Reply {
        val nos = q["loan_no"]?.let { listOf(loanFor(me, it).no) } ?: loans.filter { it.customerId == me.id }.map { it.no }
        return "Payment history" to obj("payments" to payments.filter { it.loanNo in nos }.reversed().map(::paymentJson))
    }

    // ---- support

    private fun createTicket(me: Customer, b: JsonObject): Reply {
        requireFields(b, "subject", "message")
        val t = obj("ticket_id" to tickets.size + 1, "customer_id" to me.id, "branch_code" to me.branchCode, "subject" to b.s("subject"),
            "message" to b.s("message"), "category" to (b.s("category") ?: "General Inquiry"), "status" to "Open", "created_at" to now())
        tickets += t
        notify(me.id, "Support ticket created", "Ticket #${tickets.size} \"${b.s("subject")}\" has been received.")
        return "Ticket #${tickets.size} created" to t
    }

    private fun notesOf(me: Customer) = notes.filter { it.first == me.id }.map { it.second }.reversed()

    private fun notifications(me: Customer): Reply {
        val list = notesOf(me)
        return "Notifications" to obj("unread_count" to list.count { it.i("is_read") == 0 }, "notifications" to list)
    }

    private fun markAllRead(me: Customer, b: JsonObject): Reply {
        if (b.s("mark_all_read") != "true") fail(400, "Send {\"mark_all_read\": true}")
        val unread = notesOf(me).filter { it.i("is_read") == 0 }
        unread.forEach { it.addProperty("is_read", 1) }
        return "${unread.size} notification(s) marked as read" to obj("updated" to unread.size, "unread_count" to 0)
    }
}

/** Runs the stand-in: -Dstub.port (default 8090), -Dstub.seed (default stubs/seed.json, relative to the working directory). */
fun main() {
    val server = LoanServer(System.getProperty("stub.seed", "stubs/seed.json"))
    val port = server.start(System.getProperty("stub.port", "8090").toInt())
    println("Loan server stand-in listening on http://127.0.0.1:$port$BASE_PATH")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
}
