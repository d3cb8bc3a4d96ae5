// Stand-in for the host IDE's description of where a TCP-served IJent listens.
package com.intellij.platform.ijent.tcp

import java.net.InetAddress

sealed interface TcpDeployInfo {
  val host: String

  /** The agent picks its own port on [host]. */
  data class RandomPort(override val host: String) : TcpDeployInfo

  companion object {
    fun localRandom(): RandomPort = RandomPort(InetAddress.getLoopbackAddress().hostAddress)
  }
}
