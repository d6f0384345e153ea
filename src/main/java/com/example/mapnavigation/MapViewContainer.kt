/*
 * Renders an offline map with a Compose UI on top and keeps the map's overlay layers in step with
 * the caller's data. A single remembered mapsforge view holds many overlay objects that are
 * created once: track lines, a guidance line, a crosshair, accuracy circles and a cursor marker.
 * There are also lists of per-item layers for POIs, reference shapes and DXF shapes. Each
 * LaunchedEffect rebuilds one group of layers when its keys change, shifting every point by
 * mapOffsetX and mapOffsetY, then calls postInvalidate. A touch listener reports the map center
 * back through onMapCenterChanged while the user drags. A Compose crosshair and a compass are
 * drawn over the map.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun MapViewContainer(
    modifier: Modifier = Modifier,
    mapUri: Uri,
    themeUri: Uri?,
    currentLocation: Location?,
    centerOnGpsTrigger: Int,
    previousTrackPoints: List<LatLong>,
    recordingTrackPoints: List<LatLong>,
    poiPoints: List<PoiPoint>,
    destination: PoiPoint?,
    phoneBearing: Float,
    gpsBearing: Float,
    mapOffsetX: Float,
    mapOffsetY: Float,
    isExploring: Boolean,
    onMapCenterChanged: (LatLong) -> Unit,
    referenceLines: List<List<LatLong>>,
    referencePolygons: List<List<LatLong>>,
    dxfLines: List<List<LatLong>> = emptyList(),
    dxfPolygons: List<List<LatLong>> = emptyList()
) {
    val context = LocalContext.current
    
    // The view is remembered so that recomposition never replaces it; every overlay and effect
    // below works on this one instance.
    val mapView = remember {
        MapView(context).apply {
            isClickable = true
            setBuiltInZoomControls(true)
            mapScaleBar.isVisible = true
            
            // 提高縮放上限至 28 (更深層放大)
            model.mapViewPosition.zoomLevelMax = 28
            
            // downX, downY and isDragging live in this closure and are shared across touch events;
            // ACTION_DOWN resets all three for each gesture.
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            var downX = 0f
            var downY = 0f
            var isDragging = false
            
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                        downY = event.y
                        isDragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.x - downX
                        val dy = event.y - downY
                        // A move counts as a drag once its straight-line distance from the down
                        // point passes the slop. With a slop of 8, dx = 6 and dy = 6 give about
                        // 8.49, which starts the drag. After that, every later move reports the
                        // center without testing the distance again.
                        if (isDragging || sqrt((dx * dx + dy * dy).toDouble()) > touchSlop) {
                            isDragging = true
                            // The listener runs before the view handles the event, so the center
                            // is read in a posted runnable, after the map has applied this move.
                            post { onMapCenterChanged(model.mapViewPosition.center) }
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the map still pans and zooms
                // itself.
                false
            }
        }
    }

    // Two crosshair lines come from the same factory; the location effect later fills one with
    // horizontal end points and the other with vertical ones.
    val precisionCrosshairH = remember { createPrecisionCrosshairPolyline() }
    val precisionCrosshairV = remember { createPrecisionCrosshairPolyline() }
    val fixedZoomCursorMarker = remember { createFixedZoomCursorMarker() }
    val previousTrackPolyline = remember { createTrackPolyline(Color.BLUE, 12f) }
    val recordingTrackPolyline = remember { createTrackPolyline(Color.RED, 12f) }
    // These lists remember which layers this composable added, so a later rebuild can remove
    // exactly those layers before adding new ones.
    val poiMarkers = remember { mutableListOf<Marker>() }
    val guidanceLine = remember { createGuidanceLine() }
    val circle10cm = remember { createDistanceCircle(0.1, Color.RED, 5f) } // 10cm，加粗
    val circle50cm = remember { createDistanceCircle(0.5, Color.CYAN, 2f) } // 50cm
    val circle1m = remember { createDistanceCircle(1.0, Color.MAGENTA, 2f) } // 1米
    
    val referenceLinePolylines = remember { mutableListOf<Polyline>() }
    val referencePolygonPolygons = remember { mutableListOf<Polygon>() }
    val dxfLinePolylines = remember { mutableListOf<Polyline>() }
    val dxfPolygonPolygons = remember { mutableListOf<Polygon>() }

    // Mirrors the map's zoom level as Compose state, so that the location effect, which lists it
    // as a key, runs again when the zoom changes.
    val currentZoom = remember { mutableStateOf(mapView.model.mapViewPosition.zoomLevel.toInt()) }

    // The observer is attached to the map position here; RemoveZoomObserver is the dispose result
    // and runs when this effect leaves the composition.
    DisposableEffect(mapView) {
        // 監聽縮放層級變化
        val observer = ZoomLevelObserver(mapView, currentZoom)
        mapView.model.mapViewPosition.addObserver(observer)
        RemoveZoomObserver(mapView, observer)
    }

    // Keyed on the map and theme URIs, so choosing a new file replaces the tile layer.
    LaunchedEffect(mapUri, themeUri) {
        // 清除舊圖層
        val oldLayer = mapView.layerManager.layers.filterIsInstance<TileRendererLayer>().firstOrNull()
        // The old tile layer is first taken out of the layer list so it is no longer drawn, then
        // its data store, renderer and tile cache are released.
        if (oldLayer != null) {
            mapView.layerManager.layers.remove(oldLayer)
            
            // close() 可能拋出異常
            try {
                oldLayer.mapDataStore.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            oldLayer.onDestroy()
            oldLayer.tileCache.destroy()
        }
        // 在 IO 執行緒載入地圖與圖層
        withContext(
            Dispatchers.IO,
            LoadMapLayers(
                context, mapUri, themeUri, mapView, previousTrackPolyline, recordingTrackPolyline, guidanceLine,
                precisionCrosshairH, precisionCrosshairV, fixedZoomCursorMarker, circle10cm, circle50cm, circle1m,
                poiMarkers, dxfLinePolylines, dxfPolygonPolygons, referenceLinePolylines, referencePolygonPolygons
            )
        )
    }

    LaunchedEffect(centerOnGpsTrigger) {
        // A trigger of 0 is skipped, so the first composition does not recenter; each later change
        // of the counter centers the map once on the location known at that moment.
        if (centerOnGpsTrigger > 0) {
            currentLocation?.let { 
                val mapCenter = LatLong(it.latitude, it.longitude).offset(mapOffsetX.toDouble(), mapOffsetY.toDouble())
                mapView.model.mapViewPosition.center = mapCenter
            }
        }
    }

    LaunchedEffect(poiPoints, mapOffsetX, mapOffsetY) {
        // 清空前須先從圖層管理器移除舊標記
        poiMarkers.forEach { mapView.layerManager.layers.remove(it) }
        poiMarkers.clear()
        
        poiPoints.forEach { poi ->
            val loc = LatLong(poi.location.latitude, poi.location.longitude).offset(mapOffsetX.toDouble(), mapOffsetY.toDouble())
            val circle = createPoiCircleMarker(context).apply { latLong = loc }
            val nameTag = createPoiTextMarker(context, poi.name).apply { latLong = loc }
            // Each POI adds two markers at the same point, a disc and a name label; both go into
            // poiMarkers so the next rebuild removes both.
            poiMarkers.add(circle); poiMarkers.add(nameTag)
            mapView.layerManager.layers.add(circle)
            mapView.layerManager.layers.add(nameTag)
        }
        mapView.postInvalidate()
    }

    LaunchedEffect(previousTrackPoints, mapOffsetX, mapOffsetY) {
        // The polyline object is reused and only its points are replaced, so its layer stays where
        // it is in the layer list.
        previousTrackPolyline.latLongs.clear()
        previousTrackPolyline.latLongs.addAll(previousTrackPoints.map { it.offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()) })
        mapView.postInvalidate()
    }

    LaunchedEffect(dxfLines, dxfPolygons, mapOffsetX, mapOffsetY) {
        // Same remove, clear and rebuild pattern as the POIs: grey 3-pixel lines and grey polygons
        // whose fill has alpha 50.
        dxfLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        dxfPolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        dxfLinePolylines.clear(); dxfPolygonPolygons.clear()
        dxfLines.forEach { ptList -> 
            val poly = createTrackPolyline(Color.GRAY, 3f)
            poly.latLongs.addAll(ptList.map { it.offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()) })
            dxfLinePolylines.add(poly); mapView.layerManager.layers.add(poly) 
        }
        dxfPolygons.forEach { ptList ->
            val poly = createReferencePolygon(ptList.map { it.offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()) }, AndroidGraphicFactory.INSTANCE.createColor(50, 128, 128, 128), Color.GRAY)
            dxfPolygonPolygons.add(poly); mapView.layerManager.layers.add(poly)
        }
        mapView.postInvalidate()
    }

    // Reference shapes are green: lines use alpha 180 and width 5, polygons use a fill with alpha
    // 80 and a solid green outline.
    LaunchedEffect(referenceLines, referencePolygons, mapOffsetX, mapOffsetY) {
        // 加上新標記前，先清除舊的
        referenceLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        referencePolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        referenceLinePolylines.clear(); referencePolygonPolygons.clear()
        
        referenceLines.forEach { ptList ->
            val poly = createTrackPolyline(Color.argb(180, 0, 255, 0), 5f) // 參考線寬 5f
            poly.latLongs.addAll(ptList.map { it.offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()) })
            referenceLinePolylines.add(poly); mapView.layerManager.layers.add(poly)
        }
        referencePolygons.forEach { ptList ->
            val poly = createReferencePolygon(ptList.map { it.offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()) }, AndroidGraphicFactory.INSTANCE.createColor(80, 0, 255, 0), Color.GREEN)
            referencePolygonPolygons.add(poly); mapView.layerManager.layers.add(poly)
        }
        mapView.postInvalidate()
    }

    // Rebuilds the location overlays. Zoom is a key so that the cursor's visibility follows the 18
    // threshold.
    LaunchedEffect(currentLocation, recordingTrackPoints, destination, mapOffsetX, mapOffsetY, isExploring, currentZoom.value) {
        // Falls back to the last recorded track point when there is no live location.
        val locLatLong = currentLocation?.let { LatLong(it.latitude, it.longitude) } ?: recordingTrackPoints.lastOrNull()
        // While exploring, the on-map location markers are hidden and the Compose crosshair at the
        // screen center is shown instead.
        if (locLatLong != null && !isExploring) {
            var targetLoc = locLatLong.offset(mapOffsetX.toDouble(), mapOffsetY.toDouble())

            // --- 核心偏移：向左偏 20 像素 (X: -20.0)，向上偏 13 像素 (Y: -13.0) ---
            val projection = mapView.mapViewProjection
            val xyPixels = projection.toPixels(targetLoc)
            // The point is moved to screen pixels, shifted, and converted back. For example, pixel
            // (500, 800) becomes (480, 787). If fromPixels returns null, for instance before the
            // view has a size, the unshifted point is used.
            targetLoc = projection.fromPixels(xyPixels.x - 20.0, xyPixels.y - 13.0) ?: targetLoc

            // 水平十字線 (0.1米範圍)
            val leftEnd = targetLoc.offset(-0.1, 0.0); val rightEnd = targetLoc.offset(0.1, 0.0)
            precisionCrosshairH.latLongs.clear(); precisionCrosshairH.latLongs.add(leftEnd); precisionCrosshairH.latLongs.add(rightEnd)
            precisionCrosshairH.setVisible(true)
            
            // 垂直十字線 (0.1米範圍)
            val bottomEnd = targetLoc.offset(0.0, -0.1); val topEnd = targetLoc.offset(0.0, 0.1)
            precisionCrosshairV.latLongs.clear(); precisionCrosshairV.latLongs.add(bottomEnd); precisionCrosshairV.latLongs.add(topEnd)
            precisionCrosshairV.setVisible(true)
            
            // 10CM、50CM 和 1M 精度圓
            circle10cm.setLatLong(targetLoc)
            circle50cm.setLatLong(targetLoc)
            circle1m.setLatLong(targetLoc)
            circle10cm.setVisible(true)
            circle50cm.setVisible(true)
            circle1m.setVisible(true)
            
            fixedZoomCursorMarker.latLong = targetLoc
            // The fixed-size cursor appears only below zoom 18; at higher zoom the crosshair and
            // circles are large enough to see.
            fixedZoomCursorMarker.setVisible(currentZoom.value < 18)
        } else {
            precisionCrosshairH.setVisible(false); precisionCrosshairV.setVisible(false)
            circle10cm.setVisible(false)
            circle50cm.setVisible(false)
            circle1m.setVisible(false)
            fixedZoomCursorMarker.setVisible(false)
        }
        // The recording track is refreshed on every run of this effect, even while exploring.
        recordingTrackPolyline.latLongs.clear()
        recordingTrackPolyline.latLongs.addAll(recordingTrackPoints.map { it.offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()) })
        // The guidance line uses only the live location, not the track fallback, so it is hidden
        // whenever the location is null.
        if (currentLocation != null && destination != null) {
            guidanceLine.latLongs.clear()
            guidanceLine.latLongs.add(LatLong(currentLocation.latitude, currentLocation.longitude).offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()))
            guidanceLine.latLongs.add(LatLong(destination.location.latitude, destination.location.longitude).offset(mapOffsetX.toDouble(), mapOffsetY.toDouble()))
            guidanceLine.isVisible = true
        } else { guidanceLine.isVisible = false }
        mapView.postInvalidate()
    }

    // Location.bearingTo gives degrees east of true north, from -180 to 180; it is null when
    // either end is missing.
    val destinationBearing = if (currentLocation != null && destination != null) currentLocation.bearingTo(destination.location) else null
    
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        
        if (isExploring) {
            // Screen-center crosshair, 20dp on each side of the center with 2dp strokes, marking
            // the point that onMapCenterChanged reports.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val crosshairLength = 20.dp.toPx()
                drawLine(ComposeColor.Red, Offset(center.x - crosshairLength, center.y), Offset(center.x + crosshairLength, center.y), 2.dp.toPx())
                drawLine(ComposeColor.Red, Offset(center.x, center.y - crosshairLength), Offset(center.x, center.y + crosshairLength), 2.dp.toPx())
            }
        }

        // The compass is a 100dp square placed 110dp down from the top edge and 16dp in from the
        // start edge.
        CompassView(
            phoneBearing = phoneBearing,
            gpsBearing = gpsBearing,
            destinationBearing = destinationBearing,
            modifier = Modifier
                .size(100.dp)
                .align(Alignment.TopStart)
                .offset(y = 110.dp)
                .padding(start = 16.dp)
        )
    }
}

/**
 * Draws a 100dp-style compass card on a Compose canvas. The N/E/S/W ring is turned by
 * -phoneBearing. A green triangle is turned by gpsBearing. When destinationBearing is not null, a
 * cyan needle runs from the center to the rim.
 */
