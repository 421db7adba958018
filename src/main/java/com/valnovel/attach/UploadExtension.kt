/*
 * Open, mutable holder of platform, url and an optional, null-default string map.
 */
package com.valnovel.attach

open class UploadExtension(var platform: String = "", var url: String = "", var map: Map<String, String>? = null)
