/*
 * Launches the IJent binary for a random-port TCP deployment, building its argv from the deploy
 * info with standard input, output and error all piped.
 */
package com.intellij.rd.eel.backend

import com.intellij.platform.ijent.getIjentGrpcArgv
import com.intellij.platform.ijent.tcp.TcpDeployInfo

import java.nio.file.Path

internal fun startIjentProcess(binaryPath: Path, deployInfo: TcpDeployInfo.RandomPort): Process {
  val command = getIjentGrpcArgv(
    binaryPath.toString(),
    writeOwnPnumFileToAllowPortWaiters = true,
    deployInfo = deployInfo,
  ).toList()

  // All three streams are piped rather than inherited, so the caller can write to and read from
  // the process through the returned Process.
  return ProcessBuilder(command)
    .redirectInput(ProcessBuilder.Redirect.PIPE)
    .redirectOutput(ProcessBuilder.Redirect.PIPE)
    .redirectError(ProcessBuilder.Redirect.PIPE)
    .start()
}
