package com.talrador.mobilesecurity.app

/**
 * Why an SBHttpRequest failed: the HTTP status (0 when no reply came) and the reason.
 */
data class SBHttpError(val statusCode: Int, val reason: String)
