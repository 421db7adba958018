package com.jamesfchen

/**
 * This project's log helper: one line a call on standard output.
 */
object P {
    @JvmStatic
    fun info(msg: String) {
        println("[info] $msg")
    }
}
