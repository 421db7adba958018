/*
 * Shared Gradle plugin setup where subclasses add plugins, then the Android extension is filled
 * from root-project properties. apply runs addPlugins, sets SDK, build tools, optional NDK and
 * defaultConfig values, then calls onApply and finally enables AIDL.
 */
package com.valnovel.attach

import com.android.build.gradle.BaseExtension
import com.valnovel.util.PropUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class BasePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        addPlugins(project)
        // getByType throws if addPlugins registered no Android extension, so addPlugins must run
        // first.
        val baseExtension = project.extensions.getByType(BaseExtension::class.java)
        // Required values use !!, so a missing one throws NullPointerException.
        baseExtension.compileSdkVersion(PropUtils.getIntPropFromRoot(project.rootProject, "compileSdkVersion")!!)
        baseExtension.buildToolsVersion(PropUtils.getStrPropFromRoot(project.rootProject, "buildToolsVersion")!!)
        PropUtils.getStrPropFromRoot(project.rootProject, "ndkVersion")?.let { baseExtension.ndkVersion = it }
        baseExtension.defaultConfig {
            minSdk = PropUtils.getIntPropFromRoot(project.rootProject, "minSdkVersion")
            targetSdk = PropUtils.getIntPropFromRoot(project.rootProject, "targetSdkVersion")
            versionCode = PropUtils.getIntPropFromRoot(project.rootProject, "versionCode")!!
            versionName = PropUtils.getStrPropFromRoot(project.rootProject, "versionName")!!
            testInstrumentationRunner("androidx.test.runner.AndroidJUnitRunner")
        }

        onApply(project)

        // Set after onApply, so a subclass cannot disable AIDL there.
        baseExtension.buildFeatures.aidl = true
    }

    abstract fun addPlugins(project: Project)

    abstract fun onApply(project: Project)

}