@Composable
fun CompassView(
    phoneBearing: Float,
    gpsBearing: Float,
    destinationBearing: Float?,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        // The radius comes from the shorter side, so the dial fits a canvas that is not square.
        val radius = size.minDimension / 2
        val center = Offset(size.width / 2, size.height / 2)

        drawCircle(color = ComposeColor.Black.copy(alpha = 0.5f), radius = radius, center = center)
        drawCircle(color = ComposeColor.White, radius = radius, center = center, style = Stroke(2.dp.toPx()))

        // Rotating the labels against the phone bearing keeps N pointing the same way as the
        // device turns.
        rotate(degrees = -phoneBearing, pivot = center) {
            val directions = listOf("N" to 0f, "E" to 90f, "S" to 180f, "W" to 270f)
            directions.forEach { (label, angle) ->
                val rad = Math.toRadians(angle.toDouble() - 90).toFloat()
                // Labels sit on a ring 15dp inside the rim.
                val x = center.x + cos(rad) * (radius - 15.dp.toPx())
                val y = center.y + sin(rad) * (radius - 15.dp.toPx())
                val style = TextStyle(
                    color = if (label == "N") ComposeColor.Red else ComposeColor.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                val measuredText = textMeasurer.measure(label, style)
                // The measured size is halved and subtracted so that each label is centered on its
                // ring point and not hung from its top-left corner.
                drawText(textMeasurer, label, Offset(x - measuredText.size.width / 2, y - measuredText.size.height / 2), style)
            }
        }

        rotate(degrees = gpsBearing, pivot = center) {
            val path = Path().apply {
                // The triangle points up before rotation: its tip is 10dp inside the rim, and its
                // 12dp-wide base is 25dp inside.
                moveTo(center.x, center.y - radius + 10.dp.toPx())
                lineTo(center.x - 6.dp.toPx(), center.y - radius + 25.dp.toPx())
                lineTo(center.x + 6.dp.toPx(), center.y - radius + 25.dp.toPx())
                close()
            }
            drawPath(path, ComposeColor.Green)
        }

        destinationBearing?.let { bearing ->
            rotate(degrees = bearing, pivot = center) {
                drawLine(
                    color = ComposeColor.Cyan,
                    start = center,
                    end = Offset(center.x, center.y - radius),
                    strokeWidth = 3.dp.toPx()
                )
            }
        }
    }
}

