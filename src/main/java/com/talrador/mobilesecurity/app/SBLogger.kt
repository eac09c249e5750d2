package com.talrador.mobilesecurity.app

import com.talrador.mobilesecurity.utils.DebugTracing

/**
 * Registration's log: writes through DebugTracing, so it stays silent until DevModeAC turns traces on.
 */
object SBLogger {
    @JvmStatic
    fun log(tag: String, msg: String) {
        DebugTracing.getInstance().SBLog(tag, msg)
    }
}
