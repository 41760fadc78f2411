/*
 * Asks the server for an update manifest, sending this device's manufacturer, model, product, SDK
 * level and product profile, then downloads the package that manifest names. checkForUpdate and
 * downloadVerifyAndOpenInstaller share no state; the second takes the manifest the first returns.
 * Download and hashing run on the IO dispatcher, and launching activities switches to the main
 * dispatcher. Download and verification failures throw, while installer launch outcomes come back
 * as an AppUpdateInstallResult. openInstaller tries the unknown-sources settings page, then
 * ACTION_VIEW, then ACTION_INSTALL_PACKAGE, and stops at the first that starts.
 */
package com.mellenor.realtimeptt

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.mellenor.realtimeptt.core.network.AndroidUpdateManifestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.requireData
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Loads update manifests and downloads Android packages.
 *
 * Download flow: download body → stream SHA-256 → verify byte length when `sizeBytes` > 0 → then verify
 * `sha256` against the manifest. A size or checksum mismatch deletes the file.
 */
class AppUpdateManager(
    private val context: Context,
    private val api: RealtimeApiService,
    private val json: Json,
    private val terminalProductProfile: TerminalProductProfile,
    private val packageDownloadApi: RealtimeApiService = api,
) {
    suspend fun checkForUpdate(channel: String = terminalProductProfile.updateChannel): AndroidUpdateManifestDto {
        // Joins only the non-blank values with a space, e.g. "Acme X1"; if both are blank the hint
        // is empty.
        val channelHint = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // Current version code and name of this build.
        return api.getAndroidUpdateManifest(
            10220,
            "1.0.220",
            channel,
            channelHint,
            terminalProductProfile.id,
            Build.MANUFACTURER.orEmpty(),
            Build.MODEL.orEmpty(),
            Build.PRODUCT.orEmpty(),
            Build.VERSION.SDK_INT,
        ).requireData(json)
    }

    suspend fun downloadVerifyAndOpenInstaller(manifest: AndroidUpdateManifestDto): AppUpdateInstallResult = withContext(Dispatchers.IO) {
        // A manifest without packageInfo throws before any network request is made.
        val pkg = manifest.packageInfo ?: throw IllegalArgumentException("update package is missing")
        val response = packageDownloadApi.downloadAndroidUpdatePackage(pkg.downloadUrl)
        // A non-2xx status throws with its code before anything is written to disk.
        if (!response.isSuccessful) {
            throw IllegalStateException("update download failed: HTTP ${response.code()}")
        }
        val body = response.body() ?: throw IllegalStateException("update download returned empty body")
        val updateDir = File(context.cacheDir, "app-updates").apply { mkdirs() }
        // Deletes every earlier .apk in the folder, with any letter case of the extension, so only
        // this download remains; other files are kept. If listFiles returns null, nothing is
        // deleted.
        updateDir.listFiles()?.forEach {
            if (it.isFile && it.extension.equals("apk", ignoreCase = true)) {
                it.delete()
            }
        }
        // The sanitized name has no path separators, so the file lands directly in updateDir, and
        // an existing file of that name is overwritten.
        val destination = File(updateDir, sanitizePackageFileName(pkg.fileName))
        val digest = MessageDigest.getInstance("SHA-256")
        var downloadedBytes = 0L
        // Each chunk goes to the digest and the file in the same pass, so the hash covers exactly
        // the bytes written; use closes both streams even when a read or write throws.
        body.byteStream().use { input ->
            destination.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    downloadedBytes += read.toLong()
                }
            }
        }
        // A sizeBytes of zero or less skips this check, leaving only the hash. Example: manifest
        // 1048576, downloaded 1048000 → file deleted, exception thrown.
        if (pkg.sizeBytes > 0L && downloadedBytes != pkg.sizeBytes) {
            destination.delete()
            throw IllegalStateException("update size mismatch")
        }
        // Two lower-case hex digits per byte give 64 characters, e.g. byte -1 → "ff", byte 10 →
        // "0a".
        val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
        // ignoreCase accepts a manifest hash written in upper-case hex.
        if (!actualSha256.equals(pkg.sha256, ignoreCase = true)) {
            destination.delete()
            throw IllegalStateException("update checksum mismatch")
        }
        openInstaller(destination)
    }

    private suspend fun openInstaller(file: File): AppUpdateInstallResult {
        return withContext(Dispatchers.Main) {
            // Below API 26 there is no per-app install permission to check, so the installer is
            // tried straight away.
            val needsUnknownSources = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !context.packageManager.canRequestPackageInstalls()

            // Ask for the unknown-sources permission first; if its settings page can't be opened,
            // fall through to the package installer.
            if (needsUnknownSources) {
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // When the settings page opens, no installer is started in this call, and the
                // verified file stays in the cache.
                if (tryStartActivity(settingsIntent, "unknown_app_sources_settings")) {
                    return@withContext AppUpdateInstallResult(
                        installerLaunched = false,
                        installPermissionRequired = true,
                    )
                }
                Log.w(TAG, "Unknown-app-sources settings unavailable; trying package installer directly.")
            }

            // FileProvider throws IllegalArgumentException if this authority's configured paths do
            // not cover the cache file.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val viewIntent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, ANDROID_PACKAGE_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (tryStartActivity(viewIntent, "apk_view_installer")) {
                return@withContext AppUpdateInstallResult(
                    installerLaunched = true,
                    installPermissionRequired = false,
                )
            }

            // Used only when no activity accepted ACTION_VIEW for the package MIME type.
            val installPackageIntent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, ANDROID_PACKAGE_MIME)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (tryStartActivity(installPackageIntent, "apk_install_package")) {
                return@withContext AppUpdateInstallResult(
                    installerLaunched = true,
                    installPermissionRequired = false,
                )
            }

            // Reached only after every launch failed: exactly one flag is set, permission settings
            // when the permission was missing, otherwise the installer.
            AppUpdateInstallResult(
                installerLaunched = false,
                installPermissionRequired = false,
                installPermissionSettingsUnavailable = needsUnknownSources,
                installerUnavailable = !needsUnknownSources,
            )
        }
    }

    /**
     * Only these two exceptions become false; any other exception from startActivity propagates to
     * the caller.
     */
    private fun tryStartActivity(intent: Intent, label: String): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No activity for $label: ${e.message}")
            false
        } catch (e: SecurityException) {
            Log.w(TAG, "Activity denied for $label: ${e.message}")
            false
        }
    }

    /**
     * Examples: " dl/app-1.2.apk " → "app-1.2.apk"; "C:\tmp\x.APK" → "x.APK"; "update.zip", "dir/"
     * or blank → the fallback name.
     */
    private fun sanitizePackageFileName(value: String): String {
        val fallback = "anetcall-update.apk"
        val raw = value.trim().ifBlank { fallback }
        val name = raw.substringAfterLast('/').substringAfterLast('\\')
        return if (name.endsWith(".apk", ignoreCase = true)) name else fallback
    }

    private companion object {
        const val ANDROID_PACKAGE_MIME = "application/vnd.android.package-archive"
        const val TAG = "AppUpdateManager"
    }
}