/**
 * Builds a red 3-pixel line with no points yet; it starts hidden until the location effect fills
 * it and shows it.
 */
private fun createPrecisionCrosshairPolyline(): Polyline {
    val crosshairPaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setStrokeWidth(3f)
        setColor(Color.RED)
    }
    return Polyline(crosshairPaint, AndroidGraphicFactory.INSTANCE).apply {
        isVisible = false
    }
}

private fun createFixedZoomCursorMarker(): Marker {
    // A 40-pixel red disc with a white ring, drawn into a bitmap once and reused at every zoom
    // level.
    val size = 40
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = android.graphics.Paint().apply {
        color = Color.RED
        style = android.graphics.Paint.Style.FILL
        isAntiAlias = true
    }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.apply {
        color = Color.WHITE
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 3f
    }
    // The ring radius is reduced by half of the 3-pixel stroke, so the stroke stays inside the
    // bitmap edge.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1.5f, paint)
    val drawable = AndroidBitmap(bitmap)
    // The negative half-size offsets center the bitmap on its point. The marker has no position
    // until the location effect sets one, and it starts hidden.
    val marker = Marker(null, drawable, -drawable.width / 2, -drawable.height / 2)
    marker.isVisible = false
    return marker
}

/**
 * Shared by the track lines, the DXF lines and the reference lines; only the color and width
 * differ.
 */
