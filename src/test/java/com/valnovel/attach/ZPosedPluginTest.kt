/*
 * Tests that applying the plugin to a copy of the example app, through loadProject, fills the
 * Android extension from the root gradle.properties values. They also check that a required
 * property cannot be removed while optional ones can. Each test works in its own TemporaryFolder
 * subfolder, so the copies never share files.
 */
package com.valnovel.attach

import com.android.build.gradle.AppExtension
import com.valnovel.example.copyExample
import com.valnovel.example.loadProject
import org.gradle.api.plugins.ExtensionAware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ZPosedPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun applyConfiguresAndroidFromRootProperties() {
        val dir = copyExample(tmp.newFolder("app"))
        val project = loadProject(dir)
        val android = project.extensions.getByType(AppExtension::class.java)
        assertEquals("android-33", android.compileSdkVersion)
        assertEquals("33.0.2", android.buildToolsVersion)
        with(android.defaultConfig) {
            assertEquals(24, minSdk)
            assertEquals(33, targetSdk)
            assertEquals(1, versionCode)
            assertEquals("1.0", versionName)
            assertEquals("androidx.test.runner.AndroidJUnitRunner", testInstrumentationRunner)
        }
        assertEquals(true, android.buildFeatures.aidl)
        val signing = android.signingConfigs.getByName("debugSigningConfig")
        // copyExample leaves out .jks files, so the keystore need not exist. File equality
        // compares paths only, so this checks where the store is looked for.
        assertEquals(File(dir, "debug.jks"), signing.storeFile)
        assertEquals("android", signing.storePassword)
        assertEquals("debug", signing.keyAlias)
        assertEquals("android", signing.keyPassword)
        // Both build types must hold the very same signing config, the one named
        // debugSigningConfig.
        assertEquals(signing, android.buildTypes.getByName("debug").signingConfig)
        assertEquals(signing, android.buildTypes.getByName("release").signingConfig)
        val attach = project.extensions.getByType(AttachExtension::class.java)
        assertNotNull((attach as ExtensionAware).extensions.getByType(UploadExtension::class.java))
    }

    @Test
    fun optionalPropertiesMayBeAbsentRequiredMayNot() {
        // A null value in changes drops the key from gradle.properties altogether, so minSdk stays
        // unset rather than taking a default.
        val noOptional = copyExample(tmp.newFolder("optional"), mapOf("ndkVersion" to null, "minSdkVersion" to null))
        assertEquals(null, loadProject(noOptional).extensions.getByType(AppExtension::class.java).defaultConfig.minSdk)
        val withNdk = copyExample(tmp.newFolder("ndk"), mapOf("ndkVersion" to "25.1.8937393"))
        assertEquals("25.1.8937393", loadProject(withNdk).extensions.getByType(AppExtension::class.java).ndkVersion)
        val noVersionName = copyExample(tmp.newFolder("required"), mapOf("versionName" to null))
        // Without versionName the plugin must fail. The NullPointerException may be wrapped, so
        // the test walks the cause chain and accepts it at any depth.
        try {
            loadProject(noVersionName)
            fail("applied without versionName")
        } catch (e: Exception) {
            assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it is NullPointerException })
        }
    }
}
