/*
 * Blocks on the IO dispatcher until two bytes arrive on the process stdout, and returns them as a
 * big-endian port number.
 */
package com.intellij.rd.eel.backend

import java.io.DataInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readIjentPort(process: Process): Int = withContext(Dispatchers.IO) {
  DataInputStream(process.inputStream).readUnsignedShort()
}
