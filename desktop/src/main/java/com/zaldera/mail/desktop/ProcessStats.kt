package com.zaldera.mail.desktop

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

/** Milisegundos desde que arrancó la JVM de la app. */
internal fun startAppSince(): Long =
    System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().startTime

/** Memoria residente del proceso en MB (`VmRSS` de `/proc/self/status`); -1 si no se puede leer. */
internal fun rssMb(): Long = runCatching {
    Files.readAllLines(Path.of("/proc/self/status"))
        .first { it.startsWith("VmRSS:") }
        .split(Regex("\\s+"))[1].toLong() / 1024
}.getOrDefault(-1L)
