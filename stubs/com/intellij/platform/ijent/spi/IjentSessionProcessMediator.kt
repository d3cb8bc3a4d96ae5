// Stand-in for the host IDE's owner of an IJent process: logs its stderr, destroys it with the scope.
package com.intellij.platform.ijent.spi

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.ijent.ParentOfIjentScopes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

class IjentSessionProcessMediator private constructor(val process: Process) {
  companion object {
    private val LOG = logger<IjentSessionProcessMediator>()

    fun create(parentScope: ParentOfIjentScopes, process: Process, ijentLabel: String): IjentSessionProcessMediator {
      parentScope.scope.launch(Dispatchers.IO) {
        process.errorStream.bufferedReader().forEachLine { LOG.info("$ijentLabel: $it") }
      }
      parentScope.scope.launch {
        try {
          awaitCancellation()
        }
        finally {
          process.destroy()
        }
      }
      return IjentSessionProcessMediator(process)
    }
  }
}
