package com.meltetro.mobile.bridge

/**
 * A native function that the web front end calls by name through the bridge.
 */
interface BridgeFunction {
    fun execute(parameters: Map<String, Any>): Map<String, Any?>
}
