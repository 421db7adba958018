/*
 * Three plain constants, UNKNOWN, P_PY and P_SELF_HOST, with no data.
 */
package com.valnovel.attach

enum class Platform {
    UNKNOWN,
    P_PY,
    P_SELF_HOST
}
