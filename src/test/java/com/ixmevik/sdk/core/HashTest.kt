/*
 * Checks Hash against xxHash64's published values (seed 0) on inputs that take each path: under 4
 * bytes, a 4-byte word, 8-byte words, and 32 bytes or more with a tail.
 */
package com.ixmevik.sdk.core

import org.junit.Assert.assertEquals
import org.junit.Test

class HashTest {

    @Test
    fun hash64MatchesXxHash64OnEveryPath() {
        val expected = mapOf(
            "" to "ef46db3751d8e999",
            "a" to "d24ec4f1a98c6e5b",
            "abc" to "44bc2cf5ad770999",
            "xxhash" to "32dd38952c4bc720",
            "message digest" to "066ed728fceeb3be",
            "Nobody inspects the spammish repetition" to "fbcea83c8a378bf1",
            "The quick brown fox jumps over the lazy dog" to "0b242d361fda71bc",
        )
        for ((input, hash) in expected) {
            assertEquals(input, hash, Hash.hash64(input))
            assertEquals(input, hash, Hash.hash64Bytes(input.toByteArray(Charsets.UTF_8)))
        }
    }
}
