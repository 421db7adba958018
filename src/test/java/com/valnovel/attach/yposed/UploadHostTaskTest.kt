/*
 * Runs uploadHost against a local UploadReceiver on a free port and checks what reached it. For
 * p_py that is the form fields and the APK, unchanged. A non-200 answer must fail with the
 * response body, and p_self_host must send nothing.
 */
package com.valnovel.attach.yposed

import com.valnovel.attach.AttachExtension
import com.valnovel.attach.UploadExtension
import com.valnovel.example.copyExample
import com.valnovel.example.loadProject
import com.valnovel.example.runTask
import org.gradle.api.plugins.ExtensionAware
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import upload.UploadReceiver
import java.io.File
import java.net.ServerSocket
import java.util.Properties

class UploadHostTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val received by lazy { tmp.newFolder("received") }
    /**
     * These bytes become the release APK and are compared byte for byte against what the receiver
     * saved.
     */
    private val apkBytes = byteArrayOf(0x50, 0x4b, 0, 1, 2, 13, 10, 0xff.toByte())

    /** Runs uploadHost against a receiver answering status, with the upload extension set as the DSL would. */
    private fun upload(platform: String, status: Int = 200) {
        val app = copyExample(tmp.newFolder("app"))
        File(app, "build/outputs/apk/release").apply { mkdirs() }.resolve("app-release.apk").writeBytes(apkBytes)
        // Port 0 lets the OS pick a free port. The socket is closed right away so the receiver can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val server = UploadReceiver.start(port, received, status)
        try {
            val project = loadProject(app)
            val attach = project.extensions.getByType(AttachExtension::class.java) as ExtensionAware
            // The extension is set after the plugin is applied and before the task runs, as a
            // build script's DSL block would.
            attach.extensions.getByType(UploadExtension::class.java).apply {
                this.platform = platform
                url = "http://localhost:$port/upload"
                map = mapOf("app" to "example")
            }
            runTask(project, "uploadHost")
        } finally {
            // The receiver is stopped in finally, so a failing upload still frees its port.
            server.stop(0)
        }
    }

    @Test
    fun pyUploadDeliversFieldsAndFile() {
        upload("p_py")
        val fields = Properties().apply { File(received, "fields.properties").reader().use { load(it) } }
        // "group" is never set by the test, so the task must add it. "app" comes from the
        // extension's map.
        assertEquals(mapOf("group" to "hostApp", "app" to "example"), fields.toMap())
        assertArrayEquals(apkBytes, File(received, "app-release.apk").readBytes())
    }

    @Test
    fun non200AnswerFailsWithTheBody() {
        // With status 500 the receiver answers "refused with 500", and the task must fail with
        // that body after its own prefix.
        val e = assertThrows(IllegalStateException::class.java) { upload("p_py", 500) }
        assertEquals("上传失败：refused with 500", e.message)
    }

    @Test
    fun selfHostSendsNothing() {
        upload("p_self_host")
        // The receiver writes fields.properties on every request, so its absence shows that no
        // request was made.
        assertFalse(File(received, "fields.properties").exists())
    }
}
