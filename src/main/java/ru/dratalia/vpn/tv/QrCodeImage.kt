/*
 * Draws a QR code of a text with zxing, as a square bitmap of sizePx pixels: dark modules on white.
 */
package ru.dratalia.vpn.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun QrCodeImage(text: String, modifier: Modifier, sizePx: Int) {
    val bitmap = remember(text, sizePx) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx)
        val pixels = IntArray(sizePx * sizePx) { if (matrix[it % sizePx, it / sizePx]) 0xFF000000.toInt() else -1 }
        Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Image(bitmap, contentDescription = text, modifier = modifier)
}
