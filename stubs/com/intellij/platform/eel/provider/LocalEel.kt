// Stand-in for the host IDE's access to the local machine: its platform, read from os.name and os.arch.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelPlatform

class LocalEel internal constructor() {
  val platform = EelPlatform(System.getProperty("os.name"), System.getProperty("os.arch"))
}

private val localEel = LocalEel()

fun getLocalEel(): LocalEel = localEel
