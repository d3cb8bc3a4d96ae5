// Stand-in for the host IDE's state of a client-side socket that a forwarding opens.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed interface ServerSocketPortState {
  data object NotAssigned : ServerSocketPortState

  data class Assigned(val port: Int) : ServerSocketPortState

  data class FailedToAssign(val reason: String) : ServerSocketPortState
}
