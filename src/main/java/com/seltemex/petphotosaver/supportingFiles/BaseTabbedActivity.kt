/*
 * Switches between tab fragments in one container and pushes further fragments on top of them.
 * `changeFragment` hides the current primary navigation fragment and shows or creates the fragment
 * for the chosen tab, tagged with its id. Each pushed fragment is recorded in both the fragment
 * manager's back stack and `fragmentBackStack`, and `removeCurrentFragment` pops both together.
 * Visibility hooks fire at every switch, push and pop.
 */
package com.seltemex.petphotosaver.supportingFiles

import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.R
import java.util.Stack

abstract class BaseTabbedActivity : BaseActivity() {
    /**
     * This stack mirrors the pushed fragments, with the top being the one in front. When it is
     * empty, the current tab is what the user sees.
     */
    open var fragmentBackStack: Stack<Fragment> = Stack()

    protected abstract fun getFragmentId(index: Int): String
    protected abstract fun getFragmentForId(id: String): BaseFragment?
    protected abstract fun getFragmentItemId(position: Int): Int
    protected abstract fun getNavigation(): BottomNavigationView

    open fun changeFragment(position: Int) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The primary navigation fragment stands for the tab shown at the moment, and it is set at
        // the end of each switch.
        val fragment = fragmentManager.primaryNavigationFragment

        if (fragment != null) {
            (fragment as? BaseFragment)?.didBecomeInvisible()

            fragmentTransaction.hide(fragment)
        }

        val fragmentId = getFragmentId(position)
        // An existing fragment is found again by its tag, so a tab keeps its instance and state
        // between switches.
        var fragmentToShow = fragmentManager.findFragmentByTag(fragmentId)

        if (fragmentToShow == null) {
            // `getFragmentForId` must return a fragment for every id that `getFragmentId`
            // produces, or `!!` throws.
            fragmentToShow = getFragmentForId(fragmentId)!!
            fragmentTransaction.add(R.id.fragment_container, fragmentToShow, fragmentId)
        } else {
            fragmentTransaction.show(fragmentToShow)
        }

        (fragmentToShow as? BaseFragment)?.didBecomeVisible()

        fragmentTransaction.setPrimaryNavigationFragment(fragmentToShow)
        fragmentTransaction.setReorderingAllowed(true)
        // Committing now updates the primary navigation fragment before the method returns, so the
        // next switch hides the right fragment.
        fragmentTransaction.commitNowAllowingStateLoss()
    }

    fun setSelectedIndex(index: Int) {
        // This maps the tab index to its menu item id and selects that item in the bottom
        // navigation.
        getNavigation().selectedItemId = getFragmentItemId(index)
    }

    //fragment push
    fun addFragment(fragment: Fragment?, tag: String) {
        val fragmentManager = supportFragmentManager
        //add the fragment if not null
        if (fragment != null) {
            // A null fragment pushes nothing, yet the current top still gets `didBecomeVisible`.
            // Since `commit` is asynchronous, the hook can run before the new fragment is
            // attached.
            fragmentBackStack.push(fragment)
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, tag).addToBackStack(null).commit()
        }
        if (fragmentBackStack.lastElement() != null) {
            (fragmentBackStack.lastElement() as? BaseFragment)?.didBecomeVisible()
        }
    }

    fun addFullScreenFragment(fragment: Fragment?, tag: String) {
        try {
            val fragmentManager = supportFragmentManager
            if (fragment != null) {
                fragmentBackStack.push(fragment)
                // Full-screen fragments go into a separate container but share the same two
                // stacks, so `removeCurrentFragment` pops them as well.
                fragmentManager.beginTransaction().add(R.id.fgmt_main_fullscreen_container, fragment, tag).addToBackStack(null).commit()
            }

            if (fragmentBackStack.lastElement() != null) {
                (fragmentBackStack.lastElement() as? BaseFragment)?.didBecomeVisible()
            }
        } catch (ex: NullPointerException) {
        }
    }

    //fragment pop
    fun removeCurrentFragment() {
        // An empty stack means only a tab is showing, so nothing is popped and the tab itself
        // stays.
        if (fragmentBackStack.size == 0) {
            return
        }

        if (fragmentBackStack.lastElement() != null) {
            (fragmentBackStack.lastElement() as? BaseFragment)?.didBecomeInvisible()
        }

        // Both stacks pop one entry each, which keeps them the same depth.
        supportFragmentManager.popBackStack()
        fragmentBackStack.pop()

        // After the last pushed fragment is popped, the tab underneath is shown again.
        if (fragmentBackStack.size == 0) {
            (supportFragmentManager.primaryNavigationFragment as? BaseFragment)?.didBecomeVisible()
            return
        }

        // The fragment that is now exposed gets `didBecomeVisible`.
        if (fragmentBackStack.lastElement() != null) {
            (fragmentBackStack.lastElement() as? BaseFragment)?.didBecomeVisible()
        }
    }
}
