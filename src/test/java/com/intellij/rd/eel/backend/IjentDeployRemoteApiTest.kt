/*
 * Tests IjentDeployRemoteApiImpl by resolving it from a RemoteApiRegistry that
 * IjentDeployRemoteApiProvider fills, the same way the example's main does. JUnit 5 builds a fresh
 * instance for each test, so each test gets its own scope, registry and API, and the scope is
 * cancelled after the test. The tests check four things: the result describes this JVM and gives a
 * client port that relays to the agent; a live agent is reused and a dead one replaced; an agent
 * that exits at once fails with EOFException; and getForwardedClientPort follows forwarding states
 * that the test sets by hand.
 */
package com.intellij.rd.eel.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.UI
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.rd.eel.example.RemoteApiRegistry
import com.intellij.rd.eel.rpc.IjentConnectionResult
import com.intellij.rd.eel.rpc.IjentDeployRemoteApi
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PerClientTcpDirectForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.Assigned
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.FailedToAssign
import fleet.rpc.remoteApiDescriptor
import java.io.EOFException
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IjentDeployRemoteApiTest {
  private val scope = CoroutineScope(SupervisorJob())
  /**
   * The cast is needed because getForwardedClientPort is not part of IjentDeployRemoteApi. It
   * throws ClassCastException if the provider registers some other implementation.
   */
  private val api = RemoteApiRegistry().apply { with(IjentDeployRemoteApiProvider(scope)) { remoteApis() } }
    .resolve(remoteApiDescriptor<IjentDeployRemoteApi>()) as IjentDeployRemoteApiImpl

  /**
   * Waits for everything started in the provider's scope to end, so nothing from one test runs on
   * into the next.
   */
  @AfterEach
  fun endScope() = runBlocking { scope.coroutineContext.job.cancelAndJoin() }

  private fun echo(port: Int) = Socket(InetAddress.getLoopbackAddress(), port).use {
    it.getOutputStream().write("ping".toByteArray())
    // shutdownOutput sends end-of-stream, which lets the far side finish. readAllBytes then blocks
    // until the relay closes its side, so the call returns only the full reply.
    it.shutdownOutput()
    String(it.getInputStream().readAllBytes())
  }

  @Test
  fun deploysAndForwardsToTheAgent() = runBlocking {
    val result = api.deployIjent()
    // clientPort is copied from the result because the port is picked at random. Every other field
    // must match this JVM's os.name, os.arch and pid.
    assertEquals(IjentConnectionResult(result.clientPort, System.getProperty("os.name"), System.getProperty("os.arch"), ProcessHandle.current().pid()), result)
    assertEquals("ping", echo(result.clientPort))
  }

  @Test
  fun reusesALiveAgentAndRedeploysADeadOne() = runBlocking {
    val first = api.deployIjent().clientPort
    assertEquals(first, api.deployIjent().clientPort)
    // Kills every child process of the test JVM, not only the agent, and joins on each exit so the
    // next deploy finds the agent dead.
    ProcessHandle.current().children().forEach { it.destroyForcibly(); it.onExit().join() }
    val redeployed = api.deployIjent().clientPort
    assertNotEquals(first, redeployed)
    assertEquals("ping", echo(redeployed))
  }

  @Test
  fun agentExitingBeforeItsPortFails(): Unit = runBlocking {
    // The stub IjentExecFileProvider reads this JVM-wide property. /bin/true exits without
    // printing a port, so reading the port hits end-of-stream. The finally block puts the default
    // binary back for the other tests.
    System.setProperty("ijent.binary", "/bin/true")
    try {
      assertInstanceOf(EOFException::class.java, runCatching { api.deployIjent() }.exceptionOrNull())
    }
    finally {
      System.clearProperty("ijent.binary")
    }
  }

  @Test
  fun forwardedClientPortFollowsTheForwardingState() = runBlocking {
    // This is the same single-session manager that tryForwardPort adds to. Ports 2 and 3 get no
    // relay, and port 1 is never added, so its lookup gives null.
    val manager = PerClientPortForwardingManager.getInstance(ClientSessionsUtil.getCurrentSession(ApplicationManager.getApplication()))
    val failed = ForwardedPort(2, PerClientTcpDirectForwarding()).also(manager::addPort)
    val pending = ForwardedPort(3, PerClientTcpDirectForwarding()).also(manager::addPort)
    assertNull(api.getForwardedClientPort(1))

    withContext(Dispatchers.UI) { manager.setState(failed, FailedToAssign("refused")) }
    assertEquals("Frontend failed to forward IJent port: refused", runCatching { api.getForwardedClientPort(2) }.exceptionOrNull()?.message)

    // Both blocks run in queue order on the one Swing thread. The wait therefore starts while port
    // 3 is still NotAssigned, and it finishes only when the state becomes Assigned(4242).
    val waiting = async(Dispatchers.UI) { api.getForwardedClientPort(3) }
    withContext(Dispatchers.UI) { manager.setState(pending, Assigned(4242)) }
    assertEquals(4242, waiting.await())
  }
}
