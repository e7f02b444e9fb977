/*
 * Parses incoming queries and builds responses from them, either with a chosen rcode and no
 * records or with address records. It also pulls A or AAAA data out of upstream replies and builds
 * fresh recursive queries. Every read goes through u8 and u16 as unsigned big-endian values.
 */
package com.zenvivik.sensing

import java.io.ByteArrayOutputStream

/** Minimal DNS wire-format helpers for reading messages and building local responses. */
internal object DnsMessage {
    internal data class Question(val name: String, val type: Int)
    const val HEADER = 12
    /**
     * 65535 minus the 20-byte IPv4 header and the 8-byte UDP header.
     */
    const val MAX_UDP = 65_507
    const val TYPE_A = 1
    const val TYPE_CNAME = 5
    const val TYPE_AAAA = 28

    private const val MAX_ANSWERS = 16

    fun question(q: ByteArray): Question? {
        // Rejects responses (QR bit), any opcode other than zero and any count other than exactly
        // one question.
        if (q.size < HEADER || u8(q, 2) and 0x80 != 0 || (u8(q, 2) shr 3) and 0x0f != 0 || u16(q, 4) != 1) {
            return null
        }
        val labels = ArrayList<String>()
        var pos = HEADER
        var wire = 0
        while (true) {
            if (pos >= q.size) {
                return null
            }
            val n = u8(q, pos)
            if (n == 0) {
                // The zero byte must be followed by two type bytes and two class bytes.
                if (pos + 5 > q.size) {
                    return null
                }
                return Question(labels.joinToString("."), u16(q, pos + 1))
            }
            // Lengths over 63, which include compression pointers, are rejected, so only plain
            // labels are read.
            if (n > 63 || pos + 1 + n > q.size) {
                return null
            }
            labels.add(String(q, pos + 1, n).lowercase())
            wire += n + 1
            // Counts each label plus its length byte; past 254 bytes the name is too long.
            if (wire > 254) {
                return null
            }
            pos += n + 1
        }
    }

    /**
     * Rcode 3 is NXDOMAIN, 0 with no records is NODATA, 2 is SERVFAIL and 5 is REFUSED.
     */
    fun nxdomain(query: ByteArray) = answer(query, 3)

    fun nodata(query: ByteArray) = answer(query, 0)

    fun servfail(query: ByteArray) = answer(query, 2)

    fun refused(query: ByteArray) = answer(query, 5)

    fun truncated(answer: ByteArray) =
        answer.size >= HEADER && u8(answer, 2) and 0x80 != 0 && u8(answer, 2) and 0x02 != 0

    fun rcode(answer: ByteArray) = if (answer.size >= HEADER) u8(answer, 3) and 0x0f else -1

    fun addresses(answer: ByteArray, type: Int): List<ByteArray> {
        if (answer.size < HEADER) {
            return emptyList()
        }
        val qd = u16(answer, 4)
        val an = u16(answer, 6)
        var p = HEADER
        // Each question is a name plus four bytes of type and class; a malformed question yields
        // no addresses.
        repeat(qd) {
            p = skipName(answer, p)
            if (p < 0 || p + 4 > answer.size) {
                return emptyList()
            }
            p += 4
        }
        val out = ArrayList<ByteArray>()
        repeat(an) {
            p = skipName(answer, p)
            // Ten fixed bytes follow the name: type, class, a four-byte TTL and the data length at
            // offset 8; a broken record returns what was collected so far.
            if (p < 0 || p + 10 > answer.size) {
                return out
            }
            val t = u16(answer, p)
            val len = u16(answer, p + 8)
            p += 10
            if (p + len > answer.size) {
                return out
            }
            // Only records of the asked type and size are kept, 4 bytes for A and 16 for AAAA;
            // CNAMEs and others are skipped.
            if (t == type && ((type == TYPE_A && len == 4) ||
                    (type == TYPE_AAAA && len == 16))
            ) {
                out.add(answer.copyOfRange(p, p + len))
            }
            p += len
        }
        return out
    }

