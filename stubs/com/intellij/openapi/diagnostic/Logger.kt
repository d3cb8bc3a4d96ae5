// Stand-in for the host IDE's logger factory: hands on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Logger

inline fun <reified T : Any> logger(): Logger = Logger.getLogger(T::class.java.name)
