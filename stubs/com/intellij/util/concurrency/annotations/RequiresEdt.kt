// Stand-in for the host IDE's annotation: marks code that runs on the event dispatch thread.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresEdt
