/*
 * Resolves host names to IPv4 addresses by sending a hand-built A query over UDP to a
 * caller-chosen DNS server. The public methods trim and check input, then look in a shared cache
 * keyed by server and host. On a miss, resolveA sends a packet from buildQuery and passes the
 * matching reply to parseARecord, which walks it with skipName and u16. The resolveUrl overloads
 * point an http URL at the resolved address, and hostHeaderFor recovers the original host for the
 * Host header. Failures give an empty list or the unchanged URL.
 */
package com.zenvivex.app.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.security.SecureRandom

object FixedDnsResolver {
    /**
     * Maps "server|host" to a dotted IPv4 string and stores only successful lookups. Access is
     * synchronized on the map itself, and the whole map is cleared once it holds more than 300
     * entries.
     */
    private val cache = mutableMapOf<String, String>()
    private val idRandom = SecureRandom()

    /**
     * Returns at most one address, the first A record from dnsServer. A blank input, an IP-literal
     * host or any lookup failure gives an empty list.
     */
    fun resolveAddresses(host: String, dnsServer: String): List<InetAddress> {
        val cleanDns = dnsServer.trim()
        if (cleanDns.isBlank() || host.isBlank() || host.isIpAddress()) return emptyList()
        val key = "$cleanDns|$host"
        val ip = synchronized(cache) { cache[key] }
            ?: resolveA(host, cleanDns)?.also {
                synchronized(cache) {
                    if (cache.size > 300) cache.clear()
                    cache[key] = it
                }
            }
            ?: return emptyList()
        return runCatching { listOf(InetAddress.getByName(ip)) }.getOrDefault(emptyList())
    }

    /**
     * Queries each distinct, non-blank server in list order, one at a time, and drops duplicate
     * addresses, so the first server's answer comes first.
     */
    fun resolveAddresses(host: String, dnsServers: List<String>): List<InetAddress> {
        if (host.isBlank() || host.isIpAddress()) return emptyList()
        return dnsServers
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .flatMap { dns -> resolveAddresses(host, dns) }
            .distinctBy { it.hostAddress }
    }

    fun resolveUrl(rawUrl: String, dnsServer: String): String {
        val cleanDns = dnsServer.trim()
        if (cleanDns.isBlank()) return rawUrl
        val url = runCatching { URL(rawUrl) }.getOrNull() ?: return rawUrl
        if (url.protocol != "http") return rawUrl
        val host = url.host
        if (host.isBlank() || host.isIpAddress()) return rawUrl
        val ip = resolveAddresses(host, cleanDns).firstOrNull()?.hostAddress ?: return rawUrl
        val port = if (url.port > 0 && url.port != url.defaultPort) ":${url.port}" else ""
        val path = url.file.ifBlank { "/" }
        return "${url.protocol}://$ip$port$path"
    }

    fun resolveUrl(rawUrl: String, dnsServers: List<String>): String {
        val url = runCatching { URL(rawUrl) }.getOrNull() ?: return rawUrl
        if (url.protocol != "http") return rawUrl
        val host = url.host
        if (host.isBlank() || host.isIpAddress()) return rawUrl
        val ip = resolveAddresses(host, dnsServers).firstOrNull()?.hostAddress ?: return rawUrl
        val port = if (url.port > 0 && url.port != url.defaultPort) ":${url.port}" else ""
        val path = url.file.ifBlank { "/" }
        return "${url.protocol}://$ip$port$path"
    }

    /**
     * Returns the original host, plus any non-default port, only when the two hosts differ;
     * otherwise it returns null.
     */
    fun hostHeaderFor(originalUrl: String, resolvedUrl: String): String? {
        val original = runCatching { URL(originalUrl) }.getOrNull() ?: return null
        val resolved = runCatching { URL(resolvedUrl) }.getOrNull() ?: return null
        if (original.host.equals(resolved.host, ignoreCase = true)) return null
        return if (original.port > 0 && original.port != original.defaultPort) "${original.host}:${original.port}" else original.host
    }

