/*
 * Builds and shares the app's HTTP clients and routes hostname lookups through a list of DNS
 * servers. setNetworkDns puts the chosen server ahead of the fallback list and drops the cached
 * client, and okHttpClient rebuilds a client on demand, keyed by that list and the fastStart flag.
 * The OkHttp path and openConnection both resolve hosts through FixedDnsResolver.
 */
package com.zenvivex.app.data

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

object AppNetwork {
    // A setting (system property zenvivex.fallbackDns, comma-separated) replaces these defaults.
    private val fallbackDnsServers = System.getProperty("zenvivex.fallbackDns")?.split(",") ?: listOf(
        "8.8.8.8",
        "1.1.1.1",
        "9.9.9.9"
    )

    @Volatile
    private var cachedClient: OkHttpClient? = null

    @Volatile
    private var cachedClientKey: String = ""

    @Volatile
    private var networkDns: String = ""

    @Volatile
    private var networkDnsCandidates: List<String> = fallbackDnsServers

    fun setNetworkDns(value: String) {
        val normalized = value.trim()
        // A repeated value, after trimming, returns here, so the cached client survives repeated
        // calls.
        if (normalized == networkDns) return
        networkDns = normalized
        // A value x gives [x, then the fallbacks]. A blank value leaves only the fallbacks, and a
        // value equal to a fallback appears once, at the front.
        networkDnsCandidates = (listOf(normalized) + fallbackDnsServers)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        cachedClient = null
    }

    fun currentNetworkDns(): String = networkDns

    fun currentDnsCandidates(): List<String> = networkDnsCandidates

    fun okHttpClient(fastStart: Boolean = false): OkHttpClient {
        // The key covers both the candidates and fastStart, yet only one client is cached, so
        // alternating fastStart rebuilds the client on each switch.
        val key = networkDnsCandidates.joinToString(",") + "|$fastStart"
        cachedClient?.let { existing ->
            if (cachedClientKey == key) return existing
        }
        // The key is checked again under the lock so that concurrent callers with the same key
        // build only one client.
        return synchronized(this) {
            cachedClient?.let { existing ->
                if (cachedClientKey == key) return existing
            }
            val client = OkHttpClient.Builder()
                .dns(AppDns(networkDnsCandidates))
                .connectTimeout(if (fastStart) 8 else 15, TimeUnit.SECONDS)
                .readTimeout(if (fastStart) 15 else 30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
            cachedClientKey = key
            cachedClient = client
            client
        }
    }

    fun openConnection(rawUrl: String): HttpURLConnection {
        val resolvedUrl = FixedDnsResolver.resolveUrl(rawUrl, networkDnsCandidates)
        val connection = URL(resolvedUrl).openConnection() as HttpURLConnection
        // A Host header is set only when FixedDnsResolver returns one for this pair of raw and
        // resolved URLs.
        FixedDnsResolver.hostHeaderFor(rawUrl, resolvedUrl)?.let { hostHeader ->
            connection.setRequestProperty("Host", hostHeader)
        }
        return connection
    }

    private class AppDns(private val dnsServers: List<String>) : Dns {
        /**
         * This lookup falls back to system DNS only when the fixed servers yield no address.
         */
        override fun lookup(hostname: String): List<InetAddress> {
            val fixed = FixedDnsResolver.resolveAddresses(hostname, dnsServers)
            if (fixed.isNotEmpty()) return fixed
            return Dns.SYSTEM.lookup(hostname)
        }
    }
}
