/*
 * Concatenates byte arrays and cuts one array into fixed-size chunks, allocating new arrays and
 * leaving the inputs unchanged.
 */
package com.syvonix.lib.applet.extensions

/**
 * just one splice merge
 * to merge more than one please use merge on an array of byte arrays
 */
fun ByteArray.merge(another: ByteArray): ByteArray {
    val ownLen: Int = size
    val appendLen: Int = another.size
    // The result length is the sum, for example 3 bytes plus 2 bytes gives a 5-byte array with
    // this array's bytes first.
    val newBytes = ByteArray(ownLen + appendLen)
    System.arraycopy(this, 0, newBytes, 0, ownLen)
    System.arraycopy(another, 0, newBytes, ownLen, appendLen)
    return newBytes
}

fun Array<ByteArray?>.merge(): ByteArray? {
    val bytesSize = size
    var result: ByteArray? = null
    when {
        // An empty array of arrays yields null rather than an empty byte array.
        bytesSize == 0 -> {
            return null
        }
        bytesSize == 1 -> {
            // A single element is returned as it is, not copied, and it may be null.
            return this[0]
        }
        else -> {
            // If the first element is null, result stays null whatever follows, because
            // result?.merge short-circuits.
            result = this[0]
            for (index in 1 until bytesSize) {
                // null elements are skipped
                this[index]?.let {
                    result = result?.merge(it)
                }
            }
            return result
        }
    }
}

fun ByteArray.split(dataLength: Int): Array<ByteArray> {
    val bytesLength: Int = size
    // The chunk count rounds up: 10 bytes with dataLength 4 gives 3 chunks, [0,4), [4,8) and
    // [8,10). An empty array gives 0 chunks.
    val splitCount: Int = Math.ceil((bytesLength.toDouble() / dataLength).toDouble()).toInt()
    var splitResult = arrayOf<ByteArray>()
    for (i in 0 until splitCount) {
        val copyStart: Int = i * dataLength
        val copyEnd = if (copyStart + dataLength > bytesLength) bytesLength else copyStart + dataLength
        val dataSlice = copyOfRange(copyStart, copyEnd)
        // += allocates a new array on each pass.
        splitResult += dataSlice
    }
    return splitResult
}
