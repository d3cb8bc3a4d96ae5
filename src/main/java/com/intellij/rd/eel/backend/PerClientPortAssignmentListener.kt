/*
 * Turns frontend port-forwarding state callbacks into the result of a suspended coroutine that
 * waits for one IJent port. The coroutine belongs to one client session. Events for another
 * session, another target port, or any configuration other than per-client direct TCP forwarding
 * are ignored. On a final state the listener disconnects its own bus connection and then resumes
 * the waiter, either with the assigned port or with an exception.
 */
package com.intellij.rd.eel.backend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class PerClientPortAssignmentListener(
  private val curSession: ClientAppSession,
  private val portNumber: Int,
  private val connection: MessageBusConnection,
  private val continuation: CancellableContinuation<Int>,
) : PerClientPortListener {

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    val portConfiguration = port.configuration
    if (session == curSession && port.targetPortNumber == portNumber && portConfiguration is PortConfiguration.PerClientTcpDirectForwarding) {
      when (newState) {
        is ServerSocketPortState.Assigned -> {
          // Disconnecting before resuming stops later port events from reaching this listener,
          // because resuming a continuation twice throws.
          connection.disconnect()
          // Resumes the waiter with newState.port, the port reported as assigned, not with
          // portNumber.
          continuation.resume(newState.port)
        }
        is ServerSocketPortState.FailedToAssign -> {
          connection.disconnect()
          continuation.resumeWithException(IllegalStateException(
            "Frontend failed to forward IJent port $portNumber: ${newState.reason}"))
        }
        // Still pending, so the listener keeps waiting and the continuation stays suspended.
        ServerSocketPortState.NotAssigned -> Unit
      }
    }
  }
}
