/*
 * Checks a hosted release for a newer build of the running app, downloads its APK into the cache
 * directory, compares the file's SHA-256 with the value published in the release, and hands the
 * file to the system package installer. configure must run first, because checkAndUpdate reads the
 * lateinit owner, repo and tag to build the release URL. The optional token is added as a bearer
 * header by the shared client on each request. checkAndUpdate runs the steps in order on the IO
 * dispatcher, reports progress through UpdateEvent callbacks and returns one UpdateOutcome. The
 * install-permission helpers and a cache cleanup for old APK files can also be called on their
 * own.
 */
package com.alrovo.pick.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import com.alrovo.pick.logic.Configuration

import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

object Updater {
    private lateinit var repo: String
    private lateinit var owner: String
    private lateinit var tag: String
    private var token: String? = null

    /**
     * Stores the coordinates in the singleton and returns it, so calls can be chained. If
     * checkAndUpdate runs before this, reading the lateinit fields throws, and its catch reports
     * that as Failed.
     */
    fun configure(
        owner: String,
        repo: String,
        tag: String,
        token: String?
    ) = apply {
        this.owner = owner
        this.repo = repo
        this.tag = tag
        this.token = token
    }

    // ================== API principal ==================

    sealed class UpdateOutcome {
        /**
         * Started means the installer screen was launched, not that the install finished.
         * PendingUserAction means the unknown-sources settings screen was opened, so the check
         * must be run again once the user grants the permission.
         */
        object Started : UpdateOutcome()
        object NoUpdate : UpdateOutcome()
        object PendingUserAction : UpdateOutcome()
        data class Failed(val reason: String) : UpdateOutcome()
    }

    /**
     * Events are sent from inside the IO dispatcher, so handlers that touch UI must switch threads
     * themselves.
     */
    sealed interface UpdateEvent {
        object DownloadStarted : UpdateEvent
        data class DownloadProgress(val percent: Int) : UpdateEvent
        object Verifying : UpdateEvent
        object Installing : UpdateEvent
        data class Message(val text: String) : UpdateEvent
    }

    /**
     * Built on first use. The interceptor reads token on every request, so a later configure call
     * changes the header for this shared client.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("User-Agent", "pick-updater/1.0")
                    .apply { token?.let { header("Authorization", "Bearer $it") } }
                    .build()
                chain.proceed(req)
            }
            .build()
    }

    /**
     * Any thrown error ends as Failed. Started is reached only after a newer version code, a
     * matching APK asset, granted install permission, a finished download and a matching hash.
     */
    suspend fun checkAndUpdate(
        ctx: Context,
        onEvent: (UpdateEvent) -> Unit = {}
    ): UpdateOutcome = withContext(Dispatchers.IO) {
        try {
            // The release host is a setting (JVM system property) whose default is the real one.
            val release = api(System.getProperty("pick.release.url", "https://api.github.com") + "/repos/$owner/$repo/releases/tags/$tag")
                ?: return@withContext UpdateOutcome.Failed("release not found")

            val versionAsset = findAsset(release, "version.json")
                ?: return@withContext UpdateOutcome.Failed("version.json asset not found")

            val versionJson = downloadAsset(versionAsset)
                ?: return@withContext UpdateOutcome.Failed("version.json download failed")

            val ver = parseRemoteVer(versionJson)
                ?: return@withContext UpdateOutcome.Failed("version.json parse error")

            val local = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val localCode = PackageInfoCompat.getLongVersionCode(local)
            // Example: a remote versionCode of 42 against an installed 42 gives NoUpdate, while 43
            // continues.
            if (ver.versionCode <= localCode) {
                Log.d("UPDATER", ver.versionCode.toString())
                Log.d("UPDATER", "Already up to date")
                return@withContext UpdateOutcome.NoUpdate
            }

            // The name comes from version.json and must equal an asset name exactly.
            val apkAsset = findAsset(release, ver.apkAssetName)
                ?: return@withContext UpdateOutcome.Failed("APK asset ${ver.apkAssetName} not found")

            // The permission is checked before downloading, so no APK bytes are fetched when the
            // install could not go ahead.
            if (!canInstallPackages(ctx)) {
                requestInstallPermission(ctx)
                return@withContext UpdateOutcome.PendingUserAction
            }

            onEvent(UpdateEvent.DownloadStarted)
            val apkFile = downloadAssetToFile(ctx, apkAsset, "update.apk") { onEvent(it) }
                ?: return@withContext UpdateOutcome.Failed("APK download failed")

            onEvent(UpdateEvent.Verifying)
            if (!verifySha256(apkFile, ver.sha256)) {
                // The mismatched file is deleted so a later run never installs it.
                apkFile.delete()
                return@withContext UpdateOutcome.Failed("SHA-256 mismatch")
            }

            onEvent(UpdateEvent.Installing)
            installApk(ctx, apkFile)
            UpdateOutcome.Started
        } catch (t: Throwable) {
            // JSON errors from the getX calls, network IOExceptions from execute and uninitialized
            // configuration all end here, and the exception message becomes the reason.
            Log.e("UPDATER", "checkAndUpdate failed", t)
            UpdateOutcome.Failed(t.message ?: "unknown error")
        }
    }

