/*
 * Serves as the base for the app's fragments. It gives them empty visibility hooks that
 * `BaseTabbedActivity` calls on tab switches and on pushes and pops, plus shared helpers for going
 * back, hiding the keyboard and showing alerts and progress. The progress helpers act only when
 * the host is `MainActivity`.
 */
package com.seltemex.petphotosaver.supportingFiles

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog

open class BaseFragment : Fragment() {
    /**
     * These hooks do nothing by default; subclasses override them to react when they are shown or
     * hidden.
     */
    open fun didBecomeVisible() {
        return
    }

    open fun didBecomeInvisible() {
        return
    }

    /**
     * Under `MainActivity`, going back uses `removeCurrentFragment`, which keeps that activity's
     * own stack and hooks in step. Elsewhere it pops the fragment manager's back stack, and it
     * does nothing if there is no fragment manager.
     */
    fun goBack() {
        if (this.activity is MainActivity) {
            (this.activity as MainActivity).removeCurrentFragment()
        } else {
            if (this.fragmentManager != null) {
                this.fragmentManager!!.popBackStack()
            }
        }
    }

    fun hideKeyboardIfNeeded() {
        if (activity == null) {
            return
        }
        // The keyboard is closed through the focused view's window token. With nothing focused,
        // nothing happens.
        val view = activity!!.currentFocus
        if (view != null) {
            val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun showSimpleAlert(title: String?, message: String?) {
        // A detached fragment shows no alert. A null title or message is shown as empty text.
        val context = context ?: return
        val alertDialog = CustomAlertDialog(context)
        alertDialog.setTitle(title ?: "")
        alertDialog.setMessage(message ?: "")
        alertDialog.setPositiveButton(getString(R.string.common_dismiss), null)
        alertDialog.show()
    }

    /**
     * Outside `MainActivity`, this call does nothing.
     */
    fun showProgressWithMessage(message: String) {
        (activity as? MainActivity)?.showProgressDialogWithMessage(message)
    }

    fun hideProgress() {
        (activity as? MainActivity)?.dismissProgressDialog()
    }
}
