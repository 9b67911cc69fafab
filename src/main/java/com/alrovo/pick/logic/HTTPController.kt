/*
 * Talks to two backend hosts over one shared OkHttp client. getConfig posts the device MAC and
 * decodes the reply into a Config. signIn posts the login with an MD5 password and gathers
 * cookies. fetchCurrentData posts the game id, plus the cookie string that signIn builds when one
 * is passed. Every network call runs on the IO dispatcher and goes through retry, which repeats
 * only on thrown errors, never on HTTP error codes. fetchCurrentDataUntilSafe builds on
 * fetchCurrentData and keeps polling until a reply passes its checks.
 */
package com.alrovo.pick.logic

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.alrovo.pick.model.GameOptions
import com.alrovo.pick.model.Logo
import com.alrovo.pick.model.Skin
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Controlador HTTP con reintentos manuales: configuración, sign-in y currentData.
 */
object HTTPController {

    /**
     * Only fetchConfig's warning uses this tag; the other methods log under their own tags.
     */
    private const val TAG = "HTTP"

    // URLs; each host is a setting (JVM system property) whose default is the real server
    private val URL_SIGN_IN get() = System.getProperty("pick.backend.url", "https://b.backend.example") + "/node/api/v1/auth/signin"
    private val URL_CURRENT get() = System.getProperty("pick.backend.url", "https://b.backend.example") + "/node/api/v1/pick/currentData"
    /**
     * The config host reads its own property, while sign-in and currentData share
     * pick.backend.url; because these are getters, the property is read again on every request.
     */
    private val URL_GET_CONFIG get() = System.getProperty("pick.config.url", "https://b.tvconfig.example") + "/tvbox/api/v1/conf/getConfig"

    /**
     * Sent as User-Agent on every request through commonJsonHeaders.
     */
    private const val UA = "pick-app/1.0 (+okhttp)"

    // Media type para JSON
    private val CT_JSON = "application/json; charset=utf-8".toMediaType()

    // Cliente compartido por el controlador
    private val httpClient by lazy {
        // Built on first use and shared by all calls, so connections are pooled; timeouts are 30 s
        // to connect, 60 s per read and 90 s for a whole call, and retryOnConnectionFailure adds
        // connection-level retries beneath the manual retry.
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
    }

    // === Reintentos (manuales) ===
    // Tras `times` fallos con espera exponencial, un último intento propaga el error.
    private suspend fun <T> retry(
        times: Int = 2,
        initialDelayMs: Long = 400,
        factor: Double = 2.0,
        block: suspend () -> T
    ): T {
        // With the defaults the waits are 400 ms and then 800 ms, so there are at most three
        // attempts with about 1.2 s of waiting between them.
        var currentDelay = initialDelayMs
        repeat(times) {
            try {
                // repeat is inline, so this return leaves retry itself on the first success.
                return block()
            } catch (e: Throwable) {
                // Any Throwable counts as a failure, including parse errors thrown inside block;
                // the exception is dropped, so only the last attempt's error can reach the caller.
                delay(currentDelay)
                currentDelay = (currentDelay * factor).toLong()
            }
        }
        // This final attempt has no catch, so its exception propagates.
        return block()
    }


    // ============================= Helpers =============================

