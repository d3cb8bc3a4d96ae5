// Stand-in for the host IDE's client sessions: one local client session for the application.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientAppSession

object ClientSessionsUtil {
  private val localSession = ClientAppSession()

  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSession = localSession
}
