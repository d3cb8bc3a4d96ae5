// Stand-in for the host IDE's access to the local machine: its platform, read from os.name and os.arch.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelPlatform

object LocalEel {
  val platform = EelPlatform(System.getProperty("os.name"), System.getProperty("os.arch"))
}

fun getLocalEel(): LocalEel = LocalEel