    private fun md5Hex(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        // Each byte is masked to 0..255 and zero-padded: byte -5 becomes 0xFB, giving "fb", and
        // byte 10 gives "0a", so the result is always 32 lowercase hex characters.
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            if (v < 0x10) sb.append('0')
            sb.append(Integer.toHexString(v))
        }
        return sb.toString()
    }

    /**
     * header() replaces any earlier value with the same name, so each request carries exactly
     * these three headers.
     */
    private fun Request.Builder.commonJsonHeaders(): Request.Builder =
        this.header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("User-Agent", UA)

    /**
     * Returns null for null, empty or non-object text, so the polling loop ends on a bad reply
     * instead of throwing.
     */
    internal fun safeJsonObject(body: String?): JSONObject? = try {
        if (body.isNullOrEmpty()) null else JSONObject(body)
    } catch (_: JSONException) {
        null
    }

    /**
     * A 250-character body is logged as its first 200 characters plus an ellipsis.
     */
    private fun String.takeLogSample(n: Int = 200): String =
        if (this.length <= n) this else this.substring(0, n) + "…"

    // ===================== Públicos principales =====================

    data class Config(
        val nameDevice: String,
        val gameOptions: GameOptions,
        val videoTypes: String,
        val appDataFile: String,
        val url: String,
        val login: String?,
        val password: String?
    )

    /** Obtiene configuración del dispositivo (con reintentos y decodificación). */
    suspend fun getConfig(mac: String): Config? = withContext(Dispatchers.IO) {
        /**
         * The request body is {"mac": mac}.
         */
        try {
            val body = JSONObject().apply { put("mac", mac) }.toString()
            val req = Request.Builder()
                .url(URL_GET_CONFIG)
                .post(body.toRequestBody(CT_JSON))
                .commonJsonHeaders()
                .build()

            // puede ser null si falló
            retry { fetchConfig(req) }
        } catch (t: Throwable) {
            // Reached when the last attempt throws, for example on a network error or a malformed
            // payload; the error becomes null.
            Log.e("CONFIG", "getConfig error: ${t.message}", t)
            null
        }
    }

    private fun fetchConfig(req: Request): Config? {
        // execute() blocks, so this runs only inside the IO context; use closes the response.
        httpClient.newCall(req).execute().use { r ->
            val bodyStr = r.body?.string()
            // A non-2xx or empty reply returns null normally, which retry treats as success, so
            // these cases are not retried.
            if (!r.isSuccessful || bodyStr.isNullOrEmpty()) {
                Log.w(TAG, "CONFIG HTTP ${r.code}, body=${bodyStr?.takeLogSample()}")
                return null
            }

            // decodePayload throws on a missing payload or bad Base64/JSON, and that exception
            // makes retry try again.
            val json = decodePayload(bodyStr)
            // optString gives "" for missing keys, so Config string fields are empty rather than
            // null.
            val name = json.optString("name_device")
            val videoTypes = json.optString("videoTypes")
            val appDataFile = json.optString("appDataFile")
            val urlStr = json.optString("URL")
            // Login, password and game options all come from query parameters of the URL field.
            val (login, password) = extractLoginPass(urlStr)
            val options = extractGameOptions(urlStr)

            return Config(
                nameDevice = name,
                gameOptions = options,
                videoTypes = videoTypes,
                appDataFile = appDataFile,
                url = urlStr,
                login = login,
                password = password
            )
        }
    }

    /**
     * code holds the HTTP status, or a negative value that signIn sets for local failures; body
     * then holds the exception text.
     */
    data class SignInResult(
        val cookieHeader: String?,
        val rawSetCookies: List<String>,
        val code: Int,
        val body: String?
    )

    /**
     * Sign-in → extrae headers Set-Cookie (usamos todos los pares name=value separados por "; ").
     * Envía el password como MD5.
     */
    suspend fun signIn(login: String, passwordPlain: String): SignInResult {
        return withContext(Dispatchers.IO) {
            val bodyJson = JSONObject().apply {
                put("login", login)
                put("password", md5Hex(passwordPlain))
            }.toString()

            val req = Request.Builder()
                .url(URL_SIGN_IN)
                .post(bodyJson.toRequestBody(CT_JSON))
                .commonJsonHeaders()
                .build()

            try {
                // signInOnce returns for any HTTP status, so a 401 comes back once as code 401;
                // only thrown network errors are retried.
                retry {
                    signInOnce(req)
                }
            } catch (e: UnknownHostException) {
                Log.e("SignIn", "UnknownHostException (INTERNET permission? DNS?)", e)
                // The codes are -1 for DNS failure, -2 for timeout, -3 for TLS handshake and -999
                // for anything else; being negative, they never clash with HTTP statuses.
                SignInResult(null, emptyList(), -1, e.toString())
            } catch (e: SocketTimeoutException) {
                Log.e("SignIn", "Timeout", e)
                SignInResult(null, emptyList(), -2, e.toString())
            } catch (e: SSLHandshakeException) {
                Log.e("SignIn", "SSL handshake failed (cert/trust)", e)
                SignInResult(null, emptyList(), -3, e.toString())
            } catch (e: Exception) {
                Log.e("SignIn", "Unexpected error", e)
                SignInResult(null, emptyList(), -999, e.toString())
            }
        }
    }

    private fun signInOnce(req: Request): SignInResult {
        httpClient.newCall(req).execute().use { r ->
            val code = r.code
            // runCatching lets a failed body read still return the code and cookies, with body
            // null.
            val body = runCatching { r.body?.string() }.getOrNull()
            val setCookies = r.headers("Set-Cookie")
            // Headers "a=1; Path=/" and "b=2; HttpOnly" become "a=1; b=2"; entries without '=' are
            // skipped, and no cookies gives null.
            val cookieHeader = setCookies
                .map { it.substringBefore(";") } // "name=value"
                .filter { it.contains('=') }
                .joinToString("; ")
                .takeIf { it.isNotBlank() }

            Log.d("SignIn", "HTTP $code, cookies=${setCookies.size}, body=${body?.takeLogSample()}")
            // rawSetCookies keeps the full header lines, attributes included.
            return SignInResult(cookieHeader, setCookies, code, body)
        }
    }

    data class CurrentDataResult(val code: Int, val body: String?)

    /** Construye request de currentData con últimos 3 eventos y la cookie dada. */
    suspend fun fetchCurrentData(cookie: String?): CurrentDataResult = withContext(Dispatchers.IO) {
        /**
         * Configuration.options is read on every call, so a changed gameId applies to the next
         * request.
         */
        Log.d("CurrentData", Configuration.options.toString())
        val bodyJson = JSONObject().apply {
            put("game_id", Configuration.options.gameId)
            put("options", JSONObject().apply {
                put("additional_data", JSONObject())
                // Requests the last 3 events starting at offset 0; additional_data is sent empty.
                put("last_events", JSONObject().apply {
                    put("cnt", 3)
                    put("offset", 0)
                })
            })
        }.toString()

        val req = Request.Builder()
            .url(URL_CURRENT)
            .post(bodyJson.toRequestBody(CT_JSON))
            .commonJsonHeaders()
            .apply {
                // A null or empty cookie sends the request without a Cookie header.
                if (!cookie.isNullOrEmpty()) {
                    header("Cookie", cookie) // ← nuestra cookie concatenada
                }
            }
            .build()

        /**
         * There is no catch here, so an exception from the last attempt reaches the caller,
         * including fetchCurrentDataUntilSafe.
         */
        retry {
            executeCurrentData(req)
        }
    }

    private fun executeCurrentData(req: Request): CurrentDataResult {
        httpClient.newCall(req).execute().use { r ->
            val bodyStr = runCatching { r.body?.string() }.getOrNull()
            // Any HTTP status is returned as is; callers decide what counts as success.
            return CurrentDataResult(r.code, bodyStr)
        }
    }

    /**
     * Hace polling hasta validar el resultado:
     * - 2xx
     * - time > 5
     * - result != 99
     */
    suspend fun fetchCurrentDataUntilSafe(cookie: String?): JSONObject? {
        var last: CurrentDataResult = withContext(Dispatchers.IO) { fetchCurrentData(cookie) }
        // Keeps the latest parsed reply, so a later failure returns it; null comes back only if
        // the first reply fails.
        var lastJson: JSONObject? = null
        while (true) {
            val ok2xx = last.code in 200..299
            val jsonStr = last.body
            if (!ok2xx || jsonStr.isNullOrEmpty()) return lastJson

            val json = safeJsonObject(last.body) ?: return lastJson
            lastJson = json
            // A missing time becomes Int.MAX_VALUE, which passes, and a missing result becomes
            // "99", which fails: {"time":12} and {"time":3,"result":"1"} keep polling, while
            // {"time":12,"result":"1"} is returned.
            val time = json.optInt("time", Int.MAX_VALUE)
            val result = json.optString("result", "99")

            if (time > 5 && result != "99") {
                return json
            }

            // One second between polls; there is no attempt limit, so the loop ends only on a
            // return above or on an exception.
            delay(1_000)
            last = withContext(Dispatchers.IO) { fetchCurrentData(cookie) }
        }
    }

    // ===================== Utilidades específicas =====================

    /** Extrae login/password del query string de una URL. */
    private fun extractLoginPass(url: String): Pair<String?, String?> {
        // A blank URL or a failed parse gives two nulls; a missing parameter gives null for that
        // value alone.
        if (url.isBlank()) return null to null
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null to null
        return uri.getQueryParameter("login") to uri.getQueryParameter("password")
    }

    /** Parsea query params como `skin`, `logo`, `game_id` desde el url. */
    private fun extractGameOptions(url: String): GameOptions {
        val uri = runCatching { Uri.parse(url) }.getOrNull()

        // Matching ignores case through Locale.ROOT, so "Yellow" maps to YELLOW; unknown or
        // missing values fall back to Configuration.defaultOptions, and the logo below works the
        // same way.
        val skin = when (uri?.getQueryParameter("skin")?.lowercase(Locale.ROOT)) {
            "yellow" -> Skin.YELLOW
            "white" -> Skin.WHITE
            else -> Configuration.defaultOptions.skin
        }
        val logo = when (uri?.getQueryParameter("logo")?.lowercase(Locale.ROOT)) {
            "alrovo" -> Logo.FICHA_DORADA
            "trylotto" -> Logo.TRY_LOTTO
            "none" -> Logo.NONE
            else -> Configuration.defaultOptions.logo
        }
        // A non-numeric game_id such as "abc" fails toIntOrNull and falls back to the default
        // gameId.
        val gid = uri?.getQueryParameter("game_id")?.toIntOrNull()
            ?: Configuration.defaultOptions.gameId

        return GameOptions(skin = skin, logo = logo, gameId = gid)
    }

    /** Decodifica payload XOR+Base64; devuelve JSONObject. */
    fun decodePayload(bodyStr: String): JSONObject {
        // The reply must be an object with a "payload" string; getString throws JSONException if
        // it is missing.
        val jsonResp = JSONObject(bodyStr)
        val base64Encoded = jsonResp.getString("payload")
        val decodedBytes = Base64.decode(base64Encoded, Base64.DEFAULT)
        val key = "PAYLOAD_XOR_KEY_PLACEHOLDER".toByteArray()
        // Byte i is XORed with key byte i mod key length, so the key repeats over longer payloads.
        val xorDecoded = ByteArray(decodedBytes.size) { i ->
            (decodedBytes[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        // The XOR result is itself Base64 text, which is decoded a second time to get the JSON
        // string.
        val jsonStr = String(Base64.decode(String(xorDecoded), Base64.DEFAULT))
        return JSONObject(jsonStr)
    }
}
