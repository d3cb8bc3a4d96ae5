// Stand-in for the host IDE's IJent support: its scope, the agent binary and its command line.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class ParentOfIjentScopes(val scope: CoroutineScope)

class IjentExecFileProvider {
  fun getIjentBinary(platform: EelPlatform): Path = Path.of(System.getProperty("ijent.binary") ?: "stubs/ijent").toAbsolutePath()
}

/** The agent listens on [deployInfo]'s host and, with [writeOwnPnumFileToAllowPortWaiters], writes its port to stdout. */
fun getIjentGrpcArgv(binaryPath: String, writeOwnPnumFileToAllowPortWaiters: Boolean, deployInfo: TcpDeployInfo): List<String> =
  listOf(binaryPath, "--host", deployInfo.host) + if (writeOwnPnumFileToAllowPortWaiters) listOf("--write-port") else listOf()
