/*
 * Gradle task that installs the signed APK on a connected device through adb, then starts the host
 * app from its launcher entry; the adb path is built from sdk.dir in local.properties.
 */
package com.valnovel.attach.yposed

import com.valnovel.attach.util.HostAppPropUtils
import com.valnovel.util.ToolBox
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.jetbrains.kotlin.konan.properties.propertyString
import java.io.File
import java.util.Properties
import javax.inject.Inject

open class RunHostTask @Inject constructor(
    @Internal val rawApkFile: File,
    @Internal val signedApkFile: File
) : DefaultTask() {
    /** Installs signedApkFile with adb (sdk.dir of local.properties), then launches HOST_PKG. */
    @TaskAction
    fun run() {
        val localProperties = Properties().apply {
            File(project.rootDir, "local.properties").takeIf { it.exists() }?.bufferedReader()?.use { load(it) }
        }
        val adb = localProperties.propertyString("sdk.dir") + "/platform-tools/" + if (ToolBox.isWindows()) "adb.exe" else "adb"
        ToolBox.exec(arrayOf(adb, "install", "-r", signedApkFile.absolutePath))
        // Throws a NullPointerException if HOST_PKG is not set, and by then the install has
        // already run.
        val hostPkg = HostAppPropUtils.getStrProp("HOST_PKG")!!
        // monkey with the LAUNCHER category and an event count of 1 opens the package once.
        ToolBox.exec(arrayOf(adb, "shell", "monkey", "-p", hostPkg, "-c", "android.intent.category.LAUNCHER", "1"))
    }
}
