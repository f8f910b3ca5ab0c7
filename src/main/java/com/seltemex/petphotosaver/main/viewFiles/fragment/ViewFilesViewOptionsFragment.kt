/*
 * Overlay that lets the user pick how files are listed: small grid, large grid or carousel. Each
 * choice writes the shared viewType in ViewerData and closes the overlay. Releasing a touch
 * anywhere outside the choices closes it without a change. close refreshes the check marks,
 * notifies the listener, then leaves. The listener is passed only through newInstance and is not
 * kept in arguments.
 */
package com.seltemex.petphotosaver.main.viewFiles.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.BaseFragment

class ViewFilesViewOptionsFragment : BaseFragment() {

    private lateinit var smallGridCheck: ImageView
    private lateinit var largeGridCheck: ImageView
    private lateinit var carouselCheck: ImageView

    /**
     * Stays null on a recreated fragment, in which case close notifies nobody.
     */
    internal var viewOptionInterface: ViewOptionInterface? = null

    companion object {
        fun newInstance(viewOptionInterface: ViewOptionInterface): ViewFilesViewOptionsFragment {
            val frag = ViewFilesViewOptionsFragment()
            frag.viewOptionInterface = viewOptionInterface
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v =  inflater.inflate(R.layout.fragment_view_files_view_options, container, false)

        initUI(v)

        return v
    }


    private fun initUI(v: View) {
        // Returning true consumes every touch so nothing reaches the screen beneath; closing waits
        // for the finger to lift.
        v.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP){
                close()
            }
            true
        })

        val smallGridBtn = v.findViewById<LinearLayout>(R.id.ll_view_options_small_grid)
        val largeGridBtn = v.findViewById<LinearLayout>(R.id.ll_view_options_large_grid)
        val carouselBtn = v.findViewById<LinearLayout>(R.id.ll_view_options_carousel)

        // Each row writes viewType before close, so the listener already sees the new value.
        smallGridBtn.setOnClickListener {
            ViewerData.getInstance().viewType = ViewerData.ViewType.SMALL_GRID
            close()
        }
        largeGridBtn.setOnClickListener {
            ViewerData.getInstance().viewType = ViewerData.ViewType.LARGE_GRID
            close()
        }
        carouselBtn.setOnClickListener {
            ViewerData.getInstance().viewType = ViewerData.ViewType.CAROUSEL
            close()
        }

        smallGridCheck = v.findViewById(R.id.iv_view_options_small_grid)
        largeGridCheck = v.findViewById(R.id.iv_view_options_large_grid)
        carouselCheck = v.findViewById(R.id.iv_view_options_carousel)

        updateCheckMarks()
    }

    /**
     * Shows only the mark matching the current viewType; INVISIBLE rather than GONE keeps each
     * mark's space, so the rows stay aligned.
     */
    private fun updateCheckMarks() {
        val viewType = ViewerData.getInstance().viewType
        smallGridCheck.visibility = if (viewType == ViewerData.ViewType.SMALL_GRID) View.VISIBLE
                                    else View.INVISIBLE

        largeGridCheck.visibility = if (viewType == ViewerData.ViewType.LARGE_GRID) View.VISIBLE
                                    else View.INVISIBLE

        carouselCheck.visibility = if (viewType == ViewerData.ViewType.CAROUSEL) View.VISIBLE
                                   else View.INVISIBLE
    }

    /**
     * Order matters: marks first, then the listener, then goBack removes this overlay.
     */
    fun close() {
        updateCheckMarks()
        viewOptionInterface?.optionWasSelected()
        goBack()
    }


    /**
     * Implemented by the caller to react after a choice, for example by re-reading ViewerData's
     * viewType.
     */
    interface ViewOptionInterface {
        fun optionWasSelected()
    }

}
