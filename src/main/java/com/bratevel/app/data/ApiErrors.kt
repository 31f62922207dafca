/*
 * Raises a local failure in the same form as an HTTP error of the API.
 */
package com.bratevel.app.data

object ApiErrors {
    fun fail(status: Int, message: String): Nothing = throw ApiException(status, message)
}
