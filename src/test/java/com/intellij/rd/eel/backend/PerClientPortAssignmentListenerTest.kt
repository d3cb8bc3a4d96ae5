/*
 * Tests PerClientPortAssignmentListener on its own. One listener, for session and target port 5,
 * is subscribed on the application bus, and the test publishes state changes straight onto the
 * topic. The wait is wrapped in a Result, so each test can check either the port it resumed with
 * or the error. The tests expect only this session's port 5 with Assigned or FailedToAssign to
 * resume it, and expect the listener to disconnect its connection so later events no longer reach
 * it.
 */
package com.intellij.rd.eel.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientTcpDirectForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.Assigned
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PerClientPortAssignmentListenerTest {
  private val bus = ApplicationManager.getApplication().messageBus
  private val session = ClientAppSession()

  /**
   * UNDISPATCHED subscribes before async returns. Without it, runBlocking's single thread would
   * run every publish before the body started, and the wait would miss them all.
   */
  private fun CoroutineScope.waitForPort5() = async(start = CoroutineStart.UNDISPATCHED) {
    // runCatching turns a resumeWithException into a failed Result, so the error does not fail the
    // async.
    runCatching {
      suspendCancellableCoroutine { continuation ->
        val connection = bus.connect()
        connection.subscribe(PerClientPortListener.TOPIC, PerClientPortAssignmentListener(session, 5, connection, continuation))
      }
    }
  }

  /**
   * The stub bus calls each handler on the caller's thread, so every event has been handled by the
   * time publish returns.
   */
  private fun publish(session: ClientAppSession, port: Int, state: ServerSocketPortState) =
    bus.publish(PerClientPortListener.TOPIC) { it.stateChanged(session, ForwardedPort(port, PerClientTcpDirectForwarding()), state) }

  // A second event after the first settles would resume the continuation twice, and throw, were the
  // connection still subscribed.
  @Test
  fun onlyThisSessionsAssignedPortResumesAndDisconnects() = runBlocking {
    val waiting = waitForPort5()
    // A new ClientAppSession is a different session, because the class keeps identity equality.
    // The event must be ignored.
    publish(ClientAppSession(), 5, Assigned(1))
    publish(session, 6, Assigned(2))
    // NotAssigned is neither a port nor an error, so the wait goes on.
    publish(session, 5, ServerSocketPortState.NotAssigned)
    publish(session, 5, Assigned(7))
    // This reaches the listener only if it failed to disconnect after receiving 7.
    publish(session, 5, Assigned(8))
    assertEquals(7, waiting.await().getOrThrow())
  }

  @Test
  fun failedToAssignResumesWithTheErrorAndDisconnects() = runBlocking {
    val waiting = waitForPort5()
    publish(session, 5, ServerSocketPortState.FailedToAssign("refused"))
    publish(session, 5, Assigned(8))
    // The message names the target port 5 and carries the reason from FailedToAssign.
    assertEquals("Frontend failed to forward IJent port 5: refused", waiting.await().exceptionOrNull()?.message)
  }
}
