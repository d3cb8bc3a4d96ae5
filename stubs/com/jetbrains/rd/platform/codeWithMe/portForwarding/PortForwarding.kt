// Stand-in for the host IDE's port forwarding to the client, whose part tryForwardPort also plays.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.UI
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers

enum class PortType { NON_USER_TCP }

enum class PortDirectionType { DIRECT }

sealed interface PortForwardingResult {
  data object Success : PortForwardingResult
}

sealed class PortConfiguration {
  abstract class PerClientTcpForwarding : PortConfiguration() {
    @Volatile
    internal var state: ServerSocketPortState = ServerSocketPortState.NotAssigned

    fun getServerSocketPortState(): ServerSocketPortState = state
  }

  class PerClientTcpDirectForwarding : PerClientTcpForwarding()
}

class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration)

interface PerClientPortListener {
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)

  companion object {
    @JvmField
    val TOPIC = Topic<PerClientPortListener>()
  }
}

class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  private val ports = CopyOnWriteArrayList<ForwardedPort>()

  fun getPorts(direction: PortDirectionType): List<ForwardedPort> = ports.toList()

  internal fun addPort(port: ForwardedPort) {
    ports += port
  }

  /** Called on the UI dispatcher. */
  internal fun setState(port: ForwardedPort, state: ServerSocketPortState) {
    (port.configuration as PortConfiguration.PerClientTcpForwarding).state = state
    ApplicationManager.getApplication().messageBus.publish(PerClientPortListener.TOPIC) { it.stateChanged(session, port, state) }
  }

  companion object {
    private val managers = ConcurrentHashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      managers.computeIfAbsent(session, ::PerClientPortForwardingManager)
  }
}

class GlobalPortForwardingManager {
  fun tryForwardPort(port: Int, type: PortType): PortForwardingResult {
    val manager = PerClientPortForwardingManager.getInstance(ClientSessionsUtil.getCurrentSession(ApplicationManager.getApplication()))
    val forwardedPort = ForwardedPort(port, PortConfiguration.PerClientTcpDirectForwarding())
    manager.addPort(forwardedPort)
    Dispatchers.UI.dispatch(EmptyCoroutineContext, Runnable {
      val state = try {
        ServerSocketPortState.Assigned(openRelay(port))
      }
      catch (e: IOException) {
        ServerSocketPortState.FailedToAssign(e.toString())
      }
      manager.setState(forwardedPort, state)
    })
    return PortForwardingResult.Success
  }

  private fun openRelay(targetPort: Int): Int {
    val loopback = InetAddress.getLoopbackAddress()
    val server = ServerSocket(0, 50, loopback)
    thread(isDaemon = true) {
      while (true) {
        val client = server.accept()
        val target = try {
          Socket(loopback, targetPort)
        }
        catch (_: IOException) {
          client.close()
          continue
        }
        pipe(client, target)
        pipe(target, client)
      }
    }
    return server.localPort
  }

  private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
    try {
      from.getInputStream().transferTo(to.getOutputStream())
      to.shutdownOutput()
    }
    catch (_: IOException) {
      from.close()
      to.close()
    }
  }

  companion object {
    fun getInstance(): GlobalPortForwardingManager =
      ApplicationManager.getApplication().getService(GlobalPortForwardingManager::class.java)
  }
}
