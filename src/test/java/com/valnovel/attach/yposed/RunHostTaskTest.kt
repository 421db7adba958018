/*
 * Runs the host tasks on a project built from the example app. runHost must install the release
 * APK under HOST_PKG and must fail for a package that has no APK. uninstallHost is only checked
 * for the line it prints.
 */
package com.valnovel.attach.yposed

import com.valnovel.attach.util.HostAppPropUtils
import com.valnovel.example.copyExample
import com.valnovel.example.loadProject
import com.valnovel.example.prepareExample
import com.valnovel.example.runTask
import org.gradle.api.GradleException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class RunHostTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun runHostInstallsAndLaunchesHostPkgOnly() {
        val app = prepareExample(tmp.newFolder("app"))
        // The device folder lives under TMPDIR or /tmp. The APK is deleted first so the later byte
        // comparison proves that this run installed it.
        val installed = File(System.getenv("TMPDIR") ?: "/tmp", "adb-stand-in-device/com.example.host.apk")
        installed.delete()
        val project = loadProject(app)
        runTask(project, "runHost")
        assertArrayEquals(File(app, "build/outputs/apk/release/app-release.apk").readBytes(), installed.readBytes())
        // HostAppPropUtils is static state, so this change reaches the same project's next
        // runHost, which must then throw.
        HostAppPropUtils.setProp("HOST_PKG", "com.example.absent")
        assertThrows(GradleException::class.java) { runTask(project, "runHost") }
    }

    @Test
    fun uninstallHostLogsItsLine() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is swapped so the task's println can be captured. It is restored in
        // finally, so later tests keep the real stream even if the task throws.
        System.setOut(PrintStream(out, true))
        try {
            runTask(loadProject(copyExample(tmp.newFolder("app"))), "uninstallHost")
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("uninstall"))
    }
}
