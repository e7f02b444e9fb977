/*
 * Reads and writes the IPv4/UDP packets of the DNS filter's tunnel.
 */
package com.zenvivik.sensing

object IpUdp {
    class Datagram(val src: ByteArray, val dst: ByteArray, val srcPort: Int, val dstPort: Int, val payload: ByteArray)

    /** The UDP datagram in the first [length] bytes, or null for anything but whole IPv4/UDP. */
    fun parse(packet: ByteArray, length: Int): Datagram? {
        if (length < 28 || packet[0].toInt() shr 4 != 4 || u8(packet, 9) != 17) return null
        val ihl = (packet[0].toInt() and 0x0f) * 4
        val total = u16(packet, 2)
        if (ihl < 20 || total > length || total < ihl + 8) return null
        val udpLength = u16(packet, ihl + 4)
        if (udpLength < 8 || ihl + udpLength > total) return null
        return Datagram(packet.copyOfRange(12, 16), packet.copyOfRange(16, 20), u16(packet, ihl), u16(packet, ihl + 2),
            packet.copyOfRange(ihl + 8, ihl + udpLength))
    }

    /** An IPv4 packet carrying [payload] over UDP, with both checksums. */
    fun build(src: ByteArray, dst: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        val udpLength = 8 + payload.size
        val p = ByteArray(20 + udpLength)
        p[0] = 0x45; put16(p, 2, p.size); p[8] = 64; p[9] = 17
        src.copyInto(p, 12); dst.copyInto(p, 16)
        put16(p, 10, checksum(p, 0, 20, 0))
        put16(p, 20, srcPort); put16(p, 22, dstPort); put16(p, 24, udpLength)
        payload.copyInto(p, 28)
        // The pseudo-header: both addresses, the protocol and the UDP length.
        val pseudo = sum(p, 12, 8) + 17 + udpLength
        put16(p, 26, checksum(p, 20, udpLength, pseudo).let { if (it == 0) 0xffff else it })
        return p
    }

    private fun sum(b: ByteArray, from: Int, len: Int): Long {
        var s = 0L
        var i = from
        while (i + 1 < from + len) { s += u16(b, i); i += 2 }
        if (i < from + len) s += u8(b, i) shl 8
        return s
    }

    private fun checksum(b: ByteArray, from: Int, len: Int, start: Long): Int {
        var s = start + sum(b, from, len)
        while (s shr 16 != 0L) s = (s and 0xffff) + (s shr 16)
        return (s.inv() and 0xffff).toInt()
    }

    private fun put16(b: ByteArray, i: Int, v: Int) { b[i] = (v shr 8).toByte(); b[i + 1] = v.toByte() }
    private fun u16(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)
    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xff
}
