package com.valnovel.example

import java.io.File

/** Copies the example app folder into dir, with changes to its gradle.properties. */
fun copyExample(dir: File, changes: Map<String, String?> = emptyMap()): File {
    File("example/app").copyRecursively(dir, overwrite = true)
    val props = File(dir, "gradle.properties")
    val kept = props.readLines().filter { line -> line.substringBefore('=') !in changes }
    props.writeText((kept + changes.filterValues { it != null }.map { "${it.key}=${it.value}" }).joinToString("\n"))
    return dir
}