    // ================== Pasos internos ==================

    private fun api(url: String): JSONObject? {
        // A non-2xx status or a missing body returns null, which the caller reports as release not
        // found. A body that is not a JSON object throws instead.
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            return JSONObject(body)
        }
    }

    /**
     * Linear scan by exact, case-sensitive name, and the first match wins. A release without an
     * assets array throws JSONException.
     */
    private fun findAsset(releaseJson: JSONObject, name: String): JSONObject? {
        val arr: JSONArray = releaseJson.getJSONArray("assets")
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            if (a.getString("name") == name) return a
        }
        return null
    }

    private fun downloadAsset(asset: JSONObject): String? {
        // With Accept set to octet-stream, the GitHub API asset url returns the file bytes rather
        // than the asset metadata.
        val url = asset.getString("url")
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/octet-stream")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // Reads the whole body into memory as a string, so this suits only small assets such
            // as version.json.
            return resp.body?.string()
        }
    }

    private fun downloadAssetToFile(
        ctx: Context,
        asset: JSONObject,
        fileName: String,
        onEvent: (UpdateEvent) -> Unit
    ): File? {
        val url = asset.getString("url")
        // Uses a fixed name, so each download overwrites the previous update.apk.
        val out = File(ctx.cacheDir, fileName)

        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/octet-stream")
            .get()
            .build()

        // newBuilder shares the base client's interceptor and connection pool and only lengthens
        // the timeouts for a large streamed file.
        val fsClient = client.newBuilder()
            .readTimeout(10, TimeUnit.MINUTES)   // streaming largo
            .callTimeout(15, TimeUnit.MINUTES)
            .build()

        fun resolveTotal(resp: Response, body: ResponseBody): Long {
            // Example: a Content-Range of "bytes 0-999/5000" gives 5000. Without it, a positive
            // Content-Length is used, and otherwise -1, which turns off percentage events.
            val fromRange = resp.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
            val len = body.contentLength().let { if (it > 0) it else null }
            return fromRange ?: len ?: -1L
        }

        return try {
            fsClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: error("Empty body")
                val total = resolveTotal(resp, body)
                body.byteStream().use { input ->
                    out.outputStream().use { os ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        var read: Int
                        var downloaded = 0L
                        var lastPct = -1
                        while (true) {
                            read = input.read(buf)
                            // read returns -1 at end of stream.
                            if (read <= 0) break
                            os.write(buf, 0, read)
                            downloaded += read
                            if (total > 0) {
                                // Example: 2,500,000 of 5,000,000 bytes gives 50. The cap keeps
                                // the value at 99 until the stream is fully written, even if more
                                // bytes arrive than the total announced.
                                val pct = ((downloaded * 100) / total).toInt().coerceAtMost(99)
                                // The first computed value is always sent. After that only
                                // increases are sent, so many small reads emit each percentage at
                                // most once.
                                if (lastPct >= 0) {
                                    // Solo sube
                                    if (pct > lastPct) {
                                        lastPct = pct
                                        onEvent(UpdateEvent.DownloadProgress(lastPct))
                                    }
                                } else {
                                    lastPct = pct
                                    onEvent(UpdateEvent.DownloadProgress(lastPct))
                                }
                            }
                        }
                        os.flush()
                    }
                }
                // Sent even when the total was unknown, so callers always get a completion signal
                // after a successful copy.
                onEvent(UpdateEvent.DownloadProgress(100))
            }
            out
        } catch (e: SocketTimeoutException) {
            onEvent(UpdateEvent.Message("Downloading timeout"))
            // The partial file is removed so a truncated APK is never verified or installed.
            out.delete()
            null
        } catch (e: InterruptedIOException) {
            // Interrupción: sin aviso
            out.delete()
            null
        } catch (e: Exception) {
            onEvent(UpdateEvent.Message("Downloading failed: ${e.javaClass.simpleName}"))
            out.delete()
            null
        }
    }

    /**
     * apkName is used when present. Otherwise the last path segment of apkUrl is used, so
     * ".../v2/app-release.apk" gives "app-release.apk". A missing versionCode, versionName or
     * sha256, or no apkName and no apkUrl, yields null.
     */
    private fun parseRemoteVer(json: String): RemoteVer? = try {
        val j = JSONObject(json)
        RemoteVer(
            versionCode = j.getInt("versionCode"),
            versionName = j.getString("versionName"),
            mandatory = j.optBoolean("mandatory", false),
            apkAssetName = if (j.has("apkName")) j.optString("apkName") else j.getString("apkUrl").substringAfterLast('/'),
            sha256 = j.getString("sha256")
        )
    } catch (_: Exception) { null }

    private fun verifySha256(file: File, expectedHex: String): Boolean {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { copyDigest(it, md) }
        // Each byte becomes two lowercase hex digits, 64 characters in all. The case-insensitive
        // compare accepts an uppercase published hash.
        val local = md.digest().joinToString("") { "%02x".format(it) }
        val ok = local.equals(expectedHex, ignoreCase = true)
        if (!ok) Log.e("UPDATER", "SHA local=$local expected=$expectedHex")
        return ok
    }

    // Helpers para copiar y calcular digest
    private fun copyDigest(input: InputStream, md: MessageDigest) {
        // The file is fed to the digest in buffer-sized chunks, so the APK never has to fit in
        // memory.
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val r = input.read(buf)
            if (r <= 0) break
            md.update(buf, 0, r)
        }
    }

    private fun installApk(ctx: Context, apk: File) {
        // Returns quietly, and checkAndUpdate still reports Started.
        if (!apk.exists()) {
            Log.e("InstallApk", "APK file does not exist")
            return
        }
        // The authority must match a FileProvider declared as packageName.provider whose paths
        // cover cacheDir. Otherwise getUriForFile throws IllegalArgumentException, which
        // checkAndUpdate turns into Failed.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.provider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // ctx may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    // ================== Permisos instalación ==================

    fun canInstallPackages(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later this is a per-app grant. Before O it is the global unknown-sources
            // setting, where 1 means enabled and a missing value reads as 0.
            ctx.packageManager.canRequestPackageInstalls()
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(ctx.contentResolver, "install_non_market_apps", 0) == 1
        }

    private fun requestInstallPermission(ctx: Context) {
        // On O and later this opens the unknown-sources screen for this package, and on older
        // versions the general security settings.
        val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${ctx.packageName}")
            }
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        ctx.startActivity(i.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    // ================== Limpieza APKs viejos ==================

    fun cleanupOldApks(ctx: Context, olderThanHours: Long = Configuration.CLEANUP_APK_HOURS) {
        // Example: 24 hours sets the cutoff 86,400,000 ms before now. Only .apk files (any case)
        // directly in cacheDir are checked, update.apk included. A null listing does nothing, and
        // failed deletes are ignored.
        val cutoff = System.currentTimeMillis() - olderThanHours * 3_600_000
        ctx.cacheDir.listFiles()?.forEach { f ->
            if (f.extension.equals("apk", true) && f.lastModified() < cutoff) {
                runCatching { f.delete() }
            }
        }
    }
}
