package com.syvonix.lib.applet.media.transform

import com.syvonix.lib.applet.media.transform.yuv.CropTransform
import com.syvonix.lib.applet.media.transform.yuv.I420ToNv21Transform
import com.syvonix.lib.applet.media.transform.yuv.MirrorTransform
import com.syvonix.lib.applet.media.transform.yuv.Nv12ToI420Transform
import com.syvonix.lib.applet.media.transform.yuv.RotateTransform
import com.syvonix.lib.applet.media.transform.yuv.ScaleTransform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each step of the recording's frame path on a small frame, through the native fin-yuvutil (libyuv). */
@RunWith(RobolectricTestRunner::class)
class YuvTransformsTest {

    /**
     * A 4:2:0 frame of [w] x [h] whose sample of plane p (0 Y, 1 U, 2 V) at (x, y) of that plane is
     * v(p, x, y): planar (I420), or with one chroma plane of pairs in the given [order].
     */
    private fun frame(w: Int, h: Int, order: IntArray? = null, v: (Int, Int, Int) -> Int): ByteArray {
        val out = ArrayList<Int>()
        for (y in 0 until h) for (x in 0 until w) out += v(0, x, y)
        // Planar: a whole U plane and then a whole V plane, each (w/2)x(h/2). Otherwise one plane
        // of interleaved pairs in [order].
        if (order == null) for (p in 1..2) for (y in 0 until h / 2) for (x in 0 until w / 2) out += v(p, x, y)
        else for (y in 0 until h / 2) for (x in 0 until w / 2) for (p in order) out += v(p, x, y)
        // toByte keeps the low 8 bits; at most 2*100 + 2*8 + 3 = 219 here, read back as an
        // unsigned sample.
        return ByteArray(out.size) { out[it].toByte() }
    }

    private fun check(t: Transform, src: ByteArray, w: Int, h: Int, expectedW: Int, expectedH: Int, expected: ByteArray) {
        val out = t.process(Transform.Frame(src, w, h), BufferPool(), true).first
        assertEquals(t.javaClass.simpleName, "${expectedW}x$expectedH", "${out.width}x${out.height}")
        assertEquals(t.javaClass.simpleName, expected.toList(), out.bytes.toList())
    }

    @Test
    fun eachTransformGivesThePlanesItsOperationImplies() {
        // Plane, row and column are all encoded in the value, so a swapped plane or axis shows up;
        // V at (1,2) is 217.
        val at = { p: Int, x: Int, y: Int -> p * 100 + y * 8 + x }
        val i420 = frame(8, 6, v = at)
        // NV12 interleaves U then V (1, 2); NV21 interleaves V then U (2, 1).
        check(Nv12ToI420Transform(), frame(8, 6, intArrayOf(1, 2), at), 8, 6, 8, 6, i420)
        check(I420ToNv21Transform(), i420, 8, 6, 8, 6, frame(8, 6, intArrayOf(2, 1), at))
        // A plane's last column is 7 for Y (width 8) and 3 for chroma (width 4).
        check(MirrorTransform(), i420, 8, 6, 8, 6, frame(8, 6) { p, x, y -> at(p, (if (p == 0) 7 else 3) - x, y) })
        // clockwise: the result's row y is the source's column y, read from the bottom up
        check(RotateTransform(90), i420, 8, 6, 6, 8, frame(6, 8) { p, x, y -> at(p, y, (if (p == 0) 5 else 2) - x) })
        check(RotateTransform(270), i420, 8, 6, 6, 8, frame(6, 8) { p, x, y -> at(p, (if (p == 0) 7 else 3) - y, x) })
        // 1:2 fits 8x6 as 3x6, made even 2x6, centred at x 3 made even 2 (chroma x 1)
        check(CropTransform(1, 2), i420, 8, 6, 2, 6, frame(2, 6) { p, x, y -> at(p, x + if (p == 0) 2 else 1, y) })
        // half size, each sample the rounded mean of a 2x2 block (libyuv's box filter)
        val box = { p: Int, x: Int, y: Int -> (at(p, 2 * x, 2 * y) + at(p, 2 * x + 1, 2 * y) + at(p, 2 * x, 2 * y + 1) + at(p, 2 * x + 1, 2 * y + 1) + 2) / 4 }
        // Y at (0,0) becomes (0 + 1 + 8 + 9 + 2) / 4 = 5.
        check(ScaleTransform(0.5f), frame(8, 4, v = at), 8, 4, 4, 2, frame(4, 2, v = box))
    }
}
