package tech.torvarix.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Client for the torvaRix server's HTTP API.
 *
 * Every call after `/v1/auth/login` is a `Bearer` with the access token. Pass [actAs] on a request to act
 * within a tenant (→ `X-Act-Tenant`). All functions are `suspend`. Failures throw [ApiException] with the
 * server's message.
 */
class TorvarixApi(val baseUrl: String) {
  // Bearer access token, set by login() and refreshed automatically on 401.
  var token: String? = null

  // Refresh token used to mint a fresh access token; null until a login returned one.
  var refreshToken: String? = null

  // Tenant to act within by default (→ `X-Act-Tenant`); null = none.
  var actTenant: Long? = null

  /**
   * Unknown response fields are skipped instead of failing decoding. With explicitNulls off, null
   * properties are left out when encoding, and absent nullable fields decode as null.
   */
  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

  // Serialises concurrent renewals, so requests that fail with 401 at the same time renew only once.
  private val renewing = Mutex()

  private val http = HttpClient {
    install(ContentNegotiation) {
      json(json)
    }
    install(HttpTimeout) {
      // The defaults are generous, for uploads and slow server work. The auth calls lower them per
      // request.
      requestTimeoutMillis = 300_000
      socketTimeoutMillis = 300_000
    }
    expectSuccess = false // we raise on non-2xx ourselves with the server's message
  }

  init {
    // Renew on 401 and replay the request once. The auth endpoints themselves are never retried.
    http.plugin(HttpSend).intercept { request ->
      val call = execute(request)

      val path = request.url.encodedPath
      // Auth endpoints are excluded because renew() posts to /v1/auth/refresh through this same
      // client while holding the non-reentrant renewing lock. A 401 there that entered this branch
      // would wait on that lock forever.
      if (call.response.status.value != 401 ||
        refreshToken == null ||
        path.endsWith("/v1/auth/refresh") ||
        path.endsWith("/v1/auth/login")
      ) return@intercept call

      // Read before waiting on the lock, so it can be compared with whatever token is current once
      // the lock is held.
      val sentAuth = request.headers[HttpHeaders.Authorization]
      val renewed = renewing.withLock {
        // A concurrent request may have rotated the access token while this one was waiting for the renewal lock.
        val currentAuth = token?.let { "Bearer $it" }
        // If the token differs from the one this request sent, another request has already renewed
        // it, so it is reused without a second refresh. If renew() throws, for example because
        // there is no refresh token or the refresh is rejected, the original 401 is returned.
        if (currentAuth != null && currentAuth != sentAuth) true else runCatching { renew() }.isSuccess
      }
      if (!renewed) return@intercept call
      // The stale Authorization header is overwritten. The request is replayed only once, and a
      // second 401 is returned as is.
      request.headers[HttpHeaders.Authorization] = "Bearer $token"
      execute(request)
    }
  }

  /** Raise a typed [ApiException] carrying the server's message (else a generic one). */
  private suspend fun raise(response: HttpResponse): Nothing {
    // An unreadable body becomes an empty string. That fails to parse, so obj is null and the
    // generic message is used.
    val body = runCatching { response.bodyAsText() }.getOrDefault("")
    val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    // Errors come either as {"errors":[{"message":"..."}]} or as {"detail": "..."}; read errors[].message first,
    // then detail.
    val msg = runCatching {
      (obj?.get("errors") as? JsonArray)
        ?.mapNotNull { ((it as? JsonObject)?.get("message") as? JsonPrimitive)?.content }
    }.getOrNull().orEmpty().takeIf { it.isNotEmpty() }?.joinToString(" ")
      ?: (obj?.get("detail") as? JsonPrimitive)?.content
    // With no usable message, a 503 reads "Request failed (503)".
    throw ApiException(response.status.value, msg ?: "Request failed (${response.status.value})")
  }

  // Adds the Bearer token when one is set; [actAs] adds X-Act-Tenant and defaults to the active [actTenant].
  private fun HttpRequestBuilder.auth(actAs: Long? = actTenant) {
    // No token means no Authorization header. A resulting 401 is only retried once a refresh token
    // exists.
    token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    // Passing null sends no X-Act-Tenant. The admin calls do this so the default tenant is not
    // applied.
    actAs?.let { header("X-Act-Tenant", it.toString()) }
  }

