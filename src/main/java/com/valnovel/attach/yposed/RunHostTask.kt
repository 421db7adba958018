package com.valnovel.attach.yposed

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import java.io.File
import javax.inject.Inject

open class RunHostTask @Inject constructor(
    @Internal val rawApkFile: File,
    @Internal val signedApkFile: File
) : DefaultTask() {
    @TaskAction
    fun run() {
    }
}
