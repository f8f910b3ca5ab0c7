package com.seltemex.petphotosaver.supportingFiles

import android.util.Log
import com.seltemex.petphotosaver.utils.getTAG

/**
 * Registers itself as the activity's drive listener while visible or resumed (and not hidden) and
 * clears it when hidden or paused, so only the shown fragment gets drive events.
 */
open class DriveConnectionBaseFragment() : BaseFragment(), BaseActivity.DriveNotificationInterface {
    override fun didBecomeVisible() {
        super.didBecomeVisible()
        Log.e(getTAG(this), "didBecomeVisible")

        if (this.activity == null) {
            return
        }

        (this.activity as BaseActivity).driveNotificationInterface = this
    }

    override fun didBecomeInvisible() {
        super.didBecomeInvisible()
        Log.e(getTAG(this), "didBecomeInvisible")

        if (this.activity == null) {
            return
        }

        (this.activity as BaseActivity).driveNotificationInterface = null
    }

    /**
     * Unlike the visibility hooks, onResume and onPause cast the host to BaseActivity without a
     * null check.
     */
    override fun onResume() {
        super.onResume()
        Log.e(getTAG(this), "onResume")

        // Hidden tabs resume with the activity too; only the shown one takes the drive events.
        if (!isHidden) (this.activity as BaseActivity).driveNotificationInterface = this
    }

    override fun onPause() {
        super.onPause()
        Log.e(getTAG(this), "onPause")

        (this.activity as BaseActivity).driveNotificationInterface = null
    }

    /**
     * Empty defaults that subclasses override for the drive events they need.
     */
    override fun driveAccessGranted() {
        return
    }

    override fun driveDisconnected() {
        return
    }

    override fun driveAccessDenied(message: String) {
        return
    }
}