  /** Sign in with email and password; stores the returned access token (and refresh token, when present). */
  suspend fun login(email: String, password: String): Session {
    val response = http.post("$baseUrl/v1/auth/login") {
      // A login may take up to 90 s, overriding the 300 s client default.
      timeout { requestTimeoutMillis = 90_000 }
      contentType(ContentType.Application.Json)
      setBody(mapOf("email" to email, "password" to password))
    }
    if (!response.status.isSuccess()) raise(response)
    val s: Session = response.body()
    token = s.accessToken
    // A blank refresh token in the response keeps the previously stored one.
    if (s.refreshToken.isNotBlank()) refreshToken = s.refreshToken
    return s
  }

  /** Ask the server to send a password reset code for [email]. */
  suspend fun forgotPassword(email: String) {
    val response = http.post("$baseUrl/v1/auth/forgot") {
      timeout { requestTimeoutMillis = 30_000 }
      contentType(ContentType.Application.Json)
      // Email and code are trimmed, but passwords are sent exactly as typed.
      setBody(mapOf("email" to email.trim()))
    }
    if (response.status.isSuccess()) return
    raise(response)
  }

  /** Consume a reset code and set the replacement password. */
  suspend fun resetPassword(email: String, code: String, password: String) {
    val response = http.post("$baseUrl/v1/auth/reset") {
      timeout { requestTimeoutMillis = 45_000 }
      contentType(ContentType.Application.Json)
      setBody(mapOf("email" to email.trim(), "code" to code.trim(), "password" to password))
    }
    if (response.status.isSuccess()) return
    raise(response)
  }

  /** Mint a fresh access token from the stored refresh token. */
  suspend fun renew(): Session {
    // Inside the 401 interceptor this exception is caught, and the original response is returned.
    val rt = refreshToken ?: throw ApiException(401, "No saved session — sign in on this machine first.")
    val response = http.post("$baseUrl/v1/auth/refresh") {
      timeout { requestTimeoutMillis = 90_000 }
      contentType(ContentType.Application.Json)
      setBody(mapOf("refresh_token" to rt))
    }
    if (!response.status.isSuccess()) raise(response)
    val s: Session = response.body()
    // Only the access token is replaced. The stored refresh token is kept for later renewals.
    token = s.accessToken
    return s
  }

  /** Admin: list the client tenants. */
  suspend fun clients(): List<ClientRow> {
    val response = http.get("$baseUrl/v1/admin/clients") { auth(actAs = null) }
    if (!response.status.isSuccess()) raise(response)
    return response.body<ClientList>().clients
  }

  /** Register a device with the server by posting its [hello] fields. */
  suspend fun registerDevice(hello: Map<String, String>, actAs: Long? = actTenant) {
    val response = http.post("$baseUrl/v1/devices") {
      auth(actAs = actAs)
      contentType(ContentType.Application.Json)
      setBody(hello)
    }
    if (response.status.isSuccess()) return
    raise(response)
  }

  /** Upload a log entry of the given [kind] for a device. */
  suspend fun uploadDeviceLog(deviceId: String, kind: String, body: String, actAs: Long? = actTenant) {
    val response = http.post("$baseUrl/v1/devices/log") {
      auth(actAs = actAs)
      contentType(ContentType.Application.Json)
      setBody(mapOf("device_id" to deviceId, "kind" to kind, "body" to body))
    }
    if (response.status.isSuccess()) return
    raise(response)
  }

  /** Admin: the current key per business; an empty body yields an empty list. */
  suspend fun adminKeys(): List<KeyBusiness> {
    val response = http.get("$baseUrl/v1/admin/keys") { auth(actAs = null) }
    if (!response.status.isSuccess()) raise(response)
    // A JSON null body decodes to null and is returned as an empty list.
    return response.body<List<KeyBusiness>?>() ?: emptyList()
  }

  /** Admin: store one KRA credential for a business and set its mode. */
  suspend fun addKey(businessId: Long, mode: String, apiKey: String) {
    val response = http.post("$baseUrl/v1/admin/keys") {
      auth(actAs = null)
      contentType(ContentType.Application.Json)
      // A JSON object is built by hand because the values mix a Long and Strings, which a
      // single-typed map cannot hold.
      setBody(buildJsonObject {
        put("business_id", JsonPrimitive(businessId))
        put("mode", JsonPrimitive(mode))
        put("api_key", JsonPrimitive(apiKey))
      })
    }
    if (response.status.isSuccess()) return
    raise(response)
  }