private fun createTrackPolyline(color: Int, strokeWidth: Float): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setStrokeWidth(strokeWidth)
        setColor(color)
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

/**
 * The given points are copied into the polygon's point list; the fill color carries its own alpha,
 * and the outline is always 2 pixels wide.
 */
private fun createReferencePolygon(points: List<LatLong>, fillColor: Int, strokeColor: Int): Polygon {
    val fillPaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.FILL)
        setColor(fillColor)
    }
    val strokePaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setColor(strokeColor)
        setStrokeWidth(2f)
    }
    val polygon = Polygon(fillPaint, strokePaint, AndroidGraphicFactory.INSTANCE)
    polygon.latLongs.addAll(points)
    return polygon
}

private fun createGuidanceLine(): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setStrokeWidth(5f)
        setColor(Color.CYAN)
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

private fun createDistanceCircle(radius: Double, color: Int, strokeWidth: Float = 2f): Circle {
    val fillPaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.FILL)
        // The fill is fully transparent, so only the colored ring is seen.
        setColor(AndroidGraphicFactory.INSTANCE.createColor(0, 0, 0, 0))
    }
    val strokePaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setStrokeWidth(strokeWidth)
        setColor(color)
    }
    // The circle has no center until the location effect calls setLatLong; the Double radius is
    // narrowed to Float.
    return Circle(null, radius.toFloat(), fillPaint, strokePaint)
}

