package com.valnovel.attach

import com.android.build.gradle.AppExtension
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
        val attachExtension = project.extensions.create("attach", AttachExtension::class.java)
        (attachExtension as ExtensionAware).extensions.create(
            "upload", UploadExtension::class.java
        )
        // getByType throws if no AppExtension is registered, so the com.android.application plugin
        // must already be applied here.
        val android = project.extensions.getByType(AppExtension::class.java)
        android.signingConfigs {
            create("debugSigningConfig") {
                // A relative storeFilePath resolves against the root project directory, not this
                // module.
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
                // This lookup throws for an unknown name, so debugSigningConfig must be created
                // above first.
                signingConfig = android.signingConfigs.getByName("debugSigningConfig")
                isMinifyEnabled = false
                proguardFiles(
                    android.getDefaultProguardFile("proguard-android-optimize.txt"), "proguard-rules.pro"
                )
            }
            getByName("release") {
                // Release builds are signed with the same debug signing values.
                signingConfig = android.signingConfigs.getByName("debugSigningConfig")
                isMinifyEnabled = false
                proguardFiles(
                    android.getDefaultProguardFile("proguard-android-optimize.txt"), "proguard-rules.pro"
                )
            }
        }
    }

}
