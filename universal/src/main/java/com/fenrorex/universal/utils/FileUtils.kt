package com.fenrorex.universal.utils

import com.fenrorex.logger.Logger
import java.io.File
import java.io.IOException

object FileUtils {

    /**
     * Writes bytes over the file at path, making its folder; false when that fails.
     */
    fun bytesToFile(path: String, bytes: ByteArray): Boolean {
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        } catch (e: IOException) {
            Logger.e(e, "write file $path")
            false
        }
    }
}
