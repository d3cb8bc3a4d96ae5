// Stand-in for the host IDE's IJent support: the scope that IJent sessions live in, where the agent
// binary is, and the agent's command line.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class ParentOfIjentScopes(val scope: CoroutineScope)

class IjentExecFileProvider {
  /** The agent stand-in stubs/ijent, or the path in the system property ijent.binary where it is set. */
  fun getIjentBinary(platform: EelPlatform): Path = Path.of(System.getProperty("ijent.binary") ?: "stubs/ijent").toAbsolutePath()
}

/**
 * The agent listens on [deployInfo]'s host at a port of its choosing; with [writeOwnPnumFileToAllowPortWaiters]
 * it writes that port to its stdout for whoever waits for it.
 */
fun getIjentGrpcArgv(binaryPath: String, writeOwnPnumFileToAllowPortWaiters: Boolean, deployInfo: TcpDeployInfo): List<String> =
  listOf(binaryPath, "--host", deployInfo.host) + if (writeOwnPnumFileToAllowPortWaiters) listOf("--write-port") else listOf()
