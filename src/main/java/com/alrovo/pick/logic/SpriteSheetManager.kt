/*
 * Loads sprite sheets, each a bitmap resource paired with a raw JSON resource that lists frame
 * rectangles, into one process-wide cache keyed by the JSON resource id. preload decodes and
 * parses on the IO dispatcher, then reports back on the main thread. The suspend variants wrap
 * that callback so callers can await one or several groups in order. get and getAllSprites read
 * the cache, while unload and clear remove entries and call recycle on them.
 */
package com.alrovo.pick.logic

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Rect
import com.alrovo.pick.model.SpriteData
import java.io.BufferedReader
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SpriteSheetManager {

    /**
     * Keyed by the raw JSON id, not the bitmap id. It is a concurrent map because preload writes
     * from IO threads while get may read from the main thread.
     */
    private val spriteCache = ConcurrentHashMap<Int, SpriteData>()

    /**
     * Each inner list needs the bitmap id at index 0 and the JSON id at index 1, and a shorter
     * list throws. The call returns at once because the work runs in a new IO coroutine.
     */
    fun preload(context: Context, resourceSets: List<List<Int>>, onComplete: () -> Unit = {}) {
        CoroutineScope(Dispatchers.IO).launch {
            val resources = context.resources

            for (set in resourceSets) {
                val bitmapResId = set[0]
                val metaResId = set[1]

                // Cached sheets are skipped, so preloading a set again only loads the pairs that
                // are missing.
                if (spriteCache.containsKey(metaResId)) continue

                val options = BitmapFactory.Options().apply {
                    // Decoding at the file's own pixel size, with no density scaling, keeps the
                    // JSON frame coordinates matching the bitmap pixels.
                    inScaled = false
                }
                val bitmap = BitmapFactory.decodeResource(resources, bitmapResId, options)


                val jsonString = resources.openRawResource(metaResId).bufferedReader().use(BufferedReader::readText)
                val root = JSONObject(jsonString)
                val frameArray = root.getJSONArray("frames")

                val frameRects = mutableListOf<Rect>()
                for (i in 0 until frameArray.length()) {
                    val frameObj = frameArray.getJSONObject(i)
                    val frame = frameObj.getJSONObject("frame")

                    val left = frame.getInt("x")
                    val top = frame.getInt("y")
                    // The JSON gives width and height but Rect needs edges, so x 10, y 20, w 30, h
                    // 40 becomes Rect(10, 20, 40, 60).
                    val right = left + frame.getInt("w")
                    val bottom = top + frame.getInt("h")

                    frameRects.add(Rect(left, top, right, bottom))
                }

                spriteCache[metaResId] = SpriteData(bitmap, frameRects)
            }

            // This runs once, after every set, even when all of them were skipped.
            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
    }

    /**
     * Suspends until preload's callback fires on the main thread.
     */
    suspend fun preloadSuspend(context: Context, ids: List<List<Int>>) =
        suspendCancellableCoroutine<Unit> { cont ->
            preload(context, ids) {
                cont.resume(Unit)
            }
        }

    /**
     * Each group finishes loading before the next one starts.
     */
    suspend fun preloadAllSuspend(context: Context, vararg resourceSets: List<List<Int>>) {
        for (set in resourceSets) {
            preloadSuspend(context, set)
        }
    }

    /**
     * Returns null until that sheet's preload has finished, and again after it is unloaded or
     * cleared.
     */
    fun get(metaResId: Int): SpriteData? = spriteCache[metaResId]

    fun clear() {
        spriteCache.forEach { (_, data) -> data.recycle() }
        spriteCache.clear()
    }

    /**
     * Returns a snapshot list of the cached values.
     */
    fun getAllSprites(): List<SpriteData> = spriteCache.map { it.value }

    /**
     * Only set[1] is read here, and ids that are not cached are ignored.
     */
    fun unload(resourceSet: List<List<Int>>) {

        for (set in resourceSet) {
            val meta = set[1]
            val spriteData = spriteCache.remove(meta)
            spriteData?.recycle()
        }
    }

    private fun decodeResource(res: Resources, resId: Int): Bitmap {
        return try {
            val src = ImageDecoder.createSource(res, resId)
            ImageDecoder.decodeBitmap(src) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_HARDWARE
                decoder.isMutableRequired = false
            }
        } catch (t: Throwable) {
            BitmapFactory.Options().run {
                inScaled = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
                BitmapFactory.decodeResource(res, resId, this)
            }.also { it.prepareToDraw() }
        }
    }
}