    /** Builds a response to [query] with up to [MAX_ANSWERS] address records of [type] and the given [ttl]. */
    fun withAddresses(
        query: ByteArray,
        type: Int,
        addrs: List<ByteArray>,
        ttl: Int,
    ): ByteArray? {
        val template = answer(query, 0) ?: return null
        // Without its question, the response has no name at offset 12 for the pointers to refer
        // to.
        if (template.size <= HEADER) {
            return null
        }
        val out = ByteArrayOutputStream()
        out.write(template, 0, template.size)
        var count = 0
        for (address in addrs) {
            if (count >= MAX_ANSWERS) break
            // Name is a pointer to the question name at offset 12.
            out.write(0xc0)
            out.write(HEADER)
            out.write(type shr 8)
            out.write(type and 0xff)
            out.write(0)
            out.write(1)
            out.write((ttl shr 24) and 0xff)
            out.write((ttl shr 16) and 0xff)
            out.write((ttl shr 8) and 0xff)
            out.write(ttl and 0xff)
            out.write(address.size shr 8)
            out.write(address.size and 0xff)
            out.write(address, 0, address.size)
            count++
        }
        val result = out.toByteArray()
        // The answer count is patched in last, since the template carries zero.
        result[6] = (count shr 8).toByte()
        result[7] = (count and 0xff).toByte()
        return result
    }

    fun query(id: Int, name: String, qtype: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id shr 8)
        out.write(id and 0xff)
        // Flags 0x0100 set recursion desired; the counts are one question and no records.
        out.write(0x01)
        out.write(0x00)
        out.write(0)
        out.write(1)
        repeat(6) { out.write(0) }
        // Empty labels are dropped, so a trailing dot is harmless, and longer labels are cut to 63
        // bytes.
        name.split('.').filter { it.isNotEmpty() }.forEach { label ->
            val bytes = label.toByteArray()
            out.write(bytes.size.coerceAtMost(63))
            out.write(bytes, 0, bytes.size.coerceAtMost(63))
        }
        out.write(0)
        out.write(qtype shr 8)
        out.write(qtype and 0xff)
        out.write(0)
        out.write(1)
        return out.toByteArray()
    }

    /** Copies the header and question of [query] and turns it into a response with rcode [code] and no records. */
    private fun answer(query: ByteArray, code: Int): ByteArray? {
        if (query.size < HEADER) {
            return null
        }
        val qEnd = questionEnd(query)
        val r = query.copyOfRange(0, qEnd)
        // Keeps only the query's RD bit and sets QR, so opcode, AA and TC are cleared; byte 3 sets
        // RA plus the rcode, for example 0x83 for NXDOMAIN.
        r[2] = ((u8(query, 2) and 0x01) or 0x80).toByte()
        r[3] = (code or 0x80).toByte()
        r[4] = 0
        // QDCOUNT is one only when questionEnd found a complete question.
        r[5] = (if (qEnd > HEADER) 1 else 0).toByte()
        for (i in 6..11) {
            r[i] = 0
        }
        return r
    }

    /** End offset of the first question, or the header size when there is none or it is malformed. */
    private fun questionEnd(query: ByteArray): Int {
        if (u16(query, 4) < 1) {
            return HEADER
        }
        var p = HEADER
        while (p < query.size) {
            val n = u8(query, p)
            when {
                // Five bytes cover the terminator, type and class; a short buffer means no usable
                // question.
                n == 0 -> return if (p + 5 <= query.size) p + 5 else HEADER
                n > 63 -> return HEADER
                else -> p += n + 1
            }
        }
        return HEADER
    }

    private fun skipName(m: ByteArray, offset: Int): Int {
        var p = offset
        var hops = 0
        while (true) {
            if (p >= m.size || ++hops > 128) {
                return -1
            }
            val n = u8(m, p)
            when {
                n == 0 -> return p + 1
                (n and 0xc0) == 0xc0 -> return if (p + 2 <= m.size) p + 2 else -1
                n > 63 -> return -1
                else -> p += n + 1
            }
        }
    }

    private fun u16(m: ByteArray, i: Int) = (u8(m, i) shl 8) or u8(m, i + 1)

    private fun u8(m: ByteArray, i: Int) = m[i].toInt() and 0xff
}
