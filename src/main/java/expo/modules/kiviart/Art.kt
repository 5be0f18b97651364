package expo.modules.kiviart

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Trace
import android.util.LruCache
import androidx.core.graphics.PathParser
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask

// Draws vector art posted as JSON definitions (strokes, fills, text, gradients) into bitmaps.
// The colour token 'c' in a definition stands for the caller's colour and is substituted when
// the bitmap is drawn. Parsed definitions and drawn bitmaps are both cached; bitmaps are keyed
// by key|colour|width|height.
object Art {
    /**
     * Only the first JSON for a key is kept, because define uses putIfAbsent and ignores later
     * ones for that key.
     */
    private val sources = ConcurrentHashMap<String, String>()  // key -> JSON def
    /**
     * Filled only by def(), which runs under the object's lock, so each key is parsed at most
     * once.
     */
    private val defs    = ConcurrentHashMap<String, Def>()
    private val density: Float get() = Resources.getSystem().displayMetrics.density

    // Draws in progress, so concurrent first draws of one key share a single task, and a
    // 96 MiB LRU of finished bitmaps, sized by their allocation.
    private val drawing = ConcurrentHashMap<String, FutureTask<Bitmap>>()
    private val kept = object : LruCache<String, Bitmap>(96 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    // JSON from JS. The def is parsed lazily, on first use.
    fun define(key: String, json: String) { sources.putIfAbsent(key, json) }

    // Parses 'rgb(...)'/'rgba(...)', '#rrggbbaa', or anything Color.parseColor accepts.
    // A colour that fails to parse falls back to black.
    fun colour(s: String): Int = try {
        val t = s.trim()
        when {
            // "rgb(255, 0, 0)" gets alpha 255. "rgba(0, 128, 0, 0.5)" gets alpha 127, since 0.5 *
            // 255 = 127.5 is truncated.
            t.startsWith("rgba(") || t.startsWith("rgb(") -> {
                val p = t.substringAfter('(').substringBefore(')').split(',').map { it.trim().toFloat() }
                Color.argb(((if (p.size > 3) p[3] else 1f) * 255).toInt(), p[0].toInt(), p[1].toInt(), p[2].toInt())
            }
            // Nine characters are read as #rrggbbaa and the alpha moves to the top byte, so
            // "#ff000080" becomes 0x80FF0000. Color.parseColor would read the same string as
            // #aarrggbb.
            t.length == 9 && t.startsWith("#") -> {
                val rgb = t.substring(1, 7).toLong(16).toInt()
                (t.substring(7, 9).toInt(16) shl 24) or (0xFFFFFF and rgb)
            }
            else -> Color.parseColor(t)
        }
    } catch (e: Exception) { Color.BLACK }

    // Each definition is parsed once and then kept.
    @Synchronized
    private fun def(key: String): Def? = defs[key] ?: sources[key]?.let { parse(it).also { d -> defs[key] = d } }

    /**
     * A missing required field or bad path data throws. An op with an unknown 'k' is skipped.
     */
    private fun parse(src: String): Def {
        val o = JSONObject(src)
        // vb is the viewBox x, y, width and height.
        val vb = o.getJSONArray("vb"); val vbw = FloatArray(4) { vb.getDouble(it).toFloat() }
        val ops = ArrayList<Op>()
        val a = o.getJSONArray("ops")
        for (i in 0 until a.length()) {
            val op = a.getJSONObject(i)
            when (op.getString("k")) {
                "s" -> {
                    val dash = op.optJSONArray("dash")?.let { d -> FloatArray(d.length()) { j -> d.getDouble(j).toFloat() } }
                    // An omitted 'o' means full opacity, and an omitted 'c' means the caller's
                    // colour.
                    ops.add(Stroke(PathParser.createPathFromPathData(op.getString("d")),
                        op.getDouble("w").toFloat(), op.optDouble("o", 1.0).toFloat(),
                        op.optString("c", "c"), op.optBoolean("fixed"), op.optBoolean("round"), dash))
                }
                "f" -> ops.add(Fill(PathParser.createPathFromPathData(op.getString("d")),
                    op.optDouble("o", 1.0).toFloat(), op.optString("c", "c")))
                "t" -> ops.add(Words(op.getString("text"),
                    op.getDouble("x").toFloat(), op.getDouble("y").toFloat(),
                    op.getDouble("size").toFloat(), op.optDouble("spacing", 0.0).toFloat(),
                    op.optDouble("o", 1.0).toFloat(), op.optString("c", "c")))
                "g" -> {
                    // Each stop is [offset, colour, optional alpha]. Offsets and colours come out
                    // the same length, as LinearGradient requires.
                    val rect = op.getJSONArray("rect"); val line = op.getJSONArray("line"); val st = op.getJSONArray("stops")
                    ops.add(Gradient(rect.getDouble(0).toFloat(), rect.getDouble(1).toFloat(),
                        rect.getDouble(2).toFloat(), rect.getDouble(3).toFloat(),
                        FloatArray(4) { line.getDouble(it).toFloat() },
                        FloatArray(st.length()) { st.getJSONArray(it).getDouble(0).toFloat() },
                        (0 until st.length()).map { st.getJSONArray(it).getString(1) to st.getJSONArray(it).optDouble(2, 1.0).toFloat() }))
                }
            }
        }
        // Any fit other than "none" or "slice" is drawn as meet.
        return Def(vbw, o.optString("fit", "slice"), ops)
    }

    // Bitmap size for a view size: snapped to multiples of 16 above 256 px, else to even sizes.
    // A whole square 'slice' figure gets a square bitmap of the larger side.
    fun sizeFor(key: String, w: Int, h: Int, whole: Boolean): Pair<Int, Int>? {
        val d = def(key) ?: return null
        // 257 snaps to 272, 256 stays 256 and 101 becomes 102. Fewer distinct sizes give more
        // cache hits.
        val snap: (Int) -> Int = { if (it > 256) ((it + 15) / 16) * 16 else ((it + 1) / 2) * 2 }
        return if (whole && d.fit == "slice" && d.vb[2] == d.vb[3]) { val s = snap(maxOf(w, h)); s to s }
               else snap(w) to snap(h)
    }

    fun bitmap(key: String, colour: Int, vw: Int, vh: Int, whole: Boolean): Bitmap? {
        // Zero or negative sizes give no bitmap, because createBitmap cannot make one.
        if (vw <= 0 || vh <= 0) return null
        val (w, h) = sizeFor(key, vw, vh, whole) ?: return null
        // The colour is part of the key, so each colour is drawn and kept as its own bitmap.
        val mk = "$key|$colour|$w|$h"
        kept[mk]?.let { return it }
        // The first caller for a key draws; concurrent callers wait on its task. The def is read
        // only inside the task, and a missing def there is an error.
        val task = FutureTask<Bitmap> { draw(def(key)!!, colour, w, h) }
        // A caller that finds a task already running waits on it. If that draw throws, get()
        // throws here too.
        drawing.putIfAbsent(mk, task)?.let { return it.get() }
        try {
            Trace.beginSection("KiviArt.draw ${w}x${h}")
            task.run()
            // A failed draw throws from get(). The finally block still removes the entry, so a
            // later call draws again.
            return task.get().also { kept.put(mk, it) }
        } finally {
            Trace.endSection()
            drawing.remove(mk)
        }
    }

    private fun resolve(c: String, colour: Int, alpha: Float): Int {
        // The op's alpha multiplies the colour's own alpha, so 255 with 0.8 gives 204.
        val or = if (c == "c") colour else colour(c)
        return Color.argb((Color.alpha(or) * alpha).toInt().coerceIn(0, 255),
            Color.red(or), Color.green(or), Color.blue(or))
    }

    private fun draw(d: Def, colour: Int, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val (x0, y0, vw, vh) = d.vb
        // A 20x20 viewBox in a 40x30 bitmap: slice uses scale 2 and overflows the height by 10,
        // while meet uses 1.5 and leaves 5 px at each side.
        val scale = when (d.fit) {
            "none" -> null
            "slice" -> maxOf(w / vw, h / vh)
            else -> minOf(w / vw, h / vh)
        }
        // Maps viewBox units to bitmap pixels: stretched for 'none', else centred at one scale.
        val m = Matrix()
        if (scale == null) {
            m.setScale(w / vw, h / vh)
        } else {
            m.setTranslate((w - vw * scale) / 2f, (h - vh * scale) / 2f)
            m.preScale(scale, scale)
        }
        // Pre-operations apply first, so a point is shifted by the viewBox origin, then scaled,
        // then centred.
        m.preTranslate(-x0, -y0)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val d0 = density
        val p = Path()
        for (op in d.ops) {
            // reset clears the shader, dash and letter spacing left by the previous op, and
            // anti-aliasing with them, so that flag is set again.
            paint.reset(); paint.flags = Paint.ANTI_ALIAS_FLAG
            when (op) {
                is Stroke -> {
                    paint.style = Paint.Style.STROKE; paint.color = resolve(op.colour, colour, op.alpha)
                    if (op.round) { paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND }
                    if (op.fixed) {
                        // Fixed strokes: the path is transformed, the width and dash stay in dp.
                        op.path.transform(m, p)
                        paint.strokeWidth = op.width * d0
                        if (op.dash != null) paint.pathEffect = DashPathEffect(FloatArray(op.dash.size) { op.dash[it] * d0 }, 0f)
                        canvas.drawPath(p, paint)
                    } else {
                        canvas.save(); canvas.concat(m)
                        paint.strokeWidth = op.width
                        if (op.dash != null) paint.pathEffect = DashPathEffect(op.dash, 0f)
                        canvas.drawPath(op.path, paint); canvas.restore()
                    }
                }
                is Fill -> {
                    paint.style = Paint.Style.FILL; paint.color = resolve(op.colour, colour, op.alpha)
                    canvas.save(); canvas.concat(m)
                    canvas.drawPath(op.path, paint); canvas.restore()
                }
                is Words -> {
                    paint.color = resolve(op.colour, colour, op.alpha)
                    paint.typeface = Typeface.MONOSPACE
                    paint.textSize = op.size                         // viewBox units, scaled with the rest
                    // A spacing of 0.5 at size 4 is 0.125 em. A zero size skips this step to avoid
                    // dividing by zero.
                    if (op.size > 0f) paint.letterSpacing = op.spacing / op.size  // spacing in em
                    canvas.save(); canvas.concat(m)
                    canvas.drawText(op.text, op.x, op.y, paint)
                    canvas.restore()
                }
                is Gradient -> {
                    val (rx, ry, rw, rh) = floatArrayOf(op.x, op.y, op.w, op.h)
                    val (gx1, gy1, gx2, gy2) = op.line
                    // Line ends are fractions of the rect, so [0,0,0,1] on a 20x20 rect runs from
                    // top to bottom.
                    paint.shader = LinearGradient(rx + gx1 * rw, ry + gy1 * rh, rx + gx2 * rw, ry + gy2 * rh,
                        op.colours.map { resolve(it.first, colour, it.second) }.toIntArray(), op.stops, Shader.TileMode.CLAMP)
                    canvas.save(); canvas.concat(m)
                    canvas.drawRect(rx, ry, rx + rw, ry + rh, paint)
                    canvas.restore()
                }
            }
        }
        // Prepare the bitmap for drawing now rather than on the first frame that shows it.
        bmp.prepareToDraw()
        return bmp
    }

    // Self-test: parses and draws a small definition using every kind of op.
    fun draws(): Boolean = try {
        // Any failure returns false instead of throwing.
        val d = parse("""{"vb":[0,0,20,20],"fit":"meet","ops":[
      {"k":"g","rect":[0,0,20,20],"line":[0,0,0,1],"stops":[[0,"#ff0000",0],[1,"#0000ff",1]]},
      {"k":"f","d":"M2 2h6v6H2z","c":"rgba(0, 128, 0, 0.5)"},
      {"k":"s","d":"M10 10a4 4 0 1 0 8 0a4 4 0 1 0-8 0Z","w":1,"o":0.8},
      {"k":"s","d":"M1 18q4-4 8 0t8 0","w":0.5,"fixed":true,"round":true},
      {"k":"s","d":"M1 12H9","w":1,"dash":[1,1]},
      {"k":"t","text":"kivi","x":1,"y":16,"size":4,"spacing":0.5}]}""")
        d.ops.size == 6 && draw(d, Color.BLACK, 20, 20).width == 20
    } catch (e: Throwable) { false }
}
