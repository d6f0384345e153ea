/*
 * Copies a map file and an optional render theme from content URIs into the app cache, then builds
 * a tile renderer over the copied map. On the main thread it replaces every layer in the MapView
 * with that renderer plus the caller's overlay objects, and centers the view. The overlays are
 * only added here, so changes the caller later makes to them show on the map. Any failure is
 * reported in a toast.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.datastore.MultiMapDataStore
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.InternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme

/**
 * 地図ファイルとテーマを読み込み、MapView に設定する。
 * 読み込み後に全オーバーレイレイヤーを追加し、地図の開始位置にセンタリングする。
 */
internal class LoadMapLayers(
    private val context: Context,
    private val mapUri: Uri,
    private val themeUri: Uri?,
    private val mapView: MapView,
    private val previousTrackPolyline: Polyline,
    private val recordingTrackPolyline: Polyline,
    private val guidanceLine: Polyline,
    private val precisionCrosshairH: Polyline,
    private val precisionCrosshairV: Polyline,
    private val fixedZoomCursorMarker: Marker,
    private val circle10cm: Circle,
    private val circle50cm: Circle,
    private val circle1m: Circle,
    private val poiMarkers: List<Marker>,
    private val dxfLinePolylines: List<Polyline>,
    private val dxfPolygonPolygons: List<Polygon>,
    private val referenceLinePolylines: List<Polyline>,
    private val referencePolygonPolygons: List<Polygon>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * As a suspend function type, an instance can be passed directly as a coroutine block. The
     * file copying runs on the caller's dispatcher, and only the layer changes move to the main
     * thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Map ファイルをキャッシュにコピーして開く
            val mapCacheFile = File(context.cacheDir, "current.map")
            // MapFile reads from a File, so the map is first copied over the fixed cache file from
            // the previous load. If the resolver returns null, nothing is copied and whatever
            // current.map already holds is opened.
            context.contentResolver.openInputStream(mapUri)?.use { input ->
                FileOutputStream(mapCacheFile).use { output -> input.copyTo(output) }
            }
            val mapFile = MapFile(mapCacheFile)

            // Theme ファイルの準備
            val renderTheme: XmlRenderTheme = if (themeUri != null) {
                val themeCacheFile = File(context.cacheDir, "current.xml")
                context.contentResolver.openInputStream(themeUri)?.use { input ->
                    FileOutputStream(themeCacheFile).use { output -> input.copyTo(output) }
                }
                // The theme is likewise read from its cached copy, so a null stream leaves the
                // previous current.xml in use.
                ExternalRenderTheme(themeCacheFile)
            } else {
                InternalRenderTheme.DEFAULT
            }

            // タイルキャッシュ・レイヤーの構築
            val tileCache = AndroidUtil.createTileCache(
                context, "mapcache",
                mapView.model.displayModel.tileSize, 1f, 1.0,
            )
            val multiMapDataStore = MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_FIRST)
            // With only one store, the RETURN_FIRST policy has nothing else to choose. Both false
            // flags stop the file's own start zoom and position from being applied; those are set
            // explicitly below.
            multiMapDataStore.addMapDataStore(mapFile, false, false)
            val tileRendererLayer = TileRendererLayer(
                tileCache,
                multiMapDataStore,
                mapView.model.mapViewPosition,
                AndroidGraphicFactory.INSTANCE,
            )
            tileRendererLayer.setXmlRenderTheme(renderTheme)

            // メインスレッドで UI を更新
            withContext(Dispatchers.Main) {
                // Clearing first makes a repeated load replace the old renderer and overlays
                // rather than add a second set.
                mapView.layerManager.layers.clear()
                // Layers are drawn in list order, so the tiles sit at the bottom and each later
                // overlay paints over the earlier ones. The 1m circle therefore ends up above the
                // 10cm circle.
                mapView.layerManager.layers.add(tileRendererLayer)

                // トラック・ガイドライン・精密クロスヘア
                mapView.layerManager.layers.add(previousTrackPolyline)
                mapView.layerManager.layers.add(recordingTrackPolyline)
                mapView.layerManager.layers.add(guidanceLine)
                mapView.layerManager.layers.add(precisionCrosshairH)
                mapView.layerManager.layers.add(precisionCrosshairV)

                // 固定ズームカーソルと同心円 10cm → 50cm → 1m
                mapView.layerManager.layers.add(fixedZoomCursorMarker)
                mapView.layerManager.layers.add(circle10cm)
                mapView.layerManager.layers.add(circle50cm)
                mapView.layerManager.layers.add(circle1m)

                // POI マーカー・DXF・参照オーバーレイ
                poiMarkers.forEach { mapView.layerManager.layers.add(it) }
                // Each list is read once, at load time. Elements added to it later are not put on
                // the map by this class.
                dxfLinePolylines.forEach { mapView.layerManager.layers.add(it) }
                dxfPolygonPolygons.forEach { mapView.layerManager.layers.add(it) }
                referenceLinePolylines.forEach { mapView.layerManager.layers.add(it) }
                referencePolygonPolygons.forEach { mapView.layerManager.layers.add(it) }

                // 地図の開始位置にセンタリング
                mapView.model.mapViewPosition.center = mapFile.startPosition()
                // The center comes from the map file's start position, but the zoom is always 17,
                // whatever the file stores.
                mapView.model.mapViewPosition.zoomLevel = 17
            }
        } catch (e: Exception) {
            // The error is only printed and shown in a long toast, so invoke still returns
            // normally.
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "지도 불러오기 오류: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
