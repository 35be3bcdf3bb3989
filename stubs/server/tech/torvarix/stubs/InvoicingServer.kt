// Stand-in for the torvaRix invoicing server, which can't be had here: a small HTTP server on 127.0.0.1 that
// serves the paths core/TorvarixApi.kt calls, with state in memory, seeded from seed.json beside this file
// (and, given a state file, kept there between starts).
// It signs sales the way the tax authority would, with a secret of its own; reset codes go to its console.
package tech.torvarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.encodeToString
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import tech.torvarix.core.Business
import tech.torvarix.core.ClientList
import tech.torvarix.core.ClientRow
import tech.torvarix.core.IngestUpload
import tech.torvarix.core.InvoiceNumber
import tech.torvarix.core.Item
import tech.torvarix.core.KeyBusiness
import tech.torvarix.core.Me
import tech.torvarix.core.Money
import tech.torvarix.core.ReceiptView
import tech.torvarix.core.Sale
import tech.torvarix.core.SaleIn
import tech.torvarix.core.SaleLine
import tech.torvarix.core.Session
import tech.torvarix.core.VaultKey

@Serializable
private class Seed(
    @SerialName("tax_rates") val taxRates: Map<String, String>,
    val businesses: List<SeedBusiness>,
    val accounts: List<SeedAccount>,
    val items: List<SeedItem>,
)

@Serializable
private class SeedBusiness(val id: Long, val name: String, @SerialName("tax_pin") val taxPin: String, var mode: String, @SerialName("scu_id") val scuId: String)

@Serializable
private class SeedAccount(
    val id: Long, val email: String, var password: String, @SerialName("business_id") val businessId: Long,
    val roles: List<String> = emptyList(), val clients: List<Long> = emptyList(),
)

@Serializable
private class SeedItem(
    val id: Long, @SerialName("business_id") val businessId: Long, val name: String, @SerialName("unit_price") val unitPrice: String,
    @SerialName("tax_type_code") val taxTypeCode: String, val sellable: Boolean, val status: String,
)

/** An answer that is not 2xx, in the body form the server uses for it. */
class Refusal(val status: Int, val body: JsonObject) : Exception(body.toString())

private fun detail(status: Int, message: String) = Refusal(status, buildJsonObject { put("detail", message) })
private fun invalid(messages: List<String>) =
    Refusal(422, buildJsonObject { putJsonArray("errors") { messages.forEach { addJsonObject { put("message", it) } } } })

/** What a server keeps across a restart; access tokens are left out (the app renews them). */
@Serializable
private class Kept(
    val sessions: Map<String, Long>, val sales: List<InvoicingServer.StoredSale>, val invoiceCounters: Map<Long, Long>,
    val receiptCounter: Long, val nextId: Long, val passwords: Map<Long, String>, val modes: Map<Long, String>,
    val keys: Map<Long, List<VaultKey>>,
)

/**
 * The stand-in. [port] 0 takes a free one; [tokenLifetimeSeconds] is how long an access token lasts.
 * [stop] and [start] again keep the state, as a server that went away and came back. With [stateFile],
 * the state outlives the process too: sessions (so a till's saved session still renews), sales, counters,
 * passwords, business modes and vault keys.
 */
