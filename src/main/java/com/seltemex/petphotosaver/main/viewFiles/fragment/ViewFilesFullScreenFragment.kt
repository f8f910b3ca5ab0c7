/*
 * Opens a full-screen pager over the viewer assets, starting at a given position. newInstance
 * stores the position and an optional pet profile id in the arguments, and onCreate reads them
 * back, with -1 meaning no profile. initUI then builds the pager adapter. With a profile id, only
 * ViewerData assets whose filePath is among that profile's images are passed on; otherwise the
 * adapter gets null.
 */
package com.seltemex.petphotosaver.main.viewFiles.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.main.petProfile.PetProfile
import com.seltemex.petphotosaver.main.petProfile.PetProfileData
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesFullScreenAdapter
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.BaseFragment

class ViewFilesFullScreenFragment : BaseFragment() {

    private var mPosition: Int = 0
    /**
     * -1 means no profile. newInstance writes the key only when an id is given, and getInt falls
     * back to -1 when the key is absent.
     */
    private var mPetProfileId: Int = -1
    private lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mPosition = arguments!!.getInt(ARG_POSITION)
            mPetProfileId = arguments!!.getInt(ARG_PETPROFILEID, -1)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_view_files_full_screen, container, false)
        initUI(view)
        return view
    }

    private fun initUI(view: View)
    {
        viewPager = view.findViewById(R.id.vp_view_files_full_screen)
        // Without an activity, no adapter is set and the pager stays empty.
        if(activity != null)
        {
            val files = ArrayList<PKAsset>()
            // The profile id is used as an index into PetProfileData.instance.profiles. For
            // example, id 2 keeps only the assets whose filePath appears in profiles[2].images.
            if(mPetProfileId >= 0)
            {
                for(pkAsset: PKAsset in ViewerData.instance.assets)
                {
                    val petProfile: PetProfile = PetProfileData.instance.profiles[mPetProfileId]
                    if(petProfile.images.contains(pkAsset.filePath))
                    {
                        files.add(pkAsset)
                    }
                }//end for
            }

            // An empty list is passed on as null
            val adapter = ViewFilesFullScreenAdapter(activity!!.supportFragmentManager, if (files.size <= 0) null else files)
            viewPager.adapter = adapter
            // The page is set after the adapter so the pager opens at mPosition.
            viewPager.currentItem = mPosition
        }
    }

    companion object {
        private var ARG_POSITION = "position"
        private var ARG_PETPROFILEID = "petprofileid"

        fun newInstance(position: Int, petProfileId: Int? = null): ViewFilesFullScreenFragment {
            val viewFilesFullScreenFragment = ViewFilesFullScreenFragment()

            val bundle = Bundle()
            bundle.putInt(ARG_POSITION, position)
            if(petProfileId != null)
            {
                bundle.putInt(ARG_PETPROFILEID, petProfileId)
            }
            viewFilesFullScreenFragment.arguments = bundle
            return viewFilesFullScreenFragment
        }
    }
}
