package com.mellenor.realtimeptt

private fun littleEndianToShorts(
    source: ByteArray,
    length: Int,
    target: ShortArray,
) {
    var sourceIndex = 0
    var targetIndex = 0
    // A trailing odd byte is ignored; copying stops when either array runs out.
    while (sourceIndex + 1 < length && targetIndex < target.size) {
        // Masking stops sign extension of the low byte, e.g. 0x34, 0x12 gives 0x1234.
        val low = source[sourceIndex].toInt() and 0xff
        val high = source[sourceIndex + 1].toInt() shl 8
        target[targetIndex] = (high or low).toShort()
        sourceIndex += 2
        targetIndex += 1
    }
}

private fun shortsToLittleEndian(
    source: ShortArray,
    length: Int,
    target: ByteArray,
) {
    var sourceIndex = 0
    var targetIndex = 0
    // Writes two bytes per sample, so at most target.size / 2 samples.
    while (sourceIndex < length && targetIndex + 1 < target.size) {
        val value = source[sourceIndex].toInt()
        target[targetIndex] = (value and 0xff).toByte()
        target[targetIndex + 1] = ((value ushr 8) and 0xff).toByte()
        sourceIndex += 1
        targetIndex += 2
    }
}
