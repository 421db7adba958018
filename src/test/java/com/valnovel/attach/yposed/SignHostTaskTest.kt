/*
 * Checks that signHost signs the unsigned release APK and writes the channel from walle.json into
 * it, that without walle.json it leaves the APK untouched, and that it fails when the raw APK is
 * missing.
 */
package com.valnovel.attach.yposed

import com.valnovel.example.loadProject
import com.valnovel.example.prepareExample
import com.valnovel.example.runTask
import com.valnovel.util.ToolBox
import org.gradle.api.GradleException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class SignHostTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * These are lazy because tmp.newFolder works only while the rule is active. JUnit builds a new
     * instance for each test, so each test prepares its own app.
     */
    private val app by lazy { prepareExample(tmp.newFolder("app")) }
    private val release by lazy { File(app, "build/outputs/apk/release") }
    private val signed by lazy { File(release, "app-release.apk") }

    /** The signed APK starts as an unsigned copy, so only signHost can make it verify. */
    private fun unsignedStart() = File(release, "app-release-unsigned.apk").copyTo(signed, overwrite = true)

    @Test
    fun signHostSignsTheRawApkAndKeepsTheChannel() {
        unsignedStart()
        runTask(loadProject(app), "signHost")
        // apksigner exits non-zero on a bad signature, and ToolBox.exec turns that into a
        // GradleException that fails the test.
        ToolBox.exec(arrayOf("apksigner", "verify", signed.path))
        // ISO-8859-1 maps each byte to one char, so a plain text search can find the channel JSON
        // inside the binary APK.
        assertTrue(signed.readText(Charsets.ISO_8859_1).contains("{\"channel\":\"example\"}"))
    }

    @Test
    fun withoutWalleJsonItStopsBeforeChannelAndSigning() {
        val before = unsignedStart().readBytes()
        // With walle.json gone, signHost must return without error and leave the file
        // byte-identical to the unsigned copy.
        File(release, "walle.json").delete()
        runTask(loadProject(app), "signHost")
        assertArrayEquals(before, signed.readBytes())
    }

    @Test
    fun missingRawApkFails() {
        File(release, "app-release-unsigned.apk").delete()
        val e = assertThrows(GradleException::class.java) { runTask(loadProject(app), "signHost") }
        assertTrue(e.message!!.contains("没有raw apk"))
    }
}
