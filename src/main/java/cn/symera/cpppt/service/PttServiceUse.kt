/*
 * Runs block on the connection and disconnects afterward, even on exceptions.
 */
package cn.symera.cpppt.service

import java.net.HttpURLConnection

internal inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        disconnect()
    }