class InvoicingServer(
    private var port: Int = 0,
    @Volatile var tokenLifetimeSeconds: Long = 3600,
    private val stateFile: File? = null,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val seed = json.decodeFromString(Seed.serializer(), checkNotNull(javaClass.getResource("/seed.json")).readText())
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private var http: HttpServer? = null

    private class Token(val accountId: Long, val expiresAt: Long)
    private class ResetCode(val code: String, val expiresAt: Long)
    @Serializable
    internal class StoredSale(val tenant: Long, var sale: Sale)
    private class Upload(val tenant: Long, var upload: IngestUpload, val deviceId: String, val bytes: ByteArray, var filingAmount: String?)

    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Long>()
    private val resetCodes = HashMap<Long, ResetCode>()
    private val sales = LinkedHashMap<Long, StoredSale>()
    private val invoiceCounters = HashMap<Long, Long>()
    private var receiptCounter = 0L
    private val keys = HashMap<Pair<Long, String>, VaultKey>()
    private val uploads = HashMap<Long, Upload>()
    private var nextId = 1000L

    init {
        stateFile?.takeIf { it.isFile }?.let { json.decodeFromString(Kept.serializer(), it.readText()) }?.let { k ->
            refreshTokens.putAll(k.sessions)
            k.sales.forEach { sales[it.sale.id] = it }
            invoiceCounters.putAll(k.invoiceCounters)
            receiptCounter = k.receiptCounter
            nextId = k.nextId
            seed.accounts.forEach { a -> k.passwords[a.id]?.let { a.password = it } }
            seed.businesses.forEach { b -> k.modes[b.id]?.let { b.mode = it } }
            k.keys.forEach { (id, own) -> own.forEach { keys[id to it.mode] = it } }
        }
    }

    /** Writes the state file, when there is one. */
    private fun keep() {
        stateFile?.writeText(json.encodeToString(Kept.serializer(), Kept(
            refreshTokens, sales.values.toList(), invoiceCounters, receiptCounter, nextId,
            seed.accounts.associate { it.id to it.password }, seed.businesses.associate { it.id to it.mode },
            keys.entries.groupBy({ it.key.first }, { it.value }),
        )))
    }

    /** What each device said when it registered, by tenant and device id. */
    val devices = HashMap<Long, MutableMap<String, Map<String, String>>>()

    /** Device log entries, in the order they came. */
    val deviceLog = mutableListOf<Map<String, String>>()

    /** Each issuer's recipe (JSON text), by tenant and issuer. */
    val recipes = HashMap<Long, MutableMap<String, String>>()

    /** The e-mails the server would have sent: the console shows each one. */
    val outbox = mutableListOf<Pair<String, String>>()

    val url: String get() = "http://127.0.0.1:$port"

    fun start(): InvoicingServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> answer(ex) }
        server.start()
        port = server.address.port
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        (http?.executor as? ExecutorService)?.shutdown()
        http = null
    }

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            val text = ex.requestBody.readBytes()
            synchronized(this) { route(ex, text).also { keep() } }
        } catch (r: Refusal) {
            r.status to r.body.toString()
        } catch (e: Exception) {
            400 to buildJsonObject { put("detail", "Bad request: ${e.message}") }.toString()
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun <T> ok(serializer: KSerializer<T>, value: T, status: Int = 200) = status to json.encodeToString(serializer, value)

    private fun route(ex: HttpExchange, body: ByteArray): Pair<Int, String> {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        fun obj() = json.parseToJsonElement(body.decodeToString().ifBlank { "{}" }).jsonObject
        fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        when {
            post && path == "/v1/auth/login" -> return login(obj().text("email").orEmpty(), obj().text("password").orEmpty())
            post && path == "/v1/auth/refresh" -> return refresh(obj().text("refresh_token").orEmpty())
            post && path == "/v1/auth/forgot" -> return forgot(obj().text("email").orEmpty())
            post && path == "/v1/auth/reset" -> return reset(obj().text("email").orEmpty(), obj().text("code").orEmpty(), obj().text("password").orEmpty())
        }
        val account = signedIn(ex)
        val tenant = actingTenant(ex, account)
        val m = Regex("^/v1/(sales|ingest|admin/business)/(\\d+)(/receipt|/confirm|/mode)?$").find(path)
        return when {
            !post && path == "/v1/me" -> ok(Me.serializer(), Me(account.id, account.email, account.roles, tenant))
            !post && path == "/v1/torvarix-info" -> ok(Business.serializer(), business(tenant).let { Business(it.id, it.name, it.taxPin, it.mode) })
            !post && path == "/v1/items" -> 200 to buildJsonObject {
                put("items", json.encodeToJsonElement(ListSerializer(Item.serializer()), itemsOf(tenant).map { it.dto() }))
            }.toString()
            !post && path == "/v1/admin/clients" -> ok(ClientList.serializer(), ClientList(admin(account).clients.map { id ->
                business(id).let { ClientRow(it.id, it.name, it.taxPin, it.mode) }
            }))
            post && path == "/v1/devices" -> registerDevice(tenant, obj())
            post && path == "/v1/devices/log" -> {
                val o = obj()
                val entry = listOf("device_id", "kind", "body").associateWith { o.text(it).orEmpty() } + ("tenant" to "$tenant")
                if (entry["device_id"].isNullOrBlank()) throw invalid(listOf("device_id is required"))
                deviceLog += entry
                201 to json.encodeToString(entry)
            }
            post && path == "/v1/sales" -> postSale(tenant, json.decodeFromString(SaleIn.serializer(), body.decodeToString()))
            !post && m?.groupValues?.get(1) == "sales" && m.groupValues[3] != "/confirm" -> {
                val stored = sales[m.groupValues[2].toLong()]?.takeIf { it.tenant == tenant } ?: throw detail(404, "No such sale")
                signIfDue(stored)
                if (m.groupValues[3] == "/receipt") {
                    val signed = stored.sale.status == "SIGNED"
                    ok(ReceiptView.serializer(), ReceiptView(signed, if (signed) stored.sale.torvarixUrl.orEmpty() else stored.sale.offlineUrl, stored.sale))
                } else {
                    ok(Sale.serializer(), stored.sale)
                }
            }
            path == "/v1/admin/keys" -> if (post) addKey(admin(account), obj()) else ok(ListSerializer(KeyBusiness.serializer()), admin(account).clients.map { keyBusiness(it) })
            post && m?.groupValues?.get(1) == "admin/business" && m.groupValues[3] == "/mode" -> {
                val b = business(m.groupValues[2].toLong()).also { mayAdminister(admin(account), it.id) }
                b.mode = mode(obj().text("mode"))
                ok(Business.serializer(), Business(b.id, b.name, b.taxPin, b.mode))
            }
            post && path == "/v1/ingest/recipes" -> {
                val o = obj()
                val issuer = o.text("issuer")?.takeIf { it.isNotBlank() } ?: throw invalid(listOf("issuer is required"))
                val recipe = o.text("recipe").orEmpty()
                if (runCatching { json.parseToJsonElement(recipe).jsonObject }.isFailure) throw invalid(listOf("recipe must be a JSON object"))
                recipes.getOrPut(tenant) { mutableMapOf() }[issuer] = recipe
                200 to buildJsonObject { put("issuer", issuer) }.toString()
            }
            post && path == "/v1/ingest" -> ingest(tenant, ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
            post && m?.groupValues?.get(1) == "ingest" && m.groupValues[3] == "/confirm" -> {
                val up = uploads[m.groupValues[2].toLong()]?.takeIf { it.tenant == tenant } ?: throw detail(404, "No such upload")
                if (up.upload.status != "REVIEW") throw detail(409, "Upload ${up.upload.id} is already ${up.upload.status}")
                obj().text("filing_amount")?.let { amount ->
                    if (runCatching { Money.parse(amount) }.isFailure) throw invalid(listOf("filing_amount is not an amount: $amount"))
                    up.filingAmount = amount
                }
                up.upload = up.upload.copy(status = "CONFIRMED")
                ok(IngestUpload.serializer(), up.upload)
            }
            else -> throw detail(404, "Not found: ${ex.requestMethod} $path")
        }
    }

    // ---- auth ----

    private fun issue(accountId: Long, refresh: String): Pair<Int, String> {
        val access = token()
        accessTokens[access] = Token(accountId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000)
        return ok(Session.serializer(), Session(access, refresh, tokenLifetimeSeconds.toInt()))
    }

    private fun login(email: String, password: String): Pair<Int, String> {
        val account = seed.accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) && it.password == password }
            ?: throw detail(401, "Wrong email or password")
        val refresh = token()
        refreshTokens[refresh] = account.id
        return issue(account.id, refresh)
    }

    private fun refresh(refresh: String): Pair<Int, String> =
        issue(refreshTokens[refresh] ?: throw detail(401, "This session has ended. Sign in again."), refresh)

    private fun forgot(email: String): Pair<Int, String> {
        seed.accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }?.let { account ->
            val code = (random.nextInt(900_000) + 100_000).toString()
            resetCodes[account.id] = ResetCode(code, System.currentTimeMillis() + 15 * 60_000)
            val mail = "Your QF Tax password reset code is $code. It expires in 15 minutes."
            outbox += account.email to mail
            println("[invoicing stand-in] e-mail to ${account.email}: $mail")
        }
        return 202 to buildJsonObject { put("detail", "If that address has an account, a code is on its way.") }.toString()
    }

    private fun reset(email: String, code: String, password: String): Pair<Int, String> {
        val account = seed.accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
        val pending = account?.let { resetCodes[it.id] }
        if (account == null || pending == null || pending.code != code.trim() || pending.expiresAt < System.currentTimeMillis()) {
            throw detail(422, "That code is wrong or has expired. Ask for a new one.")
        }
        if (password.isBlank()) throw invalid(listOf("Choose a new password"))
        account.password = password
        resetCodes.remove(account.id)
        // The account's other sessions end: their tokens stop working.
        accessTokens.values.removeAll { it.accountId == account.id }
        refreshTokens.values.removeAll { it == account.id }
        return 200 to buildJsonObject { put("detail", "Password changed") }.toString()
    }

    private fun signedIn(ex: HttpExchange): SeedAccount {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val t = bearer?.let { accessTokens[it] } ?: throw detail(401, "Sign in first")
        if (t.expiresAt < System.currentTimeMillis()) throw detail(401, "Access token expired")
        return seed.accounts.first { it.id == t.accountId }
    }

    private fun actingTenant(ex: HttpExchange, account: SeedAccount): Long {
        val asked = ex.requestHeaders.getFirst("X-Act-Tenant")?.toLongOrNull() ?: return account.businessId
        if (asked != account.businessId && asked !in account.clients) throw detail(403, "This account may not act for business $asked")
        return asked
    }

    private fun admin(account: SeedAccount) =
        account.takeIf { "admin" in it.roles } ?: throw detail(403, "Only an administrator may do this")

    private fun mayAdminister(account: SeedAccount, businessId: Long) {
        if (businessId != account.businessId && businessId !in account.clients) throw detail(403, "Not one of your businesses: $businessId")
    }

    private fun business(id: Long) = seed.businesses.firstOrNull { it.id == id } ?: throw detail(404, "No business $id")

    private fun itemsOf(tenant: Long) = seed.items.filter { it.businessId == tenant }

    private fun SeedItem.dto() = Item(id, name, unitPrice, taxTypeCode, sellable, status)

    private fun token() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ---- devices ----

    private fun registerDevice(tenant: Long, hello: JsonObject): Pair<Int, String> {
        val fields = hello.mapValues { it.value.jsonPrimitive.content }
        val id = fields["device_id"]?.takeIf { it.isNotBlank() } ?: throw invalid(listOf("device_id is required"))
        devices.getOrPut(tenant) { mutableMapOf() }[id] = fields
        return 201 to json.encodeToString(fields)
    }

    // ---- sales ----

    private fun postSale(tenant: Long, sale: SaleIn): Pair<Int, String> {
        sales.values.firstOrNull { it.tenant == tenant && it.sale.traderInvoiceNumber == sale.traderInvoiceNumber }
            ?.let { return ok(Sale.serializer(), it.sale) }
        val items = itemsOf(tenant).associateBy { it.id }
        val problems = mutableListOf<String>()
        if (!InvoiceNumber.isValid(sale.traderInvoiceNumber)) problems += "trader_invoice_number must be 1 to 50 of A-Z a-z 0-9 . _ , -"
        if (sale.lines.isEmpty()) problems += "A sale needs at least one line"
        sale.lines.forEachIndexed { i, l ->
            if (items[l.itemId] == null) problems += "Line ${i + 1}: item ${l.itemId} is not one of this business's items"
            if ((runCatching { Money.parse(l.quantity) }.getOrNull() ?: 0L) <= 0L) problems += "Line ${i + 1}: quantity must be above zero"
            if (runCatching { Money.parse(l.unitPrice) }.isFailure) problems += "Line ${i + 1}: unit_price is not an amount"
        }
        if (problems.isNotEmpty()) throw invalid(problems)

        val id = ++nextId
        var tax = 0L
        val lines = sale.lines.mapIndexed { i, l ->
            val item = items.getValue(l.itemId)
            val lineTotal = Money.multiply(l.quantity, l.unitPrice)
            // Prices include VAT: the tax part of a line is total × rate / (100 + rate).
            val rate = seed.taxRates[item.taxTypeCode]?.toLong() ?: 0L
            tax += Money.parse(lineTotal) * rate / (100 + rate)
            SaleLine(id * 100 + i, item.name, l.quantity, Money.format(Money.parse(l.unitPrice)), lineTotal)
        }
        val total = Money.sum(lines.map { it.lineTotal })
        sales[id] = StoredSale(tenant, Sale(
            id = id, traderInvoiceNumber = sale.traderInvoiceNumber, status = "PENDING", totalAmount = total,
            taxableAmount = Money.format(Money.parse(total) - tax), taxAmount = Money.format(tax),
            offlineUrl = "$url/v1/sales/$id", lines = lines,
        ))
        return ok(Sale.serializer(), sales.getValue(id).sale, 201)
    }

    /** The first read of a pending sale has it signed, or FAILED when its total is not positive. */
    private fun signIfDue(stored: StoredSale) {
        val s = stored.sale
        if (s.status != "PENDING") return
        if (Money.parse(s.totalAmount) <= 0L) {
            stored.sale = s.copy(status = "FAILED")
            return
        }
        val b = business(stored.tenant)
        val invoiceNumber = (invoiceCounters[b.id] ?: 0L) + 1
        invoiceCounters[b.id] = invoiceNumber
        val content = "${b.taxPin}|${b.scuId}|$invoiceNumber|${s.traderInvoiceNumber}|${s.totalAmount}|${s.taxAmount}|" +
            s.lines.joinToString(";") { "${it.name},${it.quantity},${it.unitPrice}" }
        val signature = sign("signature|$content").take(16).chunked(4).joinToString("-")
        stored.sale = s.copy(
            status = "SIGNED", receiptSignature = signature, internalData = sign("internal|$content").take(26),
            invoiceNumber = invoiceNumber, receiptNumber = ++receiptCounter, scuId = b.scuId,
            torvarixUrl = "$url/verify?pin=${b.taxPin}&scu=${b.scuId}&sig=$signature",
        )
    }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return mac.doFinal(text.toByteArray()).joinToString("") { alphabet[(it.toInt() and 0xFF) % 32].toString() }
    }

    // ---- admin keys ----

    private fun mode(value: String?) = value?.uppercase()?.takeIf { it == "TEST" || it == "LIVE" } ?: throw invalid(listOf("mode must be TEST or LIVE"))

    private fun keyBusiness(id: Long): KeyBusiness {
        val b = business(id)
        val own = keys.filterKeys { it.first == id }.values.map { it.copy(inUse = it.mode == b.mode) }
        return KeyBusiness(b.id, b.name, b.taxPin, b.mode, own)
    }

    private fun addKey(account: SeedAccount, o: JsonObject): Pair<Int, String> {
        val businessId = o["business_id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: throw invalid(listOf("business_id is required"))
        val mode = mode(o["mode"]?.jsonPrimitive?.contentOrNull)
        val apiKey = o["api_key"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (apiKey.length < 8) throw invalid(listOf("api_key must be at least 8 characters"))
        val b = business(businessId).also { mayAdminister(account, it.id) }
        keys[b.id to mode] = VaultKey(++nextId, mode, "••••" + apiKey.takeLast(4), "ACTIVE")
        b.mode = mode
        return ok(KeyBusiness.serializer(), keyBusiness(b.id), 201)
    }

    // ---- ingest ----

    private fun ingest(tenant: Long, contentType: String, body: ByteArray): Pair<Int, String> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw invalid(listOf("Send the file as multipart/form-data"))
        val parts = multipart(body, boundary)
        val file = parts.firstOrNull { it.name == "file" } ?: throw invalid(listOf("file is required"))
        val deviceId = parts.firstOrNull { it.name == "device_id" }?.data?.decodeToString().orEmpty()
        val upload = IngestUpload(++nextId, "REVIEW", file.filename ?: "upload.pdf")
        uploads[upload.id] = Upload(tenant, upload, deviceId, file.data, null)
        return ok(IngestUpload.serializer(), upload, 201)
    }

    private class Part(val name: String?, val filename: String?, val data: ByteArray)

    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so offsets stay byte offsets
        return text.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val disposition = headers.lines().filter { it.startsWith("Content-Disposition", ignoreCase = true) }.joinToString(";")
            val name = Regex("(?:^|[;:])\\s*name=\"?([^\";\\r\\n]+)").find(disposition)?.groupValues?.get(1)
            val filename = Regex("filename=\"?([^\";\\r\\n]+)").find(disposition)?.groupValues?.get(1)
            Part(name, filename, chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }
}
