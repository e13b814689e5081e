/*
 * Holds one mutable, nullable text value, set from the constructor argument.
 */
package com.fenrorex.microsoft.entity

class RequestBody(text: String?) {
    var text: String? = text
}
