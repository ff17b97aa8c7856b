/*
 * Helpers that configure OkHttp requests and clients. Request builders get fixed SDK headers plus
 * optional non-blank ones. Client builders can get a shared cookie jar, a logging interceptor and
 * TLS 1.2 settings on devices below API 21. Each builder helper returns the same builder through
 * apply, so calls chain, and the @JvmName wrappers let Java call them as plain functions.
 */
package com.syvonix.lib.applet.extensions

import android.os.Build
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.net.Tls12SocketFactory
import com.syvonix.lib.applet.rest.cookiejar.PersistentCookieJar
import com.syvonix.lib.applet.rest.cookiejar.cache.MemoryCookieStore
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import javax.net.ssl.SSLContext

/**
 * Created once, on first access, and shared by every client that setCookieJar configures. Its
 * persistent store is built from whatever getAppletProcessActivity returns at that moment.
 */
val cookieJar: PersistentCookieJar by lazy {
    PersistentCookieJar(
        MemoryCookieStore(),
        PersistentCookieStore(FinAppProcessClient.getAppletProcessActivity())
    )
}

/**
 * Skips null, empty and whitespace-only values, so no header is sent at all; for example, "  "
 * adds nothing.
 */
fun Request.Builder.addNonBlankHeader(name: String, value: String?) = apply {
    if (!value.isNullOrBlank()) {
        addHeader(name, value)
    }
}

fun Request.Builder.addCommonHeaders(
    sdkKey: String? = null,
    sdkFingerprint: String? = null,
    encryptionType: String? = null
) = apply {
    // Unlike the fingerprint, a missing key is still sent, with an empty value, and a missing
    // encryption type falls back to MD5.
    addHeader("mop-sdk-key", sdkKey ?: "")
    addHeader("mop-sdk-version", "android_2.35.9")
    addHeader("mop-encryption-type", encryptionType ?: "MD5")
    addHeader("Connection", "close")//不要长链接
    addNonBlankHeader("mop-sdk-fingerprint", sdkFingerprint)
}

/**
 * Plain-function form with every argument explicit, for callers that cannot use the extension
 * syntax.
 */
@JvmName("addCommonHeadersOf")
fun addCommonHeaders(builder: Request.Builder, sdkKey: String?, sdkFingerprint: String?, encryptionType: String?) =
    builder.addCommonHeaders(sdkKey, sdkFingerprint, encryptionType)

@JvmName("setCookieJarOf")
fun setCookieJar(builder: OkHttpClient.Builder) = builder.setCookieJar()

fun OkHttpClient.Builder.setCookieJar() = apply {
    // The jar is attached only when getAppletProcessActivity returns non-null. This check also
    // keeps the lazy jar from being created otherwise, since its persistent store is built from
    // that value.
    if (FinAppProcessClient.getAppletProcessActivity() != null) {
        cookieJar(cookieJar)
    }
}

/**
 * Adds nothing when enable is false; the default BODY level logs the headers and bodies of each
 * request and response.
 */
@JvmOverloads
fun OkHttpClient.Builder.addHttpLoggingInterceptor(enable: Boolean, level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY) =
    apply {
        if (enable) {
            addInterceptor(HttpLoggingInterceptor().setLevel(level))
        }
    }

/**
 * Always uses the default BODY level.
 */
@JvmName("addHttpLoggingInterceptorOf")
fun addHttpLoggingInterceptor(builder: OkHttpClient.Builder, enable: Boolean) = builder.addHttpLoggingInterceptor(enable)

@JvmName("sslSocketCompatOf")
fun sslSocketCompat(builder: OkHttpClient.Builder) = builder.sslSocketCompat()

fun OkHttpClient.Builder.sslSocketCompat() = apply {
    // Only devices below API 21 are changed; newer ones keep OkHttp's own socket factory and
    // connection specs.
    if (Build.VERSION.SDK_INT < 21) {
        try {
            val sslContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, null, null)
            sslSocketFactory(Tls12SocketFactory())
            val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build()
            // The TLS 1.2-only spec comes first; COMPATIBLE_TLS and CLEARTEXT are also allowed.
            connectionSpecs(arrayListOf(spec, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
        } catch (e: Exception) {
            // On any failure the builder is still returned, with whatever settings were applied
            // before the exception.
            e.printStackTrace()
        }
    }
}
