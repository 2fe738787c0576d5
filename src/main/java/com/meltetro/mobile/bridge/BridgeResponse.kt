package com.meltetro.mobile.bridge

/**
 * The answers that bridge functions return to the page: status "success" with data, or status
 * "error" with a code and a message.
 */
object BridgeResponse {
    fun success(data: Map<String, Any?>): Map<String, Any> = mapOf("status" to "success", "data" to data)

    fun error(code: String, message: String): Map<String, Any> =
        mapOf("status" to "error", "code" to code, "message" to message)
}
