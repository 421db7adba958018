/*
 * Keeps host app settings in hostapp.properties under hostAppDir. The file is loaded once on first
 * use and fully rewritten on each setProp, and the plugin file names and device paths are derived
 * from the HOST_PKG entry.
 */
package com.valnovel.attach.util

import java.io.File
import java.util.Properties

object HostAppPropUtils {
    var hostAppDir: File? = null

    val hostAppPropertiesFile by lazy {
        File(hostAppDir, "hostapp.properties")
    }

    private val hostAppProperties by lazy {
        Properties().apply {
            // A missing file leaves the set empty, so getProp, getStrProp and getIntProp return
            // null.
            if (hostAppPropertiesFile.exists()) {
                hostAppPropertiesFile.bufferedReader().use { reader ->
                    load(reader)
                }
            }
        }
    }

    fun setProp(prop: String, value: Any?) {
        hostAppProperties.setProperty(prop, value?.toString())
        hostAppPropertiesFile.outputStream().use {
            hostAppProperties.store(it, "update")
        }
    }

    fun <T> getProp(prop: String): T? {
        return hostAppProperties.getProperty(prop) as? T
    }

    fun getStrProp(prop: String): String? {
        return getProp<String>(prop)
    }

    // Properties hold strings only, so the stored value is parsed
    fun getIntProp(prop: String): Int? {
        return getProp<String>(prop)?.toIntOrNull()
    }

    val publishToDir: String = "/sdcard"

    val pluginName: String by lazy {
        // This is computed once, so a later change to HOST_PKG is not picked up. For example,
        // HOST_PKG a.b.c gives a_b_c_plugin, so pluginDexPath is /sdcard/a_b_c_plugin.dex.
        getProp<String>("HOST_PKG")?.replace(".", "_") + "_plugin"
    }

    val pluginDexPath: String by lazy {
        "$publishToDir/${pluginName}.dex"
    }

    val pluginSoPath: String by lazy {
        "$publishToDir/arm64-v8a/lib${pluginName}.so"
    }
}
