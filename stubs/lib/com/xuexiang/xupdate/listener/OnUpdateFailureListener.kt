// Stand-in for XUpdate's OnUpdateFailureListener.
package com.xuexiang.xupdate.listener

import com.xuexiang.xupdate.entity.UpdateError

fun interface OnUpdateFailureListener {
    fun onFailure(error: UpdateError)
}
