// Stand-in for the loan server: an in-memory fake of the app's /api/v1/customer/*.php API (JDK HttpServer + Gson), seeded from stubs/seed.json.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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

private val gson: Gson = GsonBuilder().serializeNulls().create()
private val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val CUSTOMER_KEYS = listOf(
    "customer_id", "full_name", "mobile_number", "email", "dob", "gender", "marital_status", "father_name", "mother_name",
    "address", "pin_code", "state", "district", "kyc_aadhaar", "kyc_pan", "voter_id", "driving_licence",
    "bank_name", "bank_acc_no", "bank_ifsc", "profile_image"
)
/** Application statuses that no longer block a new application. */
private val FINISHED = setOf(
    "approved", "sanctioned", "disbursed", "active", "rejected", "loan rejected", "closed", "loan closed",
    "approved and closed", "loan approved and closed", "cancelled"
)
private val PATHS = ("login register check_mobile logout profile branches branch request_branch_change home categories products " +
    "banners apply_loan application_status application_history active_loans closed_loans loan_details emis close_loan " +
    "pay_emi payment_history tickets notifications").split(" ").map { "$it.php" }.toSet()

/** A refusal: answered as success=false with this HTTP status. */
class ApiError(val code: Int, message: String, val errors: Map<String, String>? = null) : Exception(message)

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
private fun r2(v: Double) = Math.round(v * 100) / 100.0
private fun money(v: Double) = String.format(Locale.US, "%.2f", v)
private fun rs(v: Double) = "Rs " + String.format(Locale.US, "%,.2f", v)
private fun now() = LocalDateTime.now().format(TS)
private fun today() = LocalDate.now().toString()

class Customer(val id: String, val profile: JsonObject, var password: String, var branchCode: String?)
class Emi(val id: Int, val n: Int, val due: LocalDate, val amount: Double, val principal: Double, val interest: Double, val balance: Double) {
    var payment: Payment? = null
    val paid get() = payment?.status == "Approved"
}
class Payment(val id: Int, val loanNo: String, val emi: Emi, val amount: Double, val method: String, val txn: String, val date: String,
              var status: String /* Pending | Approved | Rejected */, var reason: String? = null)
class Loan(val no: String, val customerId: String, val product: JsonObject, val amount: Double, val rate: Double, val tenure: Int,
           val start: String, var status: String, var closedDate: String?, val emis: List<Emi>)
class Application(val no: String, val customerId: String, val product: JsonObject, val amount: Double, val tenure: Int, val frequency: String,
                  val purpose: String, var status: String, val date: String, val branchCode: String?, var loanNo: String?,
                  var rejectionReason: String? = null)

class LoanServer(seedPath: String = "stubs/seed.json") {
    private var server: HttpServer? = null
    private val branches = mutableListOf<JsonObject>()
    private val categories = mutableListOf<JsonObject>()
    private val products = mutableListOf<JsonObject>()
    private val banners = mutableListOf<JsonObject>()
    private val customers = mutableListOf<Customer>()
    private val sessions = mutableMapOf<String, Pair<String, LocalDateTime>>() // token -> customer id, expiry
    private val loans = mutableListOf<Loan>()
    private val payments = mutableListOf<Payment>()
    private val apps = mutableListOf<Application>()
    private val tickets = mutableListOf<JsonObject>()
    private val branchRequests = mutableListOf<JsonObject>()
    private val notes = mutableListOf<Pair<String, JsonObject>>() // customer id -> notification
    private var custSeq = 0; private var appSeq = 0; private var instSeq = 0; private var paySeq = 0
    private var ticketSeq = 0; private var requestSeq = 0; private var noteSeq = 0

    init {
        val f = File(seedPath)
        require(f.isFile) { "Seed file not found: ${f.absolutePath}" }
        load(JsonParser.parseString(f.readText()).asJsonObject)
    }

