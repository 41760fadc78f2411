/*
 * Builds TLS trust for old Android releases by checking server certificates against both the
 * platform authorities and one bundled root. The PEM text is parsed into an in-memory key store,
 * and each store feeds a default-algorithm TrustManagerFactory. The resulting pair of trust
 * managers backs a TLS SSLContext whose socket factory is installed on the OkHttp builder.
 */
package com.mellenor.realtimeptt

import android.os.Build
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Android before 7.1.1 lacks the ISRG Root X1 authority. There the client trusts the platform
 * authorities and, failing those, this bundled root (CompositeX509TrustManager); newer releases
 * keep OkHttp's platform trust untouched.
 */
fun applyAnetcallLegacyTlsTrustIfNeeded(builder: OkHttpClient.Builder): OkHttpClient.Builder {
    // N_MR1 is API 25, so the builder is returned unchanged from API 25 upward and nothing below
    // runs there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) return builder
    val bundledStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        // Loading with a null stream and a null password creates an empty store in memory instead
        // of reading one from storage.
        load(null, null)
        // The X.509 factory accepts Base64 text between BEGIN and END markers and builds one
        // certificate from it.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(BUNDLED_ROOT_CERTIFICATE_PEM.byteInputStream())
        // The alias only names the entry inside this private store.
        setCertificateEntry("isrg_root_x1", certificate)
    }
    // The same trust manager instance goes both to the SSLContext and to sslSocketFactory, because
    // OkHttp needs the trust manager that matches the socket factory.
    val trustManager = CompositeX509TrustManager(
        platformTrustManager = x509TrustManager(null),
        bundledTrustManager = x509TrustManager(bundledStore),
    )
    // Null key managers mean no client certificate is offered, and a null random source lets the
    // provider choose its default.
    val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
    // The same builder is returned, now carrying the custom socket factory.
    return builder.sslSocketFactory(sslContext.socketFactory, trustManager)
}

// A null store gives the platform's default authorities.
private fun x509TrustManager(keyStore: KeyStore?): X509TrustManager =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore) }
        .trustManagers
        .filterIsInstance<X509TrustManager>()
        .first()

/**
 * trimIndent drops the blank first and last lines and the shared indentation, so each marker line
 * starts at column zero.
 */
private val BUNDLED_ROOT_CERTIFICATE_PEM = """
-----BEGIN CERTIFICATE-----
MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw
TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh
cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4
WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu
ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY
MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc
h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+
0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U
A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW
T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH
B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC
B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv
KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn
OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn
jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw
qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI
rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV
HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq
hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL
ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ
3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK
NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5
ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur
TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC
jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc
oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq
4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA
mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d
emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=
-----END CERTIFICATE-----
""".trimIndent()
