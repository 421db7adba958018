/*
 * Gradle task whose only action passes the string "uninstall" to P.info.
 */
package com.valnovel.attach.yposed

import com.jamesfchen.P
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class UninstallHostTask : DefaultTask() {
    @TaskAction
    fun uninstall() {
        P.info("uninstall")
    }
}
