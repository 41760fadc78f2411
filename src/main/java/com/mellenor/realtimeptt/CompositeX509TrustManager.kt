/*
 * Checks server chains with the platform trust manager and falls back to a bundled one only when
 * the platform rejects them.
 */
package com.mellenor.realtimeptt

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class CompositeX509TrustManager(
    private val platformTrustManager: X509TrustManager,
    private val bundledTrustManager: X509TrustManager,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        platformTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            platformTrustManager.checkServerTrusted(chain, authType)
        } catch (platformError: CertificateException) {
            // Only a CertificateException from the platform triggers the fallback; other
            // exceptions propagate unchanged.
            try {
                bundledTrustManager.checkServerTrusted(chain, authType)
            } catch (bundledError: CertificateException) {
                // If both reject, the platform error is thrown with the bundled failure attached
                // as suppressed.
                platformError.addSuppressed(bundledError)
                throw platformError
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Duplicates are kept when both managers list the same issuer.
        return platformTrustManager.acceptedIssuers + bundledTrustManager.acceptedIssuers
    }
}
