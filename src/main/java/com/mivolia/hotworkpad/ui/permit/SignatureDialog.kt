/*
 * Collects a finger signature as a list of strokes, each holding the points of one drag. The
 * strokes are drawn in two places: live on a Compose canvas through its native Android canvas, and
 * off-screen into a bitmap that is PNG-encoded on Save. The canvas's measured size is remembered
 * so the saved image has the on-screen box's pixel size. Both places use drawStrokes, so ink width
 * and joins match.
 */
package com.mivolia.hotworkpad.ui.permit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream

/** A white box to sign in with a finger. Save hands over the strokes as PNG bytes. */
@Composable
fun SignatureDialog(title: String, onCancel: () -> Unit, onSave: (ByteArray) -> Unit) {
    // A state list, so each change redraws the canvas. Points are added by replacing the last
    // stroke with a longer copy, which the list registers as a change.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var size by remember { mutableStateOf(IntSize.Zero) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = {
            androidx.compose.foundation.Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(Color.White)
                    .onSizeChanged { size = it }
                    .testTag("signature")
                    .pointerInput(Unit) {
                        // A drag start opens a new stroke with its first point. Every drag event
                        // then replaces the last stroke with a copy plus the new position; since
                        // drag events follow a start, lastIndex always exists.
                        detectDragGestures(
                            onDragStart = { strokes.add(listOf(it)) },
                            onDrag = { change, _ -> strokes[strokes.lastIndex] = strokes.last() + change.position },
                        )
                    }
            ) { drawIntoCanvas { drawStrokes(it.nativeCanvas, strokes) } }
        },
        confirmButton = {
            TextButton(enabled = strokes.isNotEmpty(), onClick = { onSave(signaturePng(strokes, size)) }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/**
 * The width is in pixels, with round caps and joins so corners between points stay smooth.
 */
private fun drawStrokes(canvas: Canvas, strokes: List<List<Offset>>) {
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    strokes.forEach { points ->
        val path = Path()
        // The first point moves the pen, and each later point adds a straight segment from the one
        // before.
        points.forEachIndexed { i, o -> if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y) }
        canvas.drawPath(path, ink)
    }
}

/** The strokes in black on white, at the box's size in pixels. */
private fun signaturePng(strokes: List<List<Offset>>, size: IntSize): ByteArray {
    // Bitmap.createBitmap throws on a zero width or height, which the size would still have if the
    // box was never measured, so both are clamped to at least 1.
    val bmp = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // A new ARGB_8888 bitmap is transparent, so it is filled white before the ink goes on.
    canvas.drawColor(android.graphics.Color.WHITE)
    drawStrokes(canvas, strokes)
    // PNG is lossless, so the quality value of 100 has no effect.
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
