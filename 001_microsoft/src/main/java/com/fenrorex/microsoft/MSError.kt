/*
 * Error codes held as Int constants whose values equal standard HTTP status numbers, with 200
 * meaning none.
 */
package com.fenrorex.microsoft

object MSError {
    const val ERR_NONE = 200
    const val ERR_REQUEST_PARAMS = 400
    const val ERR_UNABLE_TO_AUTH = 401
    const val ERR_NON_AUTHORIZED = 403
    const val ERR_INVALID_RESOURCE = 408
    const val ERR_TOO_MANY_REQUEST = 429
    const val ERR_GRAUNCH = 500
    const val ERR_SERVER = 503
}