    /** Binds (port 0 = any free port) and returns the bound port. */
    fun start(port: Int = 0, host: String = "127.0.0.1"): Int {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext(BASE_PATH) { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    /** Back-office step for tests: approves (or rejects) payments awaiting verification. Returns how many changed. */
    @Synchronized fun verifyPayments(loanNo: String? = null, approve: Boolean = true, reason: String = "Payment not received"): Int {
        val pending = payments.filter { it.status == "Pending" && (loanNo == null || it.loanNo.equals(loanNo, true)) }
        pending.forEach { p ->
            p.status = if (approve) "Approved" else "Rejected"
            if (!approve) p.reason = reason
            val cid = loans.first { it.no == p.loanNo }.customerId
            notify(cid, if (approve) "EMI payment verified" else "EMI payment rejected",
                "Instalment ${p.emi.n} of loan ${p.loanNo} (UTR ${p.txn}) was ${if (approve) "verified" else "rejected: $reason"}.")
        }
        return pending.size
    }

    /** Back-office step for tests: moves an application to another status. */
    @Synchronized fun setApplicationStatus(applicationNo: String, status: String, rejectionReason: String? = null): Boolean {
        val a = apps.find { it.no.equals(applicationNo, true) } ?: return false
        a.status = status; a.rejectionReason = rejectionReason
        notify(a.customerId, "Application update", "Application ${a.no} is now $status.")
        return true
    }

    // ---------------------------------------------------------------- seed

    private fun load(s: JsonObject) {
        branches += s.arr("branches"); categories += s.arr("categories"); banners += s.arr("banners")
        s.arr("products").forEach { p ->
            if (p.s("category_name") == null) p.addProperty("category_name", categories.find { it.i("category_id") == p.i("category_id") }?.s("name"))
            products += p
        }
        s.arr("customers").forEach { o ->
            val p = o.deepCopy(); val pw = p.remove("password").asString; val br = p.remove("branch_code")?.takeUnless { it.isJsonNull }?.asString
            CUSTOMER_KEYS.forEach { if (!p.has(it)) p.add(it, JsonNull.INSTANCE) }
            customers += Customer(p.s("customer_id")!!, p, pw, br)
        }
        custSeq = customers.maxOfOrNull { it.id.filter(Char::isDigit).toInt() } ?: 1000
        s.arr("loans").forEach { o ->
            val emis = schedule(o.d("approved_amount")!!, o.d("interest_rate")!!, o.i("tenure")!!, LocalDate.parse(o.s("first_due_date")))
            val loan = Loan(o.s("loan_no")!!, o.s("customer_id")!!, product(o.i("product_id"))!!, o.d("approved_amount")!!, o.d("interest_rate")!!,
                o.i("tenure")!!, o.s("start_date")!!, o.s("loan_status") ?: "Active", o.s("closed_date"), emis)
            o.arr("payments").forEach { p ->
                val e = emis.first { it.n == p.i("installment_number") }
                e.payment = Payment(++paySeq, loan.no, e, e.amount, p.s("payment_mode") ?: "UPI", p.s("transaction_no")!!, p.s("payment_date")!!, "Approved")
                payments += e.payment!!
            }
            loans += loan
        }
        s.arr("applications").forEach { o ->
            apps += Application(o.s("application_no")!!, o.s("customer_id")!!, product(o.i("product_id"))!!, o.d("requested_amount")!!, o.i("tenure")!!,
                o.s("repayment_frequency") ?: "EMI", o.s("purpose") ?: "", o.s("current_status")!!, o.s("application_date")!!, o.s("branch_code"), o.s("loan_no"))
        }
        appSeq = apps.maxOfOrNull { it.no.takeLast(6).toInt() } ?: 0
        s.arr("notifications").forEach { o -> val n = o.deepCopy(); notes += n.remove("customer_id").asString to n }
        noteSeq = notes.maxOfOrNull { it.second.i("notification_id")!! } ?: 0
    }

    /** Reducing-balance EMI schedule, monthly from firstDue; the last instalment absorbs rounding. */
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

    // ---------------------------------------------------------------- http

    @Synchronized private fun handle(ex: HttpExchange) {
        var code = 200
        val body = try {
            val name = ex.requestURI.path.removePrefix(BASE_PATH)
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8").trim()
            }.filterValues { it.isNotEmpty() }
            val text = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val b = if (ex.requestMethod != "POST" || text.isBlank()) JsonObject() else
                runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { fail(400, "Request body must be a JSON object") }
            val (message, data) = route(ex, ex.requestMethod, name, q, b)
            envelope(200, true, message, data, null)
        } catch (e: ApiError) {
            code = e.code; envelope(e.code, false, e.message, null, e.errors)
        } catch (e: Exception) {
            code = 500; envelope(500, false, "Internal server error: ${e.message}", null, null)
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun envelope(status: Int, ok: Boolean, message: String?, data: Any?, errors: Map<String, String>?) =
        obj("status" to status, "success" to ok, "message" to message, "data" to data, "errors" to errors)

    private fun route(ex: HttpExchange, method: String, name: String, q: Map<String, String>, b: JsonObject): Pair<String, Any?> {
        val me by lazy { authenticate(ex) } // customer calls touch `me` before reading their input
        return when ("$method $name") {
            "POST login.php" -> login(b)
            "POST register.php" -> register(b)
            "GET check_mobile.php" -> checkMobile(q)
            "GET branches.php" -> branchSearch(q)
            "GET categories.php" -> "Categories" to obj("categories" to categories.filter { it.s("status") == "Active" })
            "GET products.php" -> productList(q)
            "GET banners.php" -> "Banners" to obj("banners" to activeBanners())
            "POST logout.php" -> { me; sessions.remove(bearer(ex)); "Logged out successfully" to null }
            "GET profile.php" -> "Profile" to customerJson(me)
            "GET branch.php" -> me.branchCode?.let { "Assigned branch" to branch(it) } ?: ("No branch assigned" to null)
            "POST branch.php" -> assignBranch(me, b)
            "GET request_branch_change.php" -> "Branch change requests" to
                obj("requests" to branchRequests.filter { it.s("customer_id") == me.id }.reversed())
            "POST request_branch_change.php" -> requestBranchChange(me, b)
            "GET home.php" -> home(me)
            "POST apply_loan.php" -> applyLoan(me, b)
            "GET application_status.php" -> applicationStatus(me, q)
            "GET application_history.php" -> "Application history" to
                obj("applications" to apps.filter { it.customerId == me.id }.reversed().map(::appJson))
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
            "POST notifications.php" -> markRead(me, b)
            else -> if (name in PATHS) fail(405, "Method $method not allowed for $name") else fail(404, "Unknown endpoint $name")
        }
    }

    private fun bearer(ex: HttpExchange): String? = ex.requestHeaders.getFirst("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    private fun authenticate(ex: HttpExchange): Customer {
        val token = bearer(ex) ?: fail(401, "Authorization token missing. Please log in.")
        val (cid, expires) = sessions[token] ?: fail(401, "Invalid or expired session. Please log in again.")
        if (expires.isBefore(LocalDateTime.now())) { sessions.remove(token); fail(401, "Session expired. Please log in again.") }
        return customers.first { it.id == cid }
    }

    private fun requireFields(b: JsonObject, vararg keys: String) {
        val missing = keys.filter { b.s(it) == null }
        if (missing.isNotEmpty()) fail(400, "Missing required field(s): ${missing.joinToString()}", missing.associateWith { "$it is required" })
    }

    // ---------------------------------------------------------------- lookups & views

    private fun product(id: Int?) = products.find { it.i("product_id") == id }
    private fun branch(code: String?) = branches.find { it.s("branch_code").equals(code, true) }
    private fun activeBanners() = banners.filter { it.s("status") == "Active" }
    private fun loansOf(c: Customer, status: String) = loans.filter { it.customerId == c.id && it.status == status }
    private fun loanFor(c: Customer, no: String): Loan = no.trim().removePrefix("#").let { n ->
        loans.find { it.customerId == c.id && it.no.equals(n, true) } ?: fail(404, "Loan $n not found")
    }
    private fun customerJson(c: Customer) = c.profile.deepCopy()
    private fun notify(cid: String, title: String, message: String) {
        notes += cid to obj("notification_id" to ++noteSeq, "title" to title, "message" to message, "sent_via" to "App", "is_read" to 0, "created_at" to now())
    }

    private fun hierarchy(level: String, by: String?, value: String?, list: List<JsonObject>) = obj("level" to level, "matched_by" to by,
        "matched_value" to value, "count" to list.size, "multiple" to (list.size > 1), "branches" to list)

    /** Narrowest non-empty match: PIN code, then district, then state. */
    private fun findBranches(pin: String?, district: String?, state: String?): JsonObject? {
        for ((level, key, value) in listOf(Triple("pincode", "pin_code", pin), Triple("district", "district", district), Triple("state", "state", state))) {
            if (value == null) continue
            val hit = branches.filter { it.s("status") == "Active" && it.s(key).equals(value, true) }
            if (hit.isNotEmpty()) return hierarchy(level, key, value, hit)
        }
        return null
    }

    private fun loanJson(l: Loan): JsonObject {
        val (paid, unpaid) = l.emis.partition { it.paid }
        return obj("loan_no" to l.no, "customer_id" to l.customerId, "approved_amount" to money(l.amount), "interest_rate" to money(l.rate),
            "tenure" to l.tenure, "repayment_frequency" to "EMI", "emi_amount" to money(l.emis.first().amount), "total_emi" to l.tenure,
            "paid_installments" to paid.size, "remaining_installments" to unpaid.size, "paid_amount" to money(paid.sumOf { it.amount }),
            "outstanding_amount" to money(unpaid.sumOf { it.amount }), "outstanding_balance" to money(unpaid.sumOf { it.amount }),
            "total_payable_amount" to money(l.emis.sumOf { it.amount }), "next_due_date" to unpaid.firstOrNull()?.due?.toString(),
            "loan_status" to l.status, "start_date" to l.start, "closed_date" to l.closedDate,
            "loan_product" to l.product.s("loan_name"), "category_name" to l.product.s("category_name"))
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
            "transaction_no" to p?.txn, "payment_mode" to p?.method, "verification_status" to verification, "payment_status" to paymentStatus,
            "fine_applied" to 0.0, "total_payable" to e.amount, "rejection_reason" to p?.reason)
    }

    private fun paymentJson(p: Payment) = obj("payment_id" to p.id, "installment_id" to p.emi.id, "loan_no" to p.loanNo,
        "installment_number" to p.emi.n, "amount" to money(p.amount), "payment_method" to p.method, "transaction_no" to p.txn,
        "payment_date" to p.date, "payment_status" to mapOf("Approved" to "Success", "Pending" to "Payment Pending")[p.status] ?: "Payment Rejected",
        "verification_status" to if (p.status == "Pending") "Pending Verification" else p.status, "rejection_reason" to p.reason)

    private fun appJson(a: Application) = obj("application_no" to a.no, "customer_id" to a.customerId, "branch_code" to a.branchCode,
        "branch_name" to branch(a.branchCode)?.s("name"), "requested_amount" to money(a.amount), "purpose" to a.purpose, "tenure" to a.tenure,
        "repayment_frequency" to a.frequency, "current_status" to a.status, "rejection_reason" to a.rejectionReason,
        "application_date" to a.date, "category_name" to a.product.s("category_name"), "product_name" to a.product.s("loan_name"), "loan_no" to a.loanNo)

    /** Timeline computed from the status, same stages as the app's status screen. */
    private fun stages(a: Application): List<JsonObject> {
        val st = a.status.trim().lowercase()
        val rejected = "reject" in st
        val level = when (st) {
            "branch assigned" -> 1; "branch verified", "document verification" -> 2; "document verified", "documents verified", "credit check" -> 3
            "credit checked", "credit approved" -> 4; "approved", "sanctioned" -> 5
            "disbursed", "active", "closed", "loan closed", "approved and closed", "loan approved and closed" -> 6
            else -> 0
        }
        return listOf("Submitted" to "Loan Submitted", "Branch Assignment" to "Branch Assignment", "Branch Verification" to "Branch Verification",
            "Document Verification" to "Document Verification", "Credit Check" to "Credit Check Assessment",
            "Approval" to (if (rejected) "Application Rejected" else "Approval / Sanction"), "Disbursement" to "Loan Disbursement"
        ).mapIndexed { i, (stage, label) ->
            val done = if (rejected) i == 0 || i == 5 || (i == 1 && a.branchCode != null) else i <= level || (i == 1 && a.branchCode != null)
            obj("stage" to stage, "label" to label, "completed" to done)
        }
    }

    // ---------------------------------------------------------------- auth

    private fun authData(c: Customer): JsonObject {
        val token = UUID.randomUUID().toString()
        val expires = LocalDateTime.now().plusDays(30)
        sessions[token] = c.id to expires
        val needBranch = c.branchCode == null
        val p = c.profile
        val options = if (!needBranch) emptyList() else
            findBranches(p.s("pin_code"), p.s("district"), p.s("state"))?.getAsJsonArray("branches") ?: branches.filter { it.s("status") == "Active" }
        return obj("auth_token" to token, "expires_at" to expires.format(TS), "branch_selection_required" to needBranch,
            "available_branches" to options, "customer" to customerJson(c))
    }

    private fun login(b: JsonObject): Pair<String, Any?> {
        requireFields(b, "mobile_number", "password")
        val c = customers.find { it.profile.s("mobile_number") == b.s("mobile_number") }
        if (c == null || c.password != b.get("password").asString) fail(401, "Invalid mobile number or password")
        return "Login successful" to authData(c)
    }

    private fun register(b: JsonObject): Pair<String, Any?> {
        val errors = linkedMapOf<String, String>()
        listOf("full_name", "mobile_number", "email", "dob", "gender", "address", "district", "state", "pin_code", "password", "confirm_password")
            .filter { b.s(it) == null }.forEach { errors[it] = "$it is required" }
        b.s("mobile_number")?.let { if (!it.matches(Regex("[6-9]\\d{9}"))) errors["mobile_number"] = "Mobile number must be 10 digits" }
        b.s("pin_code")?.let { if (!it.matches(Regex("\\d{6}"))) errors["pin_code"] = "PIN code must be 6 digits" }
        b.s("email")?.let { if (!it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) errors["email"] = "Email address is not valid" }
        b.s("dob")?.let { if (runCatching { LocalDate.parse(it) }.isFailure) errors["dob"] = "Date of birth must be yyyy-MM-dd" }
        b.s("password")?.let { pw ->
            if (pw.length < 6) errors["password"] = "Password must be at least 6 characters"
            else if (b.s("confirm_password") != null && pw != b.s("confirm_password")) errors["confirm_password"] = "Passwords do not match"
        }
        if (errors.isNotEmpty()) fail(400, errors.values.first(), errors)
        val mobile = b.s("mobile_number")!!
        if (customers.any { it.profile.s("mobile_number") == mobile }) fail(409, "Mobile number $mobile is already registered")
        val profile = obj(*CUSTOMER_KEYS.map { it to b.s(it) }.toTypedArray())
        val c = Customer("CUST${++custSeq}", profile, b.s("password")!!, null)
        profile.addProperty("customer_id", c.id)
        customers += c
        return "Registration successful" to authData(c)
    }

    private fun checkMobile(q: Map<String, String>): Pair<String, Any?> {
        val mobile = q["mobile_number"] ?: fail(400, "mobile_number is required")
        val c = customers.find { it.profile.s("mobile_number") == mobile }
        return (if (c != null) "Mobile number is registered" else "Mobile number is not registered") to obj(
            "registered" to (c != null), "exists" to (c != null), "status" to c?.let { "Active" }, "customer_id" to c?.id,
            "full_name" to c?.profile?.s("full_name"), "first_login_done" to c?.let { if (it.branchCode != null) 1 else 0 })
    }

    // ---------------------------------------------------------------- branches

    private fun branchSearch(q: Map<String, String>): Pair<String, Any?> {
        if (q["all"] == "1") return "All branches" to hierarchy("all", "all", null, branches.filter { it.s("status") == "Active" })
        val (pin, district, state) = Triple(q["pin_code"], q["district"], q["state"])
        if (pin == null && district == null && state == null) fail(400, "Provide pin_code, district or state (or all=1)")
        val found = findBranches(pin, district, state)
            ?: return "No branches found" to hierarchy(if (pin != null) "pincode" else if (district != null) "district" else "state",
                if (pin != null) "pin_code" else if (district != null) "district" else "state", pin ?: district ?: state, emptyList())
        return "${found.get("count").asInt} branch(es) found by ${found.s("matched_by")}" to found
    }

    private fun assignBranch(me: Customer, b: JsonObject): Pair<String, Any?> {
        requireFields(b, "branch_code")
        val br = branch(b.s("branch_code")) ?: fail(404, "Unknown branch code ${b.s("branch_code")}")
        val code = br.s("branch_code")!!
        if (me.branchCode != null && me.branchCode != code)
            fail(409, "Branch ${me.branchCode} is already assigned. Use request_branch_change.php to move to another branch.")
        me.branchCode = code
        return "Branch ${br.s("name")} assigned" to br
    }

    private fun requestBranchChange(me: Customer, b: JsonObject): Pair<String, Any?> {
        requireFields(b, "pincode", "reason")
        val pin = b.s("pincode")!!
        if (!pin.matches(Regex("\\d{6}"))) fail(400, "PIN code must be 6 digits", mapOf("pincode" to "PIN code must be 6 digits"))
        branchRequests.find { it.s("customer_id") == me.id && it.s("status") == "Pending" }
            ?.let { fail(409, "Branch change request #${it.s("request_id")} is already pending") }
        val target = b.s("requested_branch_code")?.let { branch(it) ?: fail(404, "Unknown branch code $it") }
            ?: branches.firstOrNull { it.s("pin_code") == pin && it.s("branch_code") != me.branchCode && it.s("status") == "Active" }
            ?: fail(404, "No other branch serves PIN code $pin")
        if (target.s("branch_code") == me.branchCode) fail(400, "Branch ${me.branchCode} is already your branch")
        val current = branch(me.branchCode)
        val req = obj("request_id" to ++requestSeq, "customer_id" to me.id, "current_branch_code" to (me.branchCode ?: ""),
            "requested_branch_code" to target.s("branch_code"), "current_branch_name" to current?.s("name"),
            "requested_branch_name" to target.s("name"), "requested_branch_address" to target.s("address"), "pincode" to pin,
            "reason" to b.s("reason"), "status" to "Pending", "admin_message" to null, "created_at" to now())
        branchRequests += req
        notify(me.id, "Branch change requested", "Your request #$requestSeq to move to ${target.s("name")} is pending review.")
        return "Branch change request submitted" to obj("request_id" to requestSeq, "customer_id" to me.id, "pincode" to pin,
            "current_branch" to current, "requested_branch" to target, "status" to "Pending")
    }

    // ---------------------------------------------------------------- catalogue & home

    private fun productList(q: Map<String, String>): Pair<String, Any?> {
        fun id(k: String) = q[k]?.let { it.toIntOrNull() ?: fail(400, "$k must be a number") }
        val (cat, pid) = id("category_id") to id("product_id")
        val list = products.filter { it.s("status") == "Active" && (cat == null || it.i("category_id") == cat) && (pid == null || it.i("product_id") == pid) }
        return (if (list.isEmpty()) "No products found" else "Products") to obj("products" to list)
    }

    private fun home(me: Customer): Pair<String, Any?> {
        val latest = apps.lastOrNull { it.customerId == me.id }
        return "Dashboard" to obj("customer" to customerJson(me), "banners" to activeBanners(),
            "categories" to categories.filter { it.s("status") == "Active" }, "active_loans" to loansOf(me, "Active").map(::loanJson),
            "latest_application" to latest?.let { obj("application_no" to it.no, "requested_amount" to money(it.amount),
                "purpose" to it.purpose, "current_status" to it.status, "application_date" to it.date) })
    }

    // ---------------------------------------------------------------- applications

    private fun applyLoan(me: Customer, b: JsonObject): Pair<String, Any?> {
        loansOf(me, "Active").firstOrNull()?.let { fail(409, "Loan ${it.no} is still active. Please close it before applying for a new loan.") }
        apps.lastOrNull { it.customerId == me.id && it.status.trim().lowercase() !in FINISHED }?.let {
            fail(409, "Application ${it.no} is still in progress (${it.status}). A new application can be submitted after it is completed.")
        }
        requireFields(b, "product_id", "applied_amount", "tenure", "purpose")
        val p = product(b.i("product_id"))?.takeIf { it.s("status") == "Active" } ?: fail(404, "Unknown product_id ${b.s("product_id")}")
        val amount = b.d("applied_amount") ?: fail(400, "applied_amount must be a number")
        val (min, max) = p.d("min_amount")!! to p.d("max_amount")!!
        if (amount < min || amount > max) fail(400, "Loan amount must be between ${rs(min)} and ${rs(max)}", mapOf("applied_amount" to "Out of range"))
        val tenures = p.s("available_tenure")!!.split(",").mapNotNull { it.trim().toIntOrNull() }
        val tenure = b.i("tenure")
        if (tenure !in tenures) fail(400, "Tenure must be one of ${tenures.joinToString()} months", mapOf("tenure" to "Not offered"))
        val frequency = b.s("repayment_frequency") ?: "EMI"
        val offered = p.s("repayment_frequency")!!.split(",").map { it.trim() }
        if (frequency !in offered) fail(400, "Repayment frequency must be one of ${offered.joinToString()}")
        // The form's KYC, family and bank fields update the customer's profile.
        listOf("dob", "gender", "marital_status", "father_name", "mother_name", "email", "address", "state", "district", "pin_code", "kyc_aadhaar",
            "kyc_pan", "voter_id", "driving_licence", "bank_name", "bank_acc_no", "bank_ifsc").forEach { k -> b.s(k)?.let { me.profile.addProperty(k, it) } }
        val a = Application("APP${LocalDate.now().year}${"%06d".format(++appSeq)}", me.id, p, amount, tenure!!, frequency, b.s("purpose")!!,
            "Submitted", today(), me.branchCode, null)
        apps += a
        notify(me.id, "Loan application submitted", "Application ${a.no} for ${rs(amount)} (${p.s("loan_name")}) has been submitted.")
        return "Application ${a.no} submitted successfully" to obj("application_no" to a.no, "customer_id" to me.id, "product_name" to p.s("loan_name"),
            "applied_amount" to amount, "tenure" to tenure, "frequency" to frequency, "status" to a.status, "branch" to branch(me.branchCode))
    }

    private fun applicationStatus(me: Customer, q: Map<String, String>): Pair<String, Any?> {
        val a = q["application_no"]?.let { no -> apps.find { it.customerId == me.id && it.no.equals(no, true) } ?: fail(404, "Application $no not found") }
            ?: apps.lastOrNull { it.customerId == me.id }
            ?: return "No applications found" to obj("application" to null, "stages" to emptyList<Any>())
        return "Application ${a.no}: ${a.status}" to obj("application" to appJson(a), "stages" to stages(a))
    }

    // ---------------------------------------------------------------- loans & payments

    private fun repaymentSchedule(me: Customer, q: Map<String, String>): Pair<String, Any?> {
        val l = q["loan_no"]?.let { loanFor(me, it) } ?: loansOf(me, "Active").firstOrNull() ?: fail(404, "No active loan found")
        val data = loanJson(l)
        data.addProperty("fine_setting", 0.0)
        data.add("next_due", l.emis.firstOrNull { !it.paid }?.let { emiJson(l, it) } ?: JsonNull.INSTANCE)
        data.add("emis", json(l.emis.map { emiJson(l, it) }))
        return "Repayment schedule for ${l.no}" to data
    }

    private fun closeLoan(me: Customer, b: JsonObject): Pair<String, Any?> {
        requireFields(b, "loan_no")
        val l = loanFor(me, b.s("loan_no")!!)
        if (l.status == "Closed") fail(409, "Loan ${l.no} is already closed")
        val unpaid = l.emis.filter { !it.paid }
        if (unpaid.isNotEmpty()) {
            val waiting = unpaid.count { it.payment?.status == "Pending" }
            fail(409, "Cannot close loan ${l.no}: ${unpaid.size} instalment${if (unpaid.size == 1) "" else "s"} (${rs(unpaid.sumOf { it.amount })}) outstanding" +
                if (waiting > 0) "; $waiting payment${if (waiting == 1) "" else "s"} awaiting verification" else "")
        }
        l.status = "Closed"; l.closedDate = today()
        apps.filter { it.loanNo == l.no }.forEach { it.status = "Loan Closed" }
        notify(me.id, "Loan closed", "Loan ${l.no} has been closed. Thank you!")
        return "Loan ${l.no} closed successfully" to loanJson(l)
    }

    private fun payEmi(me: Customer, b: JsonObject): Pair<String, Any?> {
        requireFields(b, "loan_no", "transaction_reference", "amount")
        val l = loanFor(me, b.s("loan_no")!!)
        if (l.status == "Closed") fail(409, "Loan ${l.no} is closed")
        val amount = b.d("amount")?.takeIf { it > 0 } ?: fail(400, "amount must be a positive number")
        val (iid, num) = b.i("installment_id") to b.i("installment_number")
        val e = when {
            iid != null -> l.emis.find { it.id == iid } ?: fail(404, "Instalment id $iid not found on loan ${l.no}")
            num != null -> l.emis.find { it.n == num } ?: fail(404, "Instalment $num not found on loan ${l.no}")
            else -> l.emis.firstOrNull { !it.paid && it.payment?.status != "Pending" } ?: fail(409, "Loan ${l.no} has no instalment to pay")
        }
        if (num != null && e.n != num) fail(400, "installment_id $iid is instalment ${e.n}, not $num")
        if (e.paid) fail(409, "Instalment ${e.n} of loan ${l.no} is already paid")
        e.payment?.takeIf { it.status == "Pending" }?.let { fail(409, "Instalment ${e.n} of loan ${l.no} already has a payment awaiting verification (UTR ${it.txn})") }
        val txn = b.s("transaction_reference")!!
        listOfNotNull(txn, b.s("utr_number"), b.s("reference_no")).firstOrNull { r -> payments.any { it.txn.equals(r, true) } }
            ?.let { fail(409, "Transaction reference $it has already been used") }
        val date = b.s("payment_date")?.also { if (runCatching { LocalDate.parse(it) }.isFailure) fail(400, "payment_date must be yyyy-MM-dd") } ?: today()
        val p = Payment(++paySeq, l.no, e, r2(amount), b.s("payment_method") ?: "UPI / QR Code", txn, date, "Pending")
        payments += p; e.payment = p
        notify(me.id, "Payment received", "We received ${rs(p.amount)} for instalment ${e.n} of loan ${l.no} (UTR $txn). It is pending verification.")
        return "Payment submitted for verification" to obj("payment_id" to p.id, "installment_id" to e.id, "loan_no" to l.no,
            "installment_number" to e.n, "amount" to p.amount, "payment_method" to p.method, "transaction_no" to txn, "payment_date" to date,
            "payment_status" to "Payment Pending", "verification_status" to "Pending Verification", "rejection_reason" to null)
    }

    private fun paymentHistory(me: Customer, q: Map<String, String>): Pair<String, Any?> {
        val mine = q["loan_no"]?.let { listOf(loanFor(me, it).no) } ?: loans.filter { it.customerId == me.id }.map { it.no }
        return "Payment history" to obj("payments" to payments.filter { it.loanNo in mine }.sortedByDescending { it.id }.map(::paymentJson))
    }

    // ---------------------------------------------------------------- support

    private fun createTicket(me: Customer, b: JsonObject): Pair<String, Any?> {
        requireFields(b, "subject", "message")
        val t = obj("ticket_id" to ++ticketSeq, "customer_id" to me.id, "branch_code" to me.branchCode, "subject" to b.s("subject"),
            "message" to b.s("message"), "category" to (b.s("category") ?: "General Inquiry"), "status" to "Open", "created_at" to now())
        tickets += t
        notify(me.id, "Support ticket created", "Ticket #$ticketSeq \"${b.s("subject")}\" has been received.")
        return "Ticket #$ticketSeq created" to t
    }

    private fun notifications(me: Customer): Pair<String, Any?> {
        val mine = notes.filter { it.first == me.id }.map { it.second }.sortedByDescending { it.i("notification_id") }
        return "Notifications" to obj("unread_count" to mine.count { it.i("is_read") == 0 }, "notifications" to mine)
    }

    private fun markRead(me: Customer, b: JsonObject): Pair<String, Any?> {
        val mine = notes.filter { it.first == me.id }.map { it.second }
        val targets = when {
            b.get("mark_all_read")?.let { it.isJsonPrimitive && it.asString == "true" } == true -> mine
            b.i("notification_id") != null -> listOf(mine.find { it.i("notification_id") == b.i("notification_id") }
                ?: fail(404, "Notification ${b.s("notification_id")} not found"))
            else -> fail(400, "Send {\"mark_all_read\": true} or a notification_id")
        }.filter { it.i("is_read") == 0 }
        targets.forEach { it.addProperty("is_read", 1) }
        return "${targets.size} notification(s) marked as read" to obj("updated" to targets.size, "unread_count" to mine.count { it.i("is_read") == 0 })
    }
}

/** Runs the stand-in: -Dstub.port (default 8090), -Dstub.seed (default stubs/seed.json, relative to the working directory). */
fun main() {
    val server = LoanServer(System.getProperty("stub.seed", "stubs/seed.json"))
    val port = server.start(System.getProperty("stub.port", "8090").toInt())
    println("Loan server stand-in listening on http://127.0.0.1:$port$BASE_PATH")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
}
