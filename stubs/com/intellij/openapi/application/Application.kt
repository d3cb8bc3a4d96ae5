// Stand-in for the host IDE's application, its UI dispatcher (Dispatchers.Swing) and modality state.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application internal constructor() {
  val messageBus = MessageBus()
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * Builds and keeps one instance of any class that has a no-argument constructor. The IDE instead
   * gives null for a class that is not registered as a service.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

val Dispatchers.UI: CoroutineDispatcher
  get() = Dispatchers.Swing

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

private class ModalityStateElement(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)
