// Stand-in for XUpdate's UpdateError: a failed or empty update check, with its code.
package com.xuexiang.xupdate.entity

class UpdateError(val code: Int, message: String? = null, cause: Throwable? = null) : Throwable(message, cause)
