/*
 * Renders text as a QR code in Compose. QrCodeImage caches the bitmap that createQrBitmap builds,
 * and createQrBitmap paints ZXing's bit matrix into it one pixel at a time.
 */
package com.zenvivex.app.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

@Composable
fun QrCodeImage(text: String, modifier: Modifier = Modifier) {
    // The bitmap is keyed on text, so the encode and the pixel loop run again only when the text
    // changes, not on every recomposition.
    val bitmap = remember(text) { createQrBitmap(text) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "QR Code",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

private fun createQrBitmap(text: String): Bitmap {
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
        EncodeHintType.MARGIN to 3,
    )
    // ZXing scales the matrix to at least 720 by 720 with a 3-module margin. Level H error
    // correction keeps the code readable when part of it is covered, but it needs more modules.
    val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 720, 720, hints)
    val bitmap = Bitmap.createBitmap(bits.width, bits.height, Bitmap.Config.ARGB_8888)
    for (y in 0 until bits.height) {
        for (x in 0 until bits.width) {
            bitmap.setPixel(x, y, if (bits[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
        }
    }
    return bitmap
}
