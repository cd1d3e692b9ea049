package com.zenbeto.mango.page

/**
 * 开锁中的等待框
 *
 * ScanCodeActivity makes it with newInstance(), so it has no window to show in; the unlock's
 * progress is OpenLockActivity's own screen.
 */
class UnlockDialog {

    fun show() {}
}
