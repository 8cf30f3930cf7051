// Stand-in for the QQ SDK's QQToken: only passed from Tencent to UserInfo.
package com.tencent.connect.auth

class QQToken internal constructor()