    private fun resolveA(host: String, dnsServer: String): String? = runCatching {
        DatagramSocket().use { socket ->
            socket.soTimeout = 2500
            val query = buildQuery(host)
            val address = InetAddress.getByName(dnsServer)
            socket.connect(address, 53)
            socket.send(DatagramPacket(query, query.size, address, 53))
            val response = ByteArray(512)
            var result: String? = null
            var matched = false
            // Discards stray packets until one from the server carries the query's ID in its first
            // two bytes; a match with no A record still ends the loop.
            while (!matched) {
                val packet = DatagramPacket(response, response.size)
                socket.receive(packet)
                if (packet.address == address && packet.port == 53 &&
                    packet.length >= 2 && response[0] == query[0] && response[1] == query[1]
                ) {
                    matched = true
                    result = parseARecord(response, packet.length)
                }
            }
            result
        }
    }.getOrNull()

    // Builds a single-question DNS query for an A record (header, labels, QTYPE, QCLASS).
    private fun buildQuery(host: String): ByteArray {
        val id = synchronized(idRandom) { idRandom.nextInt(0x10000) }
        val bytes = mutableListOf<Byte>()
        bytes += ((id shr 8) and 0xff).toByte()
        bytes += (id and 0xff).toByte()
        bytes += 0x01.toByte()
        bytes += 0x00.toByte()
        bytes += 0x00.toByte()
        bytes += 0x01.toByte()
        bytes += 0x00.toByte()
        bytes += 0x00.toByte()
        bytes += 0x00.toByte()
        bytes += 0x00.toByte()
        bytes += 0x00.toByte()
        bytes += 0x00.toByte()
        // Each label is written as its length byte and then its bytes, so "a.example." becomes 1 a
        // 7 example.
        host.trim('.').split('.').forEach { label ->
            val encoded = label.encodeToByteArray()
            bytes += encoded.size.toByte()
            encoded.forEach { bytes += it }
        }
        bytes += 0x00.toByte()
        bytes += 0x00.toByte()
        bytes += 0x01.toByte()
        bytes += 0x00.toByte()
        bytes += 0x01.toByte()
        return bytes.toByteArray()
    }

    private fun parseARecord(buffer: ByteArray, length: Int): String? {
        // Skips the 12-byte header and the echoed question, which is its name plus 4 bytes.
        if (length < 12) return null
        val answerCount = u16(buffer, 6)
        var offset = 12
        offset = skipName(buffer, offset, length)
        if (offset + 4 > length) return null
        offset += 4

        // Each answer is a name followed by 10 fixed bytes, with the type at +0 and the data
        // length at +8. The first type-1 record with 4 data bytes is returned, and other records
        // are skipped by their data length.
        repeat(answerCount) {
            offset = skipName(buffer, offset, length)
            if (offset + 10 > length) return null
            val type = u16(buffer, offset)
            val rdLength = u16(buffer, offset + 8)
            offset += 10
            if (type == 1 && rdLength == 4 && offset + 4 <= length) {
                return "${buffer[offset].toInt() and 0xff}.${buffer[offset + 1].toInt() and 0xff}.${buffer[offset + 2].toInt() and 0xff}.${buffer[offset + 3].toInt() and 0xff}"
            }
            offset += rdLength
        }
        return null
    }

    /**
     * Returns the offset past a name: after its zero byte, or after a two-byte pointer whose top
     * two bits are set.
     */
    private fun skipName(buffer: ByteArray, start: Int, length: Int): Int {
        var offset = start
        while (offset < length) {
            val size = buffer[offset].toInt() and 0xff
            offset += 1
            when {
                size == 0 -> return offset
                (size and 0xc0) == 0xc0 -> return offset + 1
                else -> offset += size
            }
        }
        return offset
    }

    /**
     * Reads a big-endian unsigned value, so 0x01 0x02 gives 258.
     */
    private fun u16(buffer: ByteArray, offset: Int): Int =
        ((buffer[offset].toInt() and 0xff) shl 8) or (buffer[offset + 1].toInt() and 0xff)

    /**
     * Treats four dotted groups of digits, or any hex-and-colon text, as a literal; octet ranges
     * are not checked.
     */
    private fun String.isIpAddress(): Boolean = matches(Regex("""\d{1,3}(\.\d{1,3}){3}|\[?[0-9A-Fa-f]*:[0-9A-Fa-f:.]*]?"""))
}
