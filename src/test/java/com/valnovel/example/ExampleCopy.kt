package com.valnovel.example

import com.valnovel.util.ToolBox
import java.io.File

/** Copies the example app folder into dir, with changes to its gradle.properties. */
fun copyExample(dir: File, changes: Map<String, String?> = emptyMap()): File {
    // Only the committed files: not the keystore, local.properties or what a run left.
    File("example/app").listFiles { f -> f.isFile && f.extension != "jks" && f.name != "local.properties" }!!
        .forEach { it.copyTo(File(dir, it.name)) }
    val props = File(dir, "gradle.properties")
    val kept = props.readLines().filter { line -> line.substringBefore('=') !in changes }
    props.writeText((kept + changes.filterValues { it != null }.map { "${it.key}=${it.value}" }).joinToString("\n"))
    return dir
}

/** Copies the example app folder into dir and makes its inputs with example/prepare. */
fun prepareExample(dir: File): File {
    ToolBox.exec(arrayOf("bash", "example/prepare", copyExample(dir).path))
    return dir
}
