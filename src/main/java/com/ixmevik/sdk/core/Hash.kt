/*
 * Computes a seed-0 xxHash64 over UTF-8 text or raw bytes and returns it as fixed-width lowercase
 * hex. Both public entry points hand a byte array to xxHash64, which reads little-endian words
 * through readU64LE and readU32LE and mixes them with rotl64. Nothing is kept between calls.
 */
package com.ixmevik.sdk.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmStatic

/**
 * A minimal xxHash64 (seed 0) implementation returning a 16-digit lowercase hex string.
 */
object Hash {
    private const val PRIME64_1 = -0x61C8864E7A143579L
    private const val PRIME64_2 = -4417276706812531889L
    private const val PRIME64_3 = 1609587929392839161L
    private const val PRIME64_4 = -8796714831421723037L
    private const val PRIME64_5 = 2870177450012600261L

    /**
     * Callers pass only constant shift counts between 1 and 31, so the two shifted halves never
     * overlap.
     */
    private fun rotl64(value: Long, bits: Int): Long {
        return (value shl bits) or (value ushr (64 - bits))
    }

    private fun readU64LE(buf: ByteArray, offset: Int): Long {
        val bb = ByteBuffer.wrap(buf, offset, 8).order(ByteOrder.LITTLE_ENDIAN)
        return bb.getLong()
    }

    /**
     * The mask keeps the four bytes unsigned, so a word of 0xFFFFFFFF becomes 4294967295 rather
     * than -1 before it is multiplied.
     */
    private fun readU32LE(buf: ByteArray, offset: Int): Long {
        val bb = ByteBuffer.wrap(buf, offset, 4).order(ByteOrder.LITTLE_ENDIAN)
        return bb.getInt().toLong() and 0xFFFFFFFFL
    }

    private fun xxHash64(data: ByteArray, seed: Long = 0L): String {
        val len = data.size
        var p = 0
        var h: Long

        // Inputs of 32 bytes or more run through four accumulators. Shorter inputs start from seed
        // + PRIME64_5 and use only the tail steps.
        if (len >= 32) {
            var v1 = seed + PRIME64_1 + PRIME64_2
            var v2 = seed + PRIME64_2
            var v3 = seed
            var v4 = seed - PRIME64_1

            // Each pass consumes one 32-byte stripe. With len 70, stripes start at 0 and 32, which
            // leaves p = 64 and 6 bytes for the tail.
            val limit = len - 32
            while (p <= limit) {
                v1 += readU64LE(data, p) * PRIME64_2
                v1 = rotl64(v1, 31) * PRIME64_1
                p += 8

                v2 += readU64LE(data, p) * PRIME64_2
                v2 = rotl64(v2, 31) * PRIME64_1
                p += 8

                v3 += readU64LE(data, p) * PRIME64_2
                v3 = rotl64(v3, 31) * PRIME64_1
                p += 8

                v4 += readU64LE(data, p) * PRIME64_2
                v4 = rotl64(v4, 31) * PRIME64_1
                p += 8
            }

            h = rotl64(v1, 1) + rotl64(v2, 7) + rotl64(v3, 12) + rotl64(v4, 18)

            // Gives one accumulator an extra round and folds it into h. The calls below run in
            // v1..v4 order, and reordering them changes the hash.
            fun mergeAccumulator(h: Long, acc: Long): Long {
                var v = acc
                v *= PRIME64_2
                v = rotl64(v, 31) * PRIME64_1
                var hh = h xor v
                hh = hh * PRIME64_1 + PRIME64_4
                return hh
            }
            h = mergeAccumulator(h, v1)
            h = mergeAccumulator(h, v2)
            h = mergeAccumulator(h, v3)
            h = mergeAccumulator(h, v4)
        } else {
            h = seed + PRIME64_5
        }

        // Adds the full input length, not just the count of bytes left for the tail.
        h += len.toLong()

        // The tail runs largest first: whole 8-byte words, then at most one 4-byte word, then
        // single bytes. With 6 bytes left, that is one 4-byte step and two byte steps.
        while (p + 8 <= len) {
            var k1 = readU64LE(data, p)
            k1 *= PRIME64_2
            k1 = rotl64(k1, 31)
            k1 *= PRIME64_1
            h = h xor k1
            h = rotl64(h, 27) * PRIME64_1 + PRIME64_4
            p += 8
        }

        if (p + 4 <= len) {
            val k1 = readU32LE(data, p)
            h = h xor (k1 * PRIME64_1)
            h = rotl64(h, 23) * PRIME64_2 + PRIME64_3
            p += 4
        }

        while (p < len) {
            val k1 = data[p].toLong() and 0xFFL
            h = h xor (k1 * PRIME64_5)
            h = rotl64(h, 11) * PRIME64_1
            p += 1
        }

        // The final shifts and multiplies spread every input bit across the whole result.
        h = h xor (h ushr 33)
        h *= PRIME64_2
        h = h xor (h ushr 29)
        h *= PRIME64_3
        h = h xor (h ushr 32)

        // toULong prints negative values as unsigned, and padStart fixes the width, so 0xabc
        // becomes 0000000000000abc.
        return h.toULong().toString(16).padStart(16, '0')
    }

    @JvmStatic
    fun hash64(input: String): String {
        // Because the text is encoded as UTF-8, hash64(s) equals
        // hash64Bytes(s.toByteArray(Charsets.UTF_8)).
        val bytes = input.toByteArray(Charsets.UTF_8)
        return xxHash64(bytes)
    }

    @JvmStatic
    fun hash64Bytes(input: ByteArray): String {
        return xxHash64(input)
    }
}
