// Stand-in for the host IDE's description of a machine's platform.
package com.intellij.platform.eel

class EelPlatform(val osName: String, val archName: String)

fun getOsName(platform: EelPlatform): String = platform.osName

fun getArchName(platform: EelPlatform): String = platform.archName
