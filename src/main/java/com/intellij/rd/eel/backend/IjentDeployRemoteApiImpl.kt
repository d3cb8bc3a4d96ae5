/*
 * Starts a local IJent process, reuses it while its process is alive, and makes its TCP port
 * reachable from the current client session through port forwarding. deployIjent first gets or
 * deploys the process, then finds an existing per-client direct forwarding for that port or
 * requests one, and waits on the UI dispatcher until the client side reports an assigned port. One
 * mutex guards both deployment and forwarding, and each path checks without the lock before
 * checking again under it. The result pairs the client port with the local OS name, architecture
 * and this JVM's process id.
 */
package com.intellij.rd.eel.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.UI
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.eel.getArchName
import com.intellij.platform.eel.getOsName
import com.intellij.platform.eel.provider.getLocalEel
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.spi.IjentSessionProcessMediator
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import com.intellij.rd.eel.rpc.IjentConnectionResult
import com.intellij.rd.eel.rpc.IjentDeployRemoteApi
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IjentDeployRemoteApiImpl(private val scope: ParentOfIjentScopes) : IjentDeployRemoteApi {

    /**
     * Shared by getOrDeployIjent and getClientPortOrForward, so concurrent callers never start two
     * processes or request the same forwarding twice, and a deploy and a forward never run at
     * once.
     */
    private val mutex = Mutex()

    /**
     * Volatile so the unlocked fast-path read sees a state published by another coroutine inside
     * the lock; it is only replaced under the mutex, when it is absent or its process has died.
     */
    @Volatile
    private var cachedState: DeploymentState? = null

    override suspend fun deployIjent(): IjentConnectionResult {
        val state = getOrDeployIjent()
        val clientPort = getClientPortOrForward(state.ijentPort)
        val platform = getLocalEel().platform
        return IjentConnectionResult(
            clientPort,
            getOsName(platform),
            getArchName(platform),
            ProcessHandle.current().pid(),
        )
    }

    /**
     * Double-checked: the first check skips the lock while a live process exists, and the second,
     * under the lock, returns the state another caller deployed while this one was waiting.
     */
    private suspend fun getOrDeployIjent(): DeploymentState {
        cachedState?.let {
            if (it.mediator.process.isAlive) {
                return it
            }
        }

        return mutex.withLock {
            cachedState?.let {
                if (it.mediator.process.isAlive) {
                    return@withLock it
                }
            }

            doDeploy().also { cachedState = it }
        }
    }

    private suspend fun doDeploy(): DeploymentState {
        val localPlatform = getLocalEel().platform
        val ijentBinary = serviceAsync<IjentExecFileProvider>().getIjentBinary(localPlatform)
        val deployInfo = TcpDeployInfo.localRandom()
        // Starting the process blocks, so it runs on the IO dispatcher.
        val ijentDeployProcess = withContext(Dispatchers.IO) { startIjentProcess(ijentBinary, deployInfo) }
        val mediator = IjentSessionProcessMediator.create(scope, ijentDeployProcess, "rd-eel-ijent")

        // If the process does not report its port within 30 seconds, TimeoutCancellationException
        // propagates out of deployIjent and cachedState is left unchanged.
        val ijentPort = withTimeout(30.seconds) { readIjentPort(ijentDeployProcess) }

        LOG.info("IJent started on port $ijentPort")
        return DeploymentState(mediator, ijentPort)
    }

    private suspend fun getClientPortOrForward(ijentPort: Int): Int {
        getForwardedClientPort(ijentPort)?.let { return it }

        return mutex.withLock {
            getForwardedClientPort(ijentPort) ?: forwardIjentPort(ijentPort)
        }
    }

    /**
     * Runs on the UI dispatcher with any modality because findForwardedPortConfiguration and
     * getClientPort require the EDT. Returns null only when no matching forwarding exists; a
     * forwarding whose client port is not yet assigned is waited on for up to 15 seconds.
     */
    internal suspend fun getForwardedClientPort(ijentPort: Int): Int? {
        return withContext(Dispatchers.UI + ModalityState.any().asContextElement()) {
            findForwardedPortConfiguration(ijentPort)?.let { portConfig ->
                portConfig.getClientPort() ?: run {
                    // The port is configured but the client side has not been assigned yet
                    awaitPortForwardedToClientWithTimeout(ijentPort)
                }
            }
        }
    }

    private suspend fun forwardIjentPort(ijentPort: Int): Int {
        val forwardResult = GlobalPortForwardingManager.getInstance().tryForwardPort(ijentPort, PortType.NON_USER_TCP)
        // Any result other than Success throws IllegalStateException carrying that result, so no
        // wait is started.
        check(forwardResult is PortForwardingResult.Success) { "Failed to forward IJent port $ijentPort: $forwardResult" }
        return awaitPortForwardedToClientWithTimeout(ijentPort)
    }

    /**
     * Turns the timeout into an IllegalStateException through error, so callers see a failure
     * instead of a cancellation.
     */
    private suspend fun awaitPortForwardedToClientWithTimeout(portNumber: Int): Int {
        try {
            return withTimeout(15.seconds) {
                awaitPortForwardedToClient(portNumber)
            }
        }
        catch (_: TimeoutCancellationException) {
            error("Failed to forward IJent port $portNumber within 15 seconds")
        }
    }

    private suspend fun awaitPortForwardedToClient(portNumber: Int): Int {
        return withContext(Dispatchers.UI + ModalityState.any().asContextElement()) {
            findForwardedPortConfiguration(portNumber)?.getClientPort()?.let { return@withContext it }
            val curSession = ClientSessionsUtil.getCurrentSession(ApplicationManager.getApplication())
            // Wait for the port listener to report the client port
            suspendCancellableCoroutine { continuation ->
                findForwardedPortConfiguration(portNumber)?.getClientPort()?.let {
                    continuation.resume(it)
                    return@suspendCancellableCoroutine
                }

                val connection = ApplicationManager.getApplication().messageBus.connect()
                // Registered before subscribing, so a cancellation, such as the 15-second timeout,
                // reaches ConnectionDisconnectHandler with this connection.
                continuation.invokeOnCancellation(ConnectionDisconnectHandler(connection))
                connection.subscribe(PerClientPortListener.TOPIC, PerClientPortAssignmentListener(curSession, portNumber, connection, continuation))
            }
        }
    }

    @RequiresEdt
    private fun findForwardedPortConfiguration(portNumber: Int): PortConfiguration.PerClientTcpDirectForwarding? {
        val session = ClientSessionsUtil.getCurrentSession(ApplicationManager.getApplication())
        // Searches only the current session's direct ports for the first one with this target port
        // and a per-client TCP direct forwarding configuration; the cast below is therefore null
        // only when nothing matched.
        val portState = PerClientPortForwardingManager.getInstance(session).getPorts(PortDirectionType.DIRECT)
            .find {
                it.targetPortNumber == portNumber && it.configuration is PortConfiguration.PerClientTcpDirectForwarding
            }
        return portState?.configuration as? PortConfiguration.PerClientTcpDirectForwarding
    }

    @RequiresEdt
    private fun PortConfiguration.PerClientTcpForwarding.getClientPort(): Int? {
        // Assigned yields the client-side port, NotAssigned yields null so callers wait, and
        // FailedToAssign throws with the frontend's reason, ending either the lookup or the wait.
        return when (val portState = getServerSocketPortState()) {
            is ServerSocketPortState.Assigned -> portState.port
            is ServerSocketPortState.FailedToAssign -> {
                error("Frontend failed to forward IJent port: ${portState.reason}")
            }
            ServerSocketPortState.NotAssigned -> null
        }
    }

    /**
     * Holds the mediator, whose process liveness decides whether the deployment is reused,
     * together with the port that process reported.
     */
    private class DeploymentState(
        val mediator: IjentSessionProcessMediator,
        val ijentPort: Int,
    )

    companion object {
        private val LOG = logger<IjentDeployRemoteApiImpl>()
    }
}
