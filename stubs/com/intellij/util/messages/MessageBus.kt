// Stand-in for the host IDE's message bus: connections subscribe handlers to topics, publishers reach
// each handler subscribed, and a disconnected connection's handlers hear nothing more.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>

class MessageBus {
  private class Subscription(val connection: MessageBusConnection, val topic: Topic<*>, val handler: Any)

  private val subscriptions = CopyOnWriteArrayList<Subscription>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  /** Calls [event] on each handler subscribed to [topic] whose connection is still connected. */
  fun <L : Any> publish(topic: Topic<L>, event: (L) -> Unit) {
    for (subscription in subscriptions) {
      if (subscription.topic == topic && subscription in subscriptions) {
        @Suppress("UNCHECKED_CAST")
        event(subscription.handler as L)
      }
    }
  }

  internal fun subscribe(connection: MessageBusConnection, topic: Topic<*>, handler: Any) {
    subscriptions += Subscription(connection, topic, handler)
  }

  internal fun disconnect(connection: MessageBusConnection) {
    subscriptions.removeIf { it.connection == connection }
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribe(this, topic, handler)

  fun disconnect() = bus.disconnect(this)
}
