/*
 * Gradle task that uploads the signed APK and fails first if the file is missing. What it does
 * depends on the extension's platform. For p_py it sends a multipart POST to the extension URL
 * with a fixed group=hostApp field, each entry of the optional map as a text field, and the APK as
 * the file part. The p_self_host branch and any other platform send nothing.
 */
package com.valnovel.attach.yposed

import com.valnovel.attach.UploadExtension
import com.valnovel.util.FileUtils
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import java.io.File
import javax.inject.Inject

open class UploadHostTask @Inject constructor(
    @Internal val signedApkFile: File,
    @get:Internal val uExt: UploadExtension
) : DefaultTask() {
    @TaskAction
    fun upload() {
        FileUtils.checkFile(signedApkFile, "上传失败了，${signedApkFile.parent}目录下没有apk")
        if (uExt.platform == "p_self_host") {
        } else if (uExt.platform == "p_py") {
            //构建multipart请求数据
            val entityBuilder = MultipartEntityBuilder.create().addTextBody("group", "hostApp")
            uExt.map?.forEach {
                entityBuilder.addTextBody(it.key, it.value)
            }
            val entity = entityBuilder.addBinaryBody("file", signedApkFile).build()
            val httpClient = HttpClients.createDefault()
            val httpPost = HttpPost(uExt.url)
            httpPost.entity = entity
            httpClient.use { client ->
                val response = client.execute(httpPost)
                response.use {
                    val statusCode = it.statusLine.statusCode
                    // Any status other than 200 fails the build, with the response body in the
                    // message.
                    if (200 != statusCode) {
                        throw IllegalStateException("上传失败：${EntityUtils.toString(it.entity)}")
                    }
                }
            }
        }
    }
}
