// Stand-in for the host IDE's RPC layer: a provider registers its remote APIs on a sink.
package com.intellij.platform.rpc.backend

import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }
}
