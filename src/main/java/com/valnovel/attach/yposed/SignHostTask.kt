/*
 * Gradle task that signs the raw APK with a bundled apksigner jar, using keystore settings from
 * the root project, and then writes a channel into it with a bundled walle jar. The steps run in
 * this order: check that the raw APK exists, print the zipalign version command, and stop if
 * walle.json is absent next to the intermediate file. It then signs into signedApkFile and runs
 * walle batch2, which writes a channel copy. Finally that copy is copied over signedApkFile and
 * deleted.
 */
package com.valnovel.attach.yposed

import brut.util.Jar
import com.valnovel.util.FileUtils
import com.valnovel.util.PropUtils
import com.valnovel.util.ToolBox
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.jetbrains.kotlin.konan.properties.propertyString
import java.io.File
import java.io.FileReader
import java.util.Properties
import javax.inject.Inject

open class SignHostTask @Inject constructor(
    @Internal val apkBinFile: File,//apk编译的中间文件
    @Internal val rawApkFile: File,//apk未签名产物
    @Internal var signedApkFile: File
) : DefaultTask() {
    //获取local.properties中的参数
    private val localProperties by lazy {
        Properties().apply {
            val localPropertiesFile = File(project.rootDir, "local.properties")
            if (localPropertiesFile.exists()) {
                localPropertiesFile.bufferedReader().use {
                    this.load(it)
                }
            }
        }
    }

    /**
     *zipalign 打印版本
     *apksigner 签名
     *walle writter channel
     */
    @TaskAction
    fun sign() {
        FileUtils.checkFile(rawApkFile, "签名失败失败了，${rawApkFile.parent}目录下没有raw apk")
        /* zipalign */
        println("[zipalign-script] zip align  begin")
        val buildToolsVersion = PropUtils.getStrPropFromRoot(project, "buildToolsVersion")
        val zipalign = arrayOf(
            localProperties.propertyString("sdk.dir") + "/build-tools/" + buildToolsVersion + "/" + if (ToolBox.isWindows()) "zipalign.exe" else "zipalign",//执行程序
            "--version"
        )
        println(zipalign.contentToString())
        println("[zipalign-script] zip align  end")
        val walleJson = File(apkBinFile.parent, "walle.json")
        // Without walle.json the task returns here, so neither signing nor channel writing
        // happens.
        if (!walleJson.exists()) {
            return
        }
        /* 签名 */
        println("[sign-script] sign  begin")
        // V1 signing is disabled, and both passwords are passed inline with apksigner's pass:
        // prefix; the keystore path is resolved against the root project directory.
        val signExe = arrayOf(
            "java",//执行程序
            "-jar",//参数
            Jar.getResourceAsFile(
                "/sign/apksigner.jar",
                SignHostTask::class.java
            ).absolutePath,
            "sign",

            //V2签名
            "--ks",//签名KS文件地址
            File(
                project.rootDir,
                PropUtils.getStrPropFromRoot(project, "storeFilePath")
            ).absolutePath,
            "--v1-signing-enabled",
            "false",
            "--ks-key-alias",//别名
            PropUtils.getStrPropFromRoot(project, "keyAlias"),
            "--ks-pass",//密钥库口令
            "pass:" + PropUtils.getStrPropFromRoot(project, "storePassword"),
            "--key-pass",//密钥口令
            "pass:" + PropUtils.getStrPropFromRoot(project, "keyPassword"),

            //其他
            "--out",
            signedApkFile.absolutePath,
            rawApkFile.absolutePath

        )
        //口令不输出到日志
        println(signExe.mapIndexed { i, s ->
            if (i > 0 && (signExe[i - 1] == "--ks-pass" || signExe[i - 1] == "--key-pass")) "pass:******" else s
        }.toString())
        // Writes the signed output to signedApkFile, which the walle step below reads.
        ToolBox.exec(signExe)
        println("[sign-script] sign  end")
        /* 写渠道 */
        println("[walle-script] walle  begin")
        val reader = JsonReader(FileReader(walleJson))
        val walleConfig = reader.use { Gson().fromJson<JsonObject>(it, JsonObject::class.java) }
        // Only the first channelInfoList entry is used; a missing key or an empty array throws
        // here.
        val channel = walleConfig.get("channelInfoList").asJsonArray.first().asJsonObject.get("channel").asString
        // The file walle is expected to produce: for app-signed.apk and channel google it is
        // app-signed_google.apk in the same folder.
        val newApp = File(
            signedApkFile.parent,
            signedApkFile.nameWithoutExtension + "_" + channel + ".apk"
        )
        val command = arrayOf(
            "java",
            "-jar",
            Jar.getResourceAsFile(
                "/sign/walle-cli-all.jar",
                SignHostTask::class.java
            ).absolutePath,

            "batch2",
            "-f",
            walleJson.absolutePath,
            signedApkFile.absolutePath
        )
        println(command.contentToString())
        ToolBox.exec(command)

        // Overwrites the signed APK with the channel copy so later tasks keep using signedApkFile,
        // then removes the copy.
        newApp.copyTo(signedApkFile, overwrite = true)
        newApp.deleteRecursively()
        println("[walle-script] walle  end")
    }
}
