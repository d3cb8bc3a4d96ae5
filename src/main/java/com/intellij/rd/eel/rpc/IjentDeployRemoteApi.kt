package com.intellij.rd.eel.rpc

/**
 * Deploys IJent on the backend machine and returns how a client reaches it.
 */
interface IjentDeployRemoteApi {
  /**
   * The tests check that repeat calls give the same port while the agent lives.
   */
  suspend fun deployIjent(): IjentConnectionResult
}

/**
 * The client-side port forwarded to IJent, with the backend's OS and architecture names and its pid.
 */
data class IjentConnectionResult(
  val clientPort: Int,
  val osName: String,
  val archName: String,
  val backendPid: Long,
)
