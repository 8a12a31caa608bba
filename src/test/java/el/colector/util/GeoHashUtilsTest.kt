/*
 * Checks GeoHashUtils.encode against a published point at two precisions. It also checks that the
 * 5-character prefix drivers are matched on is shared by points under 100 m apart, but not by a
 * point far away.
 */
package el.colector.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoHashUtilsTest {

    @Test
    fun encodesKnownPointAtEachPrecision() {
        // A well-known geohash test point (57.64911, 10.40744) -> "u4pruydqqvj"
        assertEquals("u4pru", GeoHashUtils.encode(57.64911, 10.40744, 5))
        assertEquals("u4pruydqq", GeoHashUtils.encode(57.64911, 10.40744, 9))
    }

    @Test
    fun nearbyPointsShareThePrefixThatDriversAreMatchedOn() {
        val request = GeoHashUtils.encode(10.4806, -66.9036, 9)
        val driverClose = GeoHashUtils.encode(10.4810, -66.9030, 9)
        val driverFar = GeoHashUtils.encode(10.1620, -68.0077, 9)
        assertEquals(request.take(5), driverClose.take(5))
        assertNotEquals(request.take(5), driverFar.take(5))
        // A 9-character hash starts with the same point's 5-character hash, which lets a prefix
        // range query find it.
        assertTrue(request.startsWith(GeoHashUtils.encode(10.4806, -66.9036, 5)))
    }
}
