// Does the host's part: registers the plug-in's APIs, calls deployIjent() as an RPC caller would.
package com.intellij.rd.eel.example

import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.rd.eel.backend.IjentDeployRemoteApiProvider
import com.intellij.rd.eel.rpc.IjentDeployRemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.remoteApiDescriptor
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/** Keeps each API that a provider registers by its descriptor, as the host's RPC layer does. */
class RemoteApiRegistry : RemoteApiProvider.Sink {
  /**
   * A second registration under the same descriptor replaces the first.
   */
  private val factories = HashMap<RemoteApiDescriptor<*>, () -> Any>()

  override fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T) {
    factories[descriptor] = implementation
  }

  /**
   * getValue throws NoSuchElementException for a descriptor nobody registered. Each call runs the
   * factory again.
   */
  fun <T : Any> resolve(descriptor: RemoteApiDescriptor<T>): T = descriptor.apiClass.cast(factories.getValue(descriptor)())
}

fun main() {
  val scope = CoroutineScope(SupervisorJob())
  val registry = RemoteApiRegistry()
  // remoteApis is an extension on Sink declared inside the provider, so it can only be called
  // within with(provider).
  with(IjentDeployRemoteApiProvider(scope)) { registry.remoteApis() }
  val api = registry.resolve(remoteApiDescriptor<IjentDeployRemoteApi>())
  // Failure is caught so the scope is still cancelled and joined before exitProcess, which would
  // skip that cleanup.
  val result = runCatching { runBlocking { api.deployIjent() } }
  runBlocking { scope.coroutineContext.job.cancelAndJoin() }
  result.onSuccess(::println).onFailure {
    System.err.println("deployIjent failed: $it")
    exitProcess(1)
  }
}
