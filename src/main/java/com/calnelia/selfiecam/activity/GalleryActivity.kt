/*
 * Shows the photos of DCIM/SelfieCam in a full-screen ViewPager, newest first, with delete, share
 * and back controls that slide away. The adapter gets a mutable copy of the sorted files; delete
 * and share index that list by the pager's current item, and delete calls notifyDataSetChanged so
 * the adapter's getItemPosition drops the removed page. A tap on any page toggles the controls
 * through onclick, and the pending 5 s auto-hide on handler is cancelled by a tap, delete or
 * share.
 */
package com.calnelia.selfiecam.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import com.calnelia.selfiecam.FullScreenPageAdapter
import com.calnelia.selfiecam.R
import com.calnelia.selfiecam.ZoomOutPageTransformer
import com.calnelia.selfiecam.interfaces.OnPagerClickListener
import java.io.File
import java.util.Comparator

/**
 * The adapter calls onclick for a tap on any page.
 */
class GalleryActivity : AppCompatActivity(), OnPagerClickListener {

    private val iconsExitAnimatorSet = AnimatorSet()
    private val iconsEnterAnimatorSet = AnimatorSet()
    /**
     * Flips only when an animation ends, so a tap during the 100 ms slide starts the same
     * direction again.
     */
    private var iconsVisible = true
    internal val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        hideSystemUI()

        //brightness to max
        val lp = window.attributes
        lp.screenBrightness = 1f
        setContentView(R.layout.activity_gallery)

        val iconsTranslation = resources.getDimension(R.dimen.gallery_icons_translation)
        val backgroundTranslation = resources.getDimension(R.dimen.gallery_background_icons_translation)

        val externalFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SelfieCam")

        (findViewById(R.id.galleryViewPager) as ViewPager).pageMargin = resources.getDimensionPixelSize(R.dimen.view_pager_page_margin)
        (findViewById(R.id.galleryViewPager) as ViewPager).offscreenPageLimit = 0

        // With no photo taken yet the folder may not exist, and the pager starts empty.
        val files = externalFolder.listFiles() ?: arrayOf()

        // Sorted newest first, matching the order openGallery uses in CameraActivity.
        if (files.size > 1) {
            // sort the photos received by last modified time
            files.sortWith(Comparator { file1, file2 -> compareValues(file2.lastModified(), file1.lastModified()) })
        }

        // The adapter owns this list copy; later changes to files do not reach the pager.
        val adapter = FullScreenPageAdapter(files.toMutableList(), this)

        (findViewById(R.id.galleryViewPager) as ViewPager).adapter = adapter
        (findViewById(R.id.galleryViewPager) as ViewPager).setPageTransformer(true, ZoomOutPageTransformer())



        findViewById<View>(R.id.galleryDelete).setOnClickListener({
            handler.removeCallbacksAndMessages(null)
            AlertDialog.Builder(this@GalleryActivity)
                    .setTitle(getString(R.string.delete_title))
                    .setMessage(getString(R.string.delete_confirm))
                    .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {

                        override fun onClick(dialog: DialogInterface, which: Int) {

                            if (adapter.fileList.size > 0) {

                                val files = adapter.fileList

                                // currentItem indexes the adapter's list, which matches the
                                // pager's page order.
                                val currentFile = files[(findViewById(R.id.galleryViewPager) as ViewPager).currentItem]

                                // The file is deleted before the scan, so the scan removes its
                                // MediaStore entry.
                                currentFile.delete()
                                //Media Scanner (refresh content provider)
                                MediaScannerConnection.scanFile(this@GalleryActivity,
                                        arrayOf(currentFile.absolutePath),
                                        null, null)

                                // With the file gone from the list, getItemPosition returns
                                // POSITION_NONE for it, and notifyDataSetChanged has the pager
                                // destroy that page.
                                adapter.fileList.remove(currentFile)
                                adapter.notifyDataSetChanged()
                                if (adapter.fileList.size == 0) {
                                    (findViewById(R.id.galleryViewPager) as ViewPager).isEnabled = false
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {

                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                        }
                    })
                    .show()
        })


        findViewById<View>(R.id.galleryBack).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.galleryShare).setOnClickListener {
            handler.removeCallbacksAndMessages(null)
            //share
            val files = adapter.fileList
            // With no photo left there is nothing to share.
            if (files.size == 0) return@setOnClickListener

            val currentFile = files[(findViewById(R.id.galleryViewPager) as ViewPager).currentItem]
            // The FileProvider content URI plus the read grant flag lets the receiving app open
            // the photo without storage permission.
            val uri = FileProvider.getUriForFile(this,
                    "com.calnelia.selfiecam.genericfileprovider",
                    currentFile)


            val share = Intent(Intent.ACTION_SEND)
            share.setDataAndType(uri, "image/jpeg")
            share.putExtra(Intent.EXTRA_STREAM, uri)
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            startActivity(Intent.createChooser(share, "share with :"))


        }

        // The controls and their background slide down by the dimension values in 100 ms; the
        // enter set slides them back to 0.
        iconsExitAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(findViewById(R.id.galleryDelete), "translationY", iconsTranslation),
                ObjectAnimator.ofFloat(findViewById(R.id.galleryShare), "translationY", iconsTranslation),
                ObjectAnimator.ofFloat(findViewById(R.id.galleryBack), "translationY", iconsTranslation),
                ObjectAnimator.ofFloat(findViewById(R.id.galleryIconsBackground), "translationY", backgroundTranslation))
        iconsExitAnimatorSet.duration = 100
        iconsExitAnimatorSet.interpolator = AccelerateDecelerateInterpolator()
        iconsExitAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                iconsVisible = false
            }
        })

        iconsEnterAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(findViewById(R.id.galleryDelete), "translationY", 0.0f),
                ObjectAnimator.ofFloat(findViewById(R.id.galleryShare), "translationY", 0.0f),
                ObjectAnimator.ofFloat(findViewById(R.id.galleryBack), "translationY", 0.0f),
                ObjectAnimator.ofFloat(findViewById(R.id.galleryIconsBackground), "translationY", 0.0f))
        iconsEnterAnimatorSet.duration = 100
        iconsEnterAnimatorSet.interpolator = DecelerateInterpolator()
        iconsEnterAnimatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                iconsVisible = true
            }
        })

        // The controls slide out 5 s after opening, unless a tap, delete or share clears the
        // handler first.
        handler.postDelayed(object : Runnable {
            override fun run() {
                iconsExitAnimatorSet.start()
            }
        }, 5000)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again whenever focus returns, such as after the delete dialog
        // or the share chooser.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Sticky immersive mode: hide the status and navigation bars.
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Cancels the pending auto-hide, then slides the controls the opposite way from their current
     * state.
     */
    override fun onclick() {
        handler.removeCallbacksAndMessages(null)
        if (iconsVisible) {
            iconsExitAnimatorSet.start()
        } else {
            iconsEnterAnimatorSet.start()
        }
    }
}
