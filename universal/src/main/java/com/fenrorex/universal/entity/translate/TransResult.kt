package com.fenrorex.universal.entity.translate

/**
 * code 0 is success; any other code leaves results null.
 */
class TransResult(val session: Int, val from: String, val to: String, val code: Int, val results: Array<Result?>? = null)
