/*
 * A (Throwable?) -> Unit callback that disconnects its message bus connection for any cause,
 * including null.
 */
package com.intellij.rd.eel.backend

import com.intellij.util.messages.MessageBusConnection

internal class ConnectionDisconnectHandler(private val connection: MessageBusConnection) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    connection.disconnect()
  }
}
