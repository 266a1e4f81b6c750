package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import fe.a1_2
import j2.h_2
import kotlinx.coroutines.withContext
import z1.b_2

class BlendTransformation(
    private val context: Context,
    private val mask: String,
    private val enabled: Boolean
) : l2.a_2 {

    override suspend fun transform(pool: b_2, input: Bitmap, size: h_2): Bitmap =
        withContext(a1_2.b()) {

            if (!enabled) {
                return@withContext input
            }

            val maskBitmap = BitmapFactory.decodeStream(context.assets.open(mask))
            val result = pool.c(maskBitmap.width, maskBitmap.height, input.config)

            Canvas(result).apply {
                val paint = Paint()
                drawBitmap(input, 0f, 0f, paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                drawBitmap(maskBitmap, 0f, 0f, paint)
            }

            result
        }

    override fun key(): String {
        return BlendTransformation::class.java.name + "-" + enabled
    }
}