  /** Admin: set only a business's mode, without a credential. */
  suspend fun setBusinessMode(businessId: Long, mode: String) {
    val response = http.post("$baseUrl/v1/admin/business/$businessId/mode") {
      auth(actAs = null)
      contentType(ContentType.Application.Json)
      setBody(mapOf("mode" to mode))
    }
    if (response.status.isSuccess()) return
    raise(response)
  }

  /** The signed-in account. */
  suspend fun me(): Me {
    val response = http.get("$baseUrl/v1/me") { auth() }
    if (!response.status.isSuccess()) raise(response)
    return response.body()
  }

  /** GET this tenant's business. */
  suspend fun business(): Business {
    val response = http.get("$baseUrl/v1/torvarix-info") { auth() }
    if (!response.status.isSuccess()) raise(response)
    return response.body()
  }

  /** GET this tenant's items. */
  suspend fun items(): List<Item> {
    val response = http.get("$baseUrl/v1/items") { auth() }
    if (!response.status.isSuccess()) raise(response)
    return response.body<ItemsEnvelope>().items
  }

  /** Post a sale whose payload is already serialised JSON; the string is sent verbatim. */
  suspend fun postSaleJson(payloadJson: String): Sale {
    val response = http.post("$baseUrl/v1/sales") {
      auth()
      contentType(ContentType.Application.Json)
      setBody(payloadJson)
    }
    if (!response.status.isSuccess()) raise(response)
    return response.body()
  }

  /** GET one sale. */
  suspend fun sale(id: Long, actAs: Long? = actTenant): Sale {
    val response = http.get("$baseUrl/v1/sales/$id") { auth(actAs = actAs) }
    if (!response.status.isSuccess()) raise(response)
    return response.body()
  }

  /** Submit a recipe JSON for an [issuer]. */
  suspend fun putRecipe(issuer: String, recipeJson: String) {
    val response = http.post("$baseUrl/v1/ingest/recipes") {
      auth()
      contentType(ContentType.Application.Json)
      // The recipe is sent as a JSON string value inside the body, not as a nested object.
      setBody(mapOf("issuer" to issuer, "recipe" to recipeJson))
    }
    if (response.status.isSuccess()) return
    raise(response)
  }

  /**
   * Upload a received PDF for the server to extract. The result is reviewed and then passed to [confirmIngest].
   */
  suspend fun uploadIngest(
    filename: String, pdf: ByteArray, deviceId: String, actAs: Long? = actTenant,
  ): IngestUpload {
    val form = formData {
      append("file", pdf, Headers.build {
        append(HttpHeaders.ContentType, "application/pdf")
        append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
      })
      append("device_id", deviceId)
    }
    val response = http.post("$baseUrl/v1/ingest") {
      // No contentType is set here. The multipart content supplies its own type with the boundary.
      setBody(MultiPartFormDataContent(form))
      auth(actAs = actAs)
    }
    if (!response.status.isSuccess()) raise(response)
    return response.body()
  }

  /**
   * Confirm a reviewed ingest document. [filingAmount], when given, is sent as `filing_amount`; otherwise the
   * body is an empty object.
   */
  suspend fun confirmIngest(
    docId: Long, actAs: Long? = actTenant, filingAmount: String? = null,
  ): IngestUpload {
    val response = http.post("$baseUrl/v1/ingest/$docId/confirm") {
      auth(actAs = actAs)
      contentType(ContentType.Application.Json)
      // An empty map serialises as {}, so the server always receives an object.
      setBody(if (filingAmount != null) mapOf("filing_amount" to filingAmount) else emptyMap<String, String>())
    }
    if (!response.status.isSuccess()) raise(response)
    return response.body()
  }

  /** The structured printable receipt of a sale. */
  suspend fun receipt(id: Long): ReceiptView {
    val response = http.get("$baseUrl/v1/sales/$id/receipt") { auth() }
    if (!response.status.isSuccess()) raise(response)
    return response.body()
  }

}
