/*
 * A Coil transformation that crops a loaded bitmap to the shape of a mask image from the app's
 * assets. When enabled, it decodes the mask and draws the input into a pooled bitmap of the mask's
 * size. It then keeps only the pixels the mask covers. When disabled, it returns the input
 * untouched.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import coil.bitmap.BitmapPool
import coil.size.Size
import coil.transform.Transformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BlendTransformation(
    private val context: Context,
    private val mask: String,
    private val enabled: Boolean
) : Transformation {

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: Size): Bitmap =
        withContext(Dispatchers.IO) {

            if (!enabled) {
                return@withContext input
            }

            val maskBitmap = context.assets.open(mask).use { BitmapFactory.decodeStream(it) }
            // The output takes the mask's width and height, not the input's, so any part of the
            // input beyond them is cut off.
            val result = pool.get(maskBitmap.width, maskBitmap.height, input.config)

            Canvas(result).apply {
                val paint = Paint()
                drawBitmap(input, 0f, 0f, paint)
                // DST_IN keeps the input already on the canvas only where the mask is opaque,
                // scaled by the mask's alpha.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                drawBitmap(maskBitmap, 0f, 0f, paint)
            }

            result
        }

    /**
     * The key includes the mask path and the flag, so each combination is cached separately.
     */
    override fun key(): String {
        return BlendTransformation::class.java.name + "-" + mask + "-" + enabled
    }
}
