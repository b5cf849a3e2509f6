package com.calnelia.selfiecam

import android.graphics.Bitmap
import android.os.AsyncTask
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calnelia.selfiecam.interfaces.OnImageLoadedInterface
import com.calnelia.selfiecam.interfaces.OnPagerClickListener
import com.calnelia.selfiecam.view.PinchToZoomImageView
import java.io.File

class FullScreenPageAdapter(var fileList: MutableList<File>, private val onPagerClickListener: OnPagerClickListener) : PagerAdapter() {

    /**
     * The bitmap load of each page, by the page's key.
     */
    private val tasks = HashMap<Any, LoadImageAsync>()

    /**
     * A page's key is its File, and a view belongs to that page when its tag holds the same File.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view.tag == `object`
    }

    override fun getCount(): Int {
        return fileList.size
    }

    /**
     * The view is tagged at once, but it is added to the container only when its bitmap arrives,
     * so a page can exist for a while with no view attached.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val itemView = LayoutInflater.from(container.context)
                .inflate(R.layout.gallery_item, container, false)
        val imageView = itemView.findViewById(R.id.galleryItemImage) as PinchToZoomImageView
        imageView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                onPagerClickListener.onclick()
            }
        })
        imageView.setPager(container as ViewPager)
        // The page is attached to the pager only once its bitmap is loaded
        val task = LoadImageAsync(object : OnImageLoadedInterface {
            override fun onImageLoaded(bitmap: Bitmap) {
                imageView.setImageBitmap(bitmap)
                container.addView(itemView)
            }
        })
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileList[position].absolutePath)
        tasks[fileList[position]] = task


        itemView.tag = fileList[position]
        return fileList[position]
    }

    /**
     * The view may never have been added if its bitmap had not loaded yet, so findViewWithTag can
     * return null here. The load is cancelled, so that a late bitmap adds no view.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        tasks.remove(`object`)?.cancel(false)
        val viewToRemove = container.findViewWithTag<View>(`object`)
        if (viewToRemove != null)
            container.removeView(viewToRemove)
    }

    /**
     * After notifyDataSetChanged, a File still in the list keeps a page at its current index. A
     * removed File gets POSITION_NONE, so its page is destroyed.
     */
    override fun getItemPosition(`object`: Any): Int {
        val file = `object` as File
        return if (fileList.contains(file)) {
            fileList.indexOf(file)
        } else {
            POSITION_NONE
        }
    }
}
