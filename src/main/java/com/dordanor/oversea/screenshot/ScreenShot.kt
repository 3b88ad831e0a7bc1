/*
 * Grabs an activity as a bitmap and writes it to the shared image store. Callers use capture and
 * then save, and save ignores a null bitmap.
 */
package com.dordanor.oversea.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import java.io.IOException

object ScreenShot {

    /**
     * Draws the activity's window into a bitmap.
     */
    fun capture(activity: Activity): Bitmap? {
        val view = activity.window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Adds the bitmap to the device's pictures.
     */
    fun save(activity: Activity, bitmap: Bitmap?) {
        if (bitmap == null) return
        MediaStore.Images.Media.insertImage(
            activity.contentResolver, bitmap, "account_" + System.currentTimeMillis(), null
        ) ?: throw IOException("the picture was not saved")
    }
}
