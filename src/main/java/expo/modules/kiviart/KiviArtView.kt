package expo.modules.kiviart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

// Shows an Art definition, drawn to a bitmap at the view's size and centre-cropped into it.
class KiviArtView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private var art: String? = null          // key of the definition in Art
    private var colour = Color.BLACK         // the colour the 'c' tokens become
    private var whole = false
    private var shown: Bitmap? = null        // drawn bitmap; null until drawn or after a change
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val src = Rect(); private val dst = Rect()  // reused: onDraw must not allocate

    init { setWillNotDraw(false) }   // a ViewGroup skips onDraw by default

    fun setArt(key: String) { if (key != art) { art = key; shown = null; invalidate() } }

    fun setColour(c: Int) { if (c != colour) { colour = c; shown = null; invalidate() } }

    fun setWhole(w: Boolean) { if (w != whole) { whole = w; shown = null; invalidate() } }

    /**
     * A size change drops the bitmap, so the next onDraw asks Art for one at the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); shown = null }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); val k = art ?: return
        val tw = width; val th = height; if (tw <= 0 || th <= 0) return
        // A null result is stored too, so every onDraw retries until the definition exists. The
        // first draw after a change runs on this thread, or waits for a draw of the same key
        // already under way.
        val b = shown ?: run {
            val bmp = Art.bitmap(k, colour, tw, th, whole)
            shown = bmp; bmp ?: return }
        val bw = b.width; val bh = b.height
        // A 300x200 view gets a 304x200 bitmap. s is 1 and src runs from 2,0 to 302,200, trimming
        // 2 px on each side.
        val s = maxOf(tw.toFloat() / bw, th.toFloat() / bh)  // centre-crop
        // coerceAtMost stops float rounding from asking for more pixels than the bitmap has.
        val sw = (tw / s).toInt().coerceAtMost(bw); val sh = (th / s).toInt().coerceAtMost(bh)
        src.set((bw - sw) / 2, (bh - sh) / 2, (bw - sw) / 2 + sw, (bh - sh) / 2 + sh); dst.set(0, 0, tw, th)
        canvas.drawBitmap(b, src, dst, paint)
    }
}
