package com.fenrorex.universal.entity.translate

/**
 * One query and its translation.
 */
class Result(val query: String, val text: String)
