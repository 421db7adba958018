/*
 * Configures an Android application module as a host app. It points the shared host property store
 * at the root project, adds an attach DSL extension with a nested upload block, signs both debug
 * and release builds with one signing config read from root properties, and registers four tasks
 * in the zposed group. The tasks are given fixed file paths under the release APK output directory
 * instead of looking them up, so those paths must match what the release build writes.
 */
package com.valnovel.attach

import com.android.build.gradle.AppExtension
import com.valnovel.attach.util.HostAppPropUtils
import com.valnovel.attach.yposed.RunHostTask
import com.valnovel.attach.yposed.SignHostTask
import com.valnovel.attach.yposed.UninstallHostTask
import com.valnovel.attach.yposed.UploadHostTask
import com.valnovel.util.PropUtils
import java.io.File
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware

class ZPosedPlugin : BasePlugin() {

    companion object {
        const val TAG = "zposed"
    }

    override fun addPlugins(project: Project) {
        project.plugins.apply("com.android.application")
    }

    override fun onApply(project: Project) {
        // HostAppPropUtils builds its properties file lazily from this directory on first access,
        // so it must be set before anything reads that file; assigning it after that first access
        // has no effect.
        HostAppPropUtils.hostAppDir = project.rootDir
        val attachExtension = project.extensions.create("attach", AttachExtension::class.java)
        // Creating it on the attach extension nests it, so build scripts configure it as attach {
        // upload { ... } }.
        val uploadExtension = (attachExtension as ExtensionAware).extensions.create(
            "upload", UploadExtension::class.java
        )
        val android = project.extensions.getByType(AppExtension::class.java)
        android.signingConfigs {
            create("debugSigningConfig") {
                // The key store path is taken relative to the root project directory, not this
                // module's directory.
                storeFile = project.file(
                    File(
                        project.rootDir,
                        PropUtils.getStrPropFromRoot(project, "storeFilePath")
                    )
                )
                storePassword = PropUtils.getStrPropFromRoot(project, "storePassword")
                keyAlias = PropUtils.getStrPropFromRoot(project, "keyAlias")
                keyPassword = PropUtils.getStrPropFromRoot(project, "keyPassword")
            }
        }
        android.buildTypes {
            getByName("debug") {
                signingConfig = android.signingConfigs.getByName("debugSigningConfig")
                isMinifyEnabled = false
                proguardFiles(
                    android.getDefaultProguardFile("proguard-android-optimize.txt"), "proguard-rules.pro"
                )
            }
            getByName("release") {
                signingConfig = android.signingConfigs.getByName("debugSigningConfig")
                isMinifyEnabled = false
                proguardFiles(
                    android.getDefaultProguardFile("proguard-android-optimize.txt"), "proguard-rules.pro"
                )
            }
        }
        // What the release build leaves, signed with debugSigningConfig.
        val releaseDir = File(project.buildDir, "outputs/apk/release")
        // For a project named app, these are app-release-unsigned.apk and app-release.apk.
        val rawApkFile = File(releaseDir, "${project.name}-release-unsigned.apk")
        val signedApkFile = File(releaseDir, "${project.name}-release.apk")
        project.tasks.register(
            "signHost", SignHostTask::class.java, File(releaseDir, "output-metadata.json"), rawApkFile, signedApkFile
        ).configure { group = TAG }
        project.tasks.register("uploadHost", UploadHostTask::class.java, signedApkFile, uploadExtension)
            .configure { group = TAG }
        project.tasks.register("uninstallHost", UninstallHostTask::class.java).configure { group = TAG }
        project.tasks.register("runHost", RunHostTask::class.java, rawApkFile, signedApkFile).configure { group = TAG }
    }

}
