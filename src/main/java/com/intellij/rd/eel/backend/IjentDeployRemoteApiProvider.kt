/*
 * Exposes IjentDeployRemoteApi through the remote API sink, backed by an implementation tied to
 * the provider's coroutine scope.
 */
package com.intellij.rd.eel.backend

import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.rd.eel.rpc.IjentDeployRemoteApi
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.CoroutineScope

class IjentDeployRemoteApiProvider(private val scope: CoroutineScope) : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<IjentDeployRemoteApi>()) {
      // The lambda builds a new implementation each time it runs, always wrapping the same scope
      // in ParentOfIjentScopes.
      IjentDeployRemoteApiImpl(ParentOfIjentScopes(scope))
    }
  }
}
