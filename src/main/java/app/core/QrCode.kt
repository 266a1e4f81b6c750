/*
 * Encodes text as a QR code with ZXing and copies its module matrix into an ARGB bitmap of the
 * requested size.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The QR code of the text, black on white. */
fun generateQrCode(text: String, width: Int, height: Int): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
    // Index it maps to column it % width and row it / width. With width 200, index 401 is the
    // pixel at column 1, row 2.
    val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