private fun createPoiCircleMarker(context: Context): Marker {
    // A 40-pixel yellow disc with a black 2-pixel ring, centered on the POI in the same way as the
    // zoom cursor.
    val bitmapSize = 40
    val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = android.graphics.Paint().apply {
        color = Color.YELLOW
        style = android.graphics.Paint.Style.FILL
        isAntiAlias = true
    }
    canvas.drawCircle(bitmapSize / 2f, bitmapSize / 2f, bitmapSize / 2f, paint)
    paint.apply {
        color = Color.BLACK
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 2f
    }
    canvas.drawCircle(bitmapSize / 2f, bitmapSize / 2f, bitmapSize / 2f - 1f, paint)
    val drawable = AndroidBitmap(bitmap)
    return Marker(null, drawable, -drawable.width / 2, -drawable.height / 2)
}

private fun createPoiTextMarker(context: Context, name: String): Marker {
    val textPaint = android.graphics.Paint().apply {
        color = Color.WHITE
        textSize = 35f
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    val outlinePaint = android.graphics.Paint().apply {
        color = Color.BLACK
        textSize = 35f
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.CENTER
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 2f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    
    val bounds = Rect()
    // The text bounds give the glyph height, and measureText gives the advance width; both get 20
    // pixels of padding. An empty name still yields a 20 by 20 bitmap.
    textPaint.getTextBounds(name, 0, name.length, bounds)
    val width = textPaint.measureText(name) + 20
    val height = bounds.height() + 20f
    
    val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    
    // 描邊 + 填充
    canvas.drawText(name, width / 2, height - 10, outlinePaint)
    canvas.drawText(name, width / 2, height - 10, textPaint)
    
    val drawable = AndroidBitmap(bitmap)
    // The vertical offset puts the label's bottom 25 pixels above the point, which clears the POI
    // disc that rises 20 pixels above it.
    return Marker(null, drawable, -drawable.width / 2, -drawable.height - 25)
}
