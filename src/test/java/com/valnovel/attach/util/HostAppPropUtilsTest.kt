/*
 * Checks that setProp persists each value to hostapp.properties in hostAppDir as a string, that
 * the typed getters read it back, and that the plugin paths are derived from HOST_PKG.
 */
package com.valnovel.attach.util

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.Properties

class HostAppPropUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun setPropPersistsAndPluginPathsFollowHostPkg() {
        val dir = tmp.newFolder()
        // hostAppDir is shared static state, so it is pointed at the temporary folder before any
        // setProp writes.
        HostAppPropUtils.hostAppDir = dir
        HostAppPropUtils.setProp("HOST_PKG", "com.a.b")
        HostAppPropUtils.setProp("PORT", 8080)
        val saved = Properties().apply { File(dir, "hostapp.properties").reader().use { load(it) } }
        assertEquals(mapOf("HOST_PKG" to "com.a.b", "PORT" to "8080"), saved.toMap())
        assertEquals("com.a.b", HostAppPropUtils.getStrProp("HOST_PKG"))
        assertEquals(8080, HostAppPropUtils.getIntProp("PORT"))
        // Worked example: HOST_PKG "com.a.b" becomes "com_a_b_plugin", and that name then fills
        // both the /sdcard dex path and the arm64-v8a .so path.
        assertEquals("com_a_b_plugin", HostAppPropUtils.pluginName)
        assertEquals("/sdcard/com_a_b_plugin.dex", HostAppPropUtils.pluginDexPath)
        assertEquals("/sdcard/arm64-v8a/libcom_a_b_plugin.so", HostAppPropUtils.pluginSoPath)
    }
}
