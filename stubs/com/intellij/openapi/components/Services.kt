// Stand-in for the host IDE's service lookup: the application's one instance of a service class.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

suspend inline fun <reified T : Any> serviceAsync(): T = ApplicationManager.getApplication().getService(T::class.java)
