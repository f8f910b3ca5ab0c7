package com.seltemex.petphotosaver.main.viewFiles

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.main.viewFiles.fragment.ViewFilesFullScreenPageFragment

import java.util.ArrayList

class ViewFilesFullScreenAdapter(fm: FragmentManager, assets: ArrayList<PKAsset>?): FragmentStatePagerAdapter(fm) {

    /**
     * A null list falls back to the shared ViewerData list. The pages are a copy, so a search that
     * adds to that list meanwhile does not change the count behind the pager's back.
     */
    private var viewerAssets: ArrayList<PKAsset> = ArrayList(assets ?: ViewerData.instance.assets)

    /**
     * A new page fragment is built per position. FragmentStatePagerAdapter saves and destroys
     * pages that go off screen.
     */
    override fun getItem(position: Int): Fragment {
        return ViewFilesFullScreenPageFragment.newInstance(viewerAssets[position])
    }

    override fun getCount(): Int {
        return viewerAssets.size
    }
}
