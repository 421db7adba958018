package com.valnovel.example

import com.valnovel.attach.ZPosedPlugin
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess

/**
 * The start: does Gradle's part for one app module folder and no more. It builds the project with
 * ProjectBuilder, loads the folder's gradle.properties as the root project's properties, applies
 * the plugin by its id, evaluates the folder's build.gradle when there is one, and runs each named
 * task's actions in order, as `gradle <task>` would.
 */
fun loadProject(dir: File): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
    Properties().apply {
        File(dir, "gradle.properties").takeIf { it.exists() }?.reader()?.use { load(it) }
    }.forEach { (key, value) -> project.extensions.extraProperties.set(key as String, value) }
    project.pluginManager.apply(ZPosedPlugin.TAG)
    File(dir, "build.gradle").takeIf { it.exists() }?.let { project.apply(mapOf("from" to it)) }
    return project
}

fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    task.actions.forEach { it.execute(task) }
}

fun main(args: Array<String>) {
    // Gradle's services keep a non-daemon thread alive, so the exit is explicit.
    val ran = runCatching {
        val project = loadProject(File(args[0]).absoluteFile)
        args.drop(1).forEach { runTask(project, it) }
    }.onFailure { it.printStackTrace() }
    exitProcess(if (ran.isSuccess) 0 else 1)
}
