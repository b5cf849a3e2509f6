/*
 * Checks ZoomOutPageTransformer on a 400x200 page at three positions: near the centre, half off,
 * and fully off screen.
 */
package com.calnelia.selfiecam

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZoomOutPageTransformerTest {
    @Test
    fun pagesNearTheCentreShrinkAndFadeAndOthersVanish() {
        val page = View(RuntimeEnvironment.getApplication())
        page.layout(0, 0, 400, 200)
        val transformer = ZoomOutPageTransformer()
        // The expected values at -0.1: scale 0.9, side margins 400×0.1/2 = 20 and 200×0.1/2 = 10,
        // so translation 20 − 10/2 = 15.
        transformer.transformPage(page, -0.1f)
        assertEquals(0.9f, page.scaleX, 1e-6f)
        assertEquals(2 / 3f, page.alpha, 1e-6f)
        assertEquals(20f - 10f / 2, page.translationX, 1e-4f)
        // At 0.5 the scale is 0.85, not 1 − 0.5, so the shrink has a floor; margins 30 and 15 give
        // −30 + 7.5.
        transformer.transformPage(page, 0.5f)
        assertEquals(0.85f, page.scaleY, 1e-6f)
        assertEquals(-30f + 15f / 2, page.translationX, 1e-4f)
        transformer.transformPage(page, 1.5f)
        assertEquals(0f, page.alpha)
    }
}
