/*
 * Open, mutable holder of two settings, defaulting to false and empty.
 */
package com.valnovel.attach

open class AttachExtension(
    var autoSwitchIp: Boolean = false,
    var hostAppUrl: String = ""
)
