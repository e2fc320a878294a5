/*
 * Draws project data on a Google Map: feature records as tappable markers, polylines and polygons,
 * a highlight overlay for the selected feature, the draft geometry being edited, a COGO preview,
 * and a live track pulled from a TrackGridView. Each overlay group keeps its map objects in its
 * own fields or lists, so it can be removed and redrawn without touching the others. The feature,
 * selection, draft and preview draw methods clear their group before drawing. Map listeners set in
 * the constructor send taps on tagged objects to selection and then to an optional callback.
 * Camera idle redraws the features when the zoom crosses the label threshold, and refreshTrack
 * compares stored counters with the view's metadata to choose between skipping, appending and a
 * full rebuild.
 */
package com.dravenix.rtk.bridge.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dravenix.rtk.bridge.project.GnssQualityColors;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;
import com.dravenix.rtk.bridge.view.TrackGridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class GoogleMapOverlayManager implements QgisMapLayerRenderer {
    /**
     * Called after the tapped feature has already been selected and highlighted, so the listener
     * sees the new selection state.
     */
    public interface OnQgisFeatureTapListener {
        void onQgisFeatureTapped(QgisFeatureRecord feature);
    }

    private static final int TRACK_COLOR = 0xFFC0C0C0;
    private static final float TRACK_WIDTH_PX = 4f;
    private static final float TRACK_POLYLINE_Z_INDEX = 9f;
    private static final float TRACK_POINT_Z_INDEX = 12f;
    private static final float TRACK_CURRENT_POINT_Z_INDEX = 13f;
    /**
     * Maximum vertices per track polyline, so a long track is drawn as several polylines rather
     * than one ever-growing one.
     */
    private static final int TRACK_CHUNK_VERTEX_LIMIT = 256;
    /**
     * Point labels are drawn into marker icons only at this zoom or closer.
     */
    private static final float POINT_LABEL_MIN_ZOOM = 18f;
    /**
     * Normalized fix-quality codes handed to GnssQualityColors; QUALITY_SINGLE is the fallback
     * when a point's quality cannot be looked up.
     */
    private static final int QUALITY_SINGLE = 0;
    private static final int QUALITY_FLOAT = 1;
    private static final int QUALITY_FIXED = 2;
    private final GoogleMap googleMap;
    private final Context context;
    /**
     * Both icons are built once in the constructor and are null when no Context was given; users
     * then fall back to default hue-coloured pins.
     */
    private final BitmapDescriptor cogoPointIcon;
    private final BitmapDescriptor selectedVertexIcon;
    private TrackGridView trackGridView;
    /**
     * Label visibility at the last feature draw; camera idle compares against it so features are
     * redrawn only when the zoom threshold is crossed.
     */
    private boolean lastPointLabelVisible;
    private final List<Polyline> trackPolylines = new ArrayList<Polyline>();
    /**
     * Vertex lists backing each track polyline, index-aligned with trackPolylines;
     * appendTrackPoint grows the last list and pushes it to its polyline.
     */
    private final List<List<LatLng>> trackPolylineChunks = new ArrayList<List<LatLng>>();
    /**
     * One marker per drawn track point in drawing order, so the last element is the latest point.
     */
    private final List<Marker> trackPointMarkers = new ArrayList<Marker>();
    /**
     * Counters copied from the last drawn snapshot; refreshTrack compares them with the view's
     * metadata to detect changes.
     */
    private int renderedTrackPointCount = 0;
    private long renderedTrackTotalPointsAdded = 0;

    /**
     * Copy of the list last passed to drawQgisFeatures, kept so camera idle can redraw the same
     * features with or without labels.
     */
    private final List<QgisFeatureRecord> qgisRenderedFeatures = new ArrayList<QgisFeatureRecord>();
    private final List<Marker> qgisPointMarkers = new ArrayList<Marker>();
    private final List<Polyline> qgisLines = new ArrayList<Polyline>();
    private final List<Polygon> qgisPolygons = new ArrayList<Polygon>();
    /**
     * The selection is drawn as extra map objects above the base feature objects (zIndex 10 and
     * 11) rather than by restyling them, so clearing it leaves the base objects untouched.
     */
    private QgisFeatureRecord selectedQgisFeature;
    private Marker selectedQgisPointMarker;
    private Polyline selectedQgisLine;
    private Polygon selectedQgisPolygon;
    private final List<Marker> selectedQgisVertexMarkers = new ArrayList<Marker>();
    private final List<Marker> cogoPreviewMarkers = new ArrayList<Marker>();
    private final List<Polyline> cogoPreviewLines = new ArrayList<Polyline>();
    /**
     * Draft geometry at zIndex 20; at most one of these three is non-null after updateActiveDraft.
     */
    private Marker activeFeatureMarker;
    private Polyline activeFeatureLine;
    private Polygon activeFeaturePolygon;
    private OnQgisFeatureTapListener onQgisFeatureTapListener;

    /**
     * Without a Context every icon falls back to a default pin and no point labels are ever drawn.
     */
    public GoogleMapOverlayManager(GoogleMap googleMap) {
        this(googleMap, null);
    }

    public GoogleMapOverlayManager(GoogleMap googleMap, Context context) {
        this.googleMap = googleMap;
        // Only the application context is retained; the passed context is still used right away to
        // build the two icons, so a short-lived context is not held.
        this.context = context != null ? context.getApplicationContext() : null;
        this.cogoPointIcon = context != null ? createCogoPointIcon(context) : null;
        this.selectedVertexIcon = context != null ? createSelectedVertexIcon(context) : null;
        // Returning true consumes the tap, which skips the map's default info window and camera
        // move for feature markers; track, preview and draft markers carry no feature tag and keep
        // the default behaviour. Selected-vertex markers carry the feature tag, so tapping one
        // re-selects that feature.
        googleMap.setOnMarkerClickListener(marker -> {
            Object tag = marker.getTag();
            if (tag instanceof QgisFeatureRecord) {
                handleQgisFeatureTapped((QgisFeatureRecord) tag);
                return true;
            }
            return false;
        });
        // Line and polygon taps arrive only for objects created as clickable, which here means the
        // base feature lines and polygons, not the highlight copies or the track.
        googleMap.setOnPolylineClickListener(polyline -> {
            Object tag = polyline.getTag();
            if (tag instanceof QgisFeatureRecord) {
                handleQgisFeatureTapped((QgisFeatureRecord) tag);
            }
        });
        googleMap.setOnPolygonClickListener(polygon -> {
            Object tag = polygon.getTag();
            if (tag instanceof QgisFeatureRecord) {
                handleQgisFeatureTapped((QgisFeatureRecord) tag);
            }
        });
        // Seeded from the current camera so the first idle event only redraws if the zoom actually
        // crossed the threshold.
        lastPointLabelVisible = shouldShowPointLabels();
        googleMap.setOnCameraIdleListener(() -> {
            boolean visible = shouldShowPointLabels();
            // A copy is passed because drawQgisFeatures clears qgisRenderedFeatures before adding
            // the given list back; passing the field itself would empty it first and draw nothing.
            if (visible != lastPointLabelVisible && !qgisRenderedFeatures.isEmpty()) {
                lastPointLabelVisible = visible;
                drawQgisFeatures(new ArrayList<QgisFeatureRecord>(qgisRenderedFeatures));
            }
        });
    }

    /**
     * Selection happens before the callback so the highlight is already on the map when the
     * listener runs.
     */
    private void handleQgisFeatureTapped(QgisFeatureRecord feature) {
        selectQgisFeature(feature);
        if (onQgisFeatureTapListener != null) {
            onQgisFeatureTapListener.onQgisFeatureTapped(feature);
        }
    }

    public void setTrackGridView(TrackGridView trackGridView) {
        this.trackGridView = trackGridView;
    }

    /**
     * Also zeroes the rendered counters, so the next refreshTrack does a full rebuild.
     */
    public void clearTrack() {
        clearTrackGeometry();
    }

    @Override
    public void clearQgisFeatures() {
        // Clearing the features also drops the selection; drawQgisFeatures resolves the selection
        // against the new list before calling this so it can restore it.
        clearSelectedQgisFeature();
        qgisRenderedFeatures.clear();
        for (Marker marker : qgisPointMarkers) {
            marker.remove();
        }
        qgisPointMarkers.clear();
        for (Polyline line : qgisLines) {
            line.remove();
        }
        qgisLines.clear();
        for (Polygon polygon : qgisPolygons) {
            polygon.remove();
        }
        qgisPolygons.clear();
    }

    /**
     * Replaces any previous draft. A POINT draft uses only the first point, and geometry types
     * other than the three handled ones draw nothing. zIndex 20 keeps the draft above the
     * selection overlay and the track markers.
     */
    @Override
    public void updateActiveDraft(RtkProjectLayer.GeometryType geometryType, List<GeoPoint> points) {
        clearActiveFeature();
        if (geometryType == null || points == null || points.isEmpty()) {
            return;
        }
        if (geometryType == RtkProjectLayer.GeometryType.POINT) {
            activeFeatureMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(points.get(0)))
                    .anchor(0.5f, 1f)
                    .zIndex(20f)
                    .icon(BitmapDescriptorFactory.defaultMarker(210f)));
            return;
        }

        // The same converted list serves both the line and the polygon branch.
        List<LatLng> latLngs = toLatLngs(points);
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING) {
            activeFeatureLine = googleMap.addPolyline(new PolylineOptions()
                    .color(Color.CYAN)
                    .width(6f)
                    .zIndex(20f)
                    .addAll(latLngs));
        } else if (geometryType == RtkProjectLayer.GeometryType.POLYGON) {
            activeFeaturePolygon = googleMap.addPolygon(new PolygonOptions()
                    .strokeColor(Color.CYAN)
                    .strokeWidth(5f)
                    .fillColor(Color.argb(40, 0, 255, 255))
                    .zIndex(20f)
                    .addAll(latLngs));
        }
    }

    /**
     * Replaces any previous preview; an invalid or null result leaves the preview empty. Lines at
     * zIndex 25 and points at 26 sit above every other overlay drawn here.
     */
    @Override
    public void updateCogoPreview(CogoEngine.Result result) {
        clearCogoPreview();
        if (result == null || !result.isValid()) {
            return;
        }
        for (List<GeoPoint> line : result.getPreviewLines()) {
            // A line with fewer than two points cannot be drawn as a polyline and is skipped.
            if (line.size() >= 2) {
                cogoPreviewLines.add(googleMap.addPolyline(new PolylineOptions()
                        .color(0xFF7A7A7A)
                        .width(4f)
                        .pattern(Arrays.<PatternItem>asList(new Dash(12f), new Gap(8f)))
                        .zIndex(25f)
                        .addAll(toLatLngs(line))));
            }
        }
        for (GeoPoint point : result.getPreviewPoints()) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(point))
                    .anchor(0.5f, 0.5f)
                    .zIndex(26f)
                    .icon(cogoPointIcon != null ? cogoPointIcon : BitmapDescriptorFactory.defaultMarker(120f)));
            // Only markers the map actually returned are tracked for later removal.
            if (marker != null) {
                cogoPreviewMarkers.add(marker);
            }
        }
    }

    private void clearCogoPreview() {
        for (Marker marker : cogoPreviewMarkers) {
            marker.remove();
        }
        cogoPreviewMarkers.clear();
        for (Polyline line : cogoPreviewLines) {
            line.remove();
        }
        cogoPreviewLines.clear();
    }

    /**
     * Draws a white disc under a smaller green disc, which shows as a green dot with a white ring.
     */
    private static BitmapDescriptor createCogoPointIcon(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 this gives a 36 px square with circle radii of 14 px and 10.4 px; Math.max
        // keeps the bitmap at least 16 px on low-density screens.
        int diameterPx = Math.max(16, Math.round(18f * density));
        Bitmap bitmap = Bitmap.createBitmap(diameterPx, diameterPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = diameterPx / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(center, center, 7f * density, paint);
        paint.setColor(0xFF29A36A);
        canvas.drawCircle(center, center, 5.2f * density, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private static BitmapDescriptor createSelectedVertexIcon(Context context) {
        return createSelectedVertexIcon(context, Color.CYAN);
    }

    /**
     * Same ring layout as the COGO icon, with the inner colour chosen by the caller and a slightly
     * larger bitmap.
     */
    private static BitmapDescriptor createSelectedVertexIcon(Context context, int overlayColor) {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 the bitmap is 40 px square, while the radii stay 14 px and 10.4 px as in
        // the COGO icon.
        int diameterPx = Math.max(18, Math.round(20f * density));
        Bitmap bitmap = Bitmap.createBitmap(diameterPx, diameterPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = diameterPx / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(center, center, 7f * density, paint);
        paint.setColor(overlayColor);
        canvas.drawCircle(center, center, 5.2f * density, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Rebuilds every feature object from scratch and then restores the previous selection, if that
     * feature is still present in the new list.
     */
    @Override
    public void drawQgisFeatures(List<QgisFeatureRecord> features) {
        // Must run before clearQgisFeatures, which sets selectedQgisFeature to null; matching by
        // id and layer name picks up the new record object for the same feature.
        QgisFeatureRecord previousSelection = resolveSelectedFeature(features, selectedQgisFeature);
        // Records the label state used for these icons so camera idle can tell when it changes.
        lastPointLabelVisible = shouldShowPointLabels();
        clearQgisFeatures();
        // Features with empty geometry are still kept here, so a later label redraw passes them on
        // again even though they get no map object.
        qgisRenderedFeatures.addAll(features);
        for (QgisFeatureRecord feature : features) {
            // An empty geometry would make get(0) fail for points and give an empty line or
            // polygon.
            if (feature.getGeometry().isEmpty()) {
                continue;
            }
            if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POINT) {
                // A POINT feature uses only its first vertex.
                LatLng point = toLatLng(feature.getGeometry().get(0));
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(point)
                        .title(feature.getName())
                        .snippet(feature.getDescription())
                        .anchor(0.5f, pointIconAnchorY(false, feature.getName()))
                        .icon(defaultPointIcon(feature.getColor(), false, normalizedLabel(feature.getName()))));
                if (marker != null) {
                    marker.setTag(feature);
                    qgisPointMarkers.add(marker);
                }
            } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.LINESTRING) {
                // Map stroke width is three times the feature's stroke width, e.g. a width of 2
                // draws a 6 px line.
                Polyline line = googleMap.addPolyline(new PolylineOptions()
                        .clickable(true)
                        .color(feature.getColor())
                        .width(feature.getStrokeWidth() * 3f)
                        .addAll(toLatLngs(feature)));
                line.setTag(feature);
                qgisLines.add(line);
            } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON) {
                // Fill and stroke use the same colour, so any transparency of the fill has to come
                // from the alpha of the feature's colour.
                Polygon polygon = googleMap.addPolygon(new PolygonOptions()
                        .clickable(true)
                        .strokeColor(feature.getColor())
                        .strokeWidth(feature.getStrokeWidth() * 3f)
                        .fillColor(feature.getColor())
                        .addAll(toLatLngs(feature)));
                polygon.setTag(feature);
                qgisPolygons.add(polygon);
            }
        }
        // A previous selection that is absent from the new list stays cleared.
        if (previousSelection != null) {
            setSelectedQgisFeature(previousSelection);
        }
    }

    public void setOnQgisFeatureTapListener(OnQgisFeatureTapListener listener) {
        this.onQgisFeatureTapListener = listener;
    }

    /**
     * Removes only the highlight objects and forgets the selection; base feature objects stay on
     * the map.
     */
    @Override
    public void clearSelectedQgisFeature() {
        selectedQgisFeature = null;
        if (selectedQgisPointMarker != null) {
            selectedQgisPointMarker.remove();
            selectedQgisPointMarker = null;
        }
        if (selectedQgisLine != null) {
            selectedQgisLine.remove();
            selectedQgisLine = null;
        }
        if (selectedQgisPolygon != null) {
            selectedQgisPolygon.remove();
            selectedQgisPolygon = null;
        }
        for (Marker marker : selectedQgisVertexMarkers) {
            marker.remove();
        }
        selectedQgisVertexMarkers.clear();
    }

    /**
     * Each object is removed and nulled so repeated calls are harmless.
     */
    public void clearActiveFeature() {
        if (activeFeatureMarker != null) {
            activeFeatureMarker.remove();
            activeFeatureMarker = null;
        }
        if (activeFeatureLine != null) {
            activeFeatureLine.remove();
            activeFeatureLine = null;
        }
        if (activeFeaturePolygon != null) {
            activeFeaturePolygon.remove();
            activeFeaturePolygon = null;
        }
    }

    /**
     * Null means deselect; any other feature replaces the current highlight.
     */
    @Override
    public void setSelectedQgisFeature(QgisFeatureRecord feature) {
        if (feature == null) {
            clearSelectedQgisFeature();
            return;
        }
        selectQgisFeature(feature);
    }

    /**
     * Returns the first record in the new list with the same id and layer name, or null when
     * nothing was selected or no record matches.
     */
    private QgisFeatureRecord resolveSelectedFeature(List<QgisFeatureRecord> features,
                                                    QgisFeatureRecord selectedFeature) {
        if (selectedFeature == null) {
            return null;
        }
        // equals is called on the candidate's layer name, so candidates are expected to carry a
        // non-null layer name.
        for (QgisFeatureRecord candidate : features) {
            if (candidate.getId() == selectedFeature.getId()
                    && candidate.getLayerName().equals(selectedFeature.getLayerName())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Clears the old highlight first, so at most one feature is highlighted at a time. The
     * highlight copies the geometry at zIndex 10 with a wider stroke, e.g. a stroke width of 1
     * gives a 3 px base line and a max(6, 4) = 6 px highlight. A POINT with empty geometry is
     * recorded as selected but draws nothing.
     */
    private void selectQgisFeature(QgisFeatureRecord feature) {
        clearSelectedQgisFeature();
        selectedQgisFeature = feature;
        // Generated PPK tracks keep their own colour when selected; everything else turns cyan.
        int overlayColor = selectedOverlayColor(feature);
        if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POINT
                && !feature.getGeometry().isEmpty()) {
            // The selected point icon is larger (24 instead of 20 dp), so the anchor is recomputed
            // with selected set to true.
            selectedQgisPointMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(feature.getGeometry().get(0)))
                    .title(feature.getName())
                    .snippet(feature.getDescription())
                    .anchor(0.5f, pointIconAnchorY(true, feature.getName()))
                    .zIndex(10f)
                    .icon(defaultPointIcon(overlayColor, true, normalizedLabel(feature.getName()))));
        } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.LINESTRING) {
            selectedQgisLine = googleMap.addPolyline(new PolylineOptions()
                    .color(overlayColor)
                    .width(Math.max(6f, feature.getStrokeWidth() * 4f))
                    .zIndex(10f)
                    .addAll(toLatLngs(feature)));
            // Generated PPK track lines get no vertex markers, while other lines and every polygon
            // do.
            if (!isGeneratedPpkTrackFeature(feature)) {
                drawSelectedVertexMarkers(feature);
            }
        } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON) {
            selectedQgisPolygon = googleMap.addPolygon(new PolygonOptions()
                    .strokeColor(overlayColor)
                    .strokeWidth(Math.max(5f, feature.getStrokeWidth() * 4f))
                    .fillColor(selectedFillColor(feature, overlayColor))
                    .zIndex(10f)
                    .addAll(toLatLngs(feature)));
            // Polygons always get vertex markers, including generated track polygons.
            drawSelectedVertexMarkers(feature);
        }
    }

    /**
     * Puts one tagged handle on every vertex of the feature at zIndex 11, just above the
     * highlight, and keeps them for removal with the selection.
     */
    private void drawSelectedVertexMarkers(QgisFeatureRecord feature) {
        // Without the prepared icon, the default pin takes the hue of the overlay colour, e.g.
        // cyan gives hue 180.
        BitmapDescriptor vertexIcon = selectedVertexIcon;
        for (GeoPoint point : feature.getGeometry()) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(point))
                    .anchor(0.5f, 0.5f)
                    .zIndex(11f)
                    .icon(vertexIcon != null
                            ? vertexIcon
                            : BitmapDescriptorFactory.defaultMarker(
                            markerHueForColor(selectedOverlayColor(feature)))));
            if (marker != null) {
                marker.setTag(feature);
                selectedQgisVertexMarkers.add(marker);
            }
        }
    }

    /**
     * Returns the feature's own colour for generated PPK tracks, cyan for every other feature.
     */
    private int selectedOverlayColor(QgisFeatureRecord feature) {
        return isGeneratedPpkTrackFeature(feature) ? feature.getColor() : Color.CYAN;
    }

    /**
     * Alpha 40 of 255 gives roughly a 16 percent opaque fill in the overlay colour.
     */
    private int selectedFillColor(QgisFeatureRecord feature, int overlayColor) {
        if (isGeneratedPpkTrackFeature(feature)) {
            return Color.argb(40, Color.red(overlayColor), Color.green(overlayColor),
                    Color.blue(overlayColor));
        }
        return Color.argb(40, 0, 255, 255);
    }

    /**
     * A feature counts as a generated PPK track only on the rtk_track layer, and then only if its
     * name or its description has the expected prefix.
     */
    private boolean isGeneratedPpkTrackFeature(QgisFeatureRecord feature) {
        if (!"rtk_track".equals(feature.getLayerName())) {
            return false;
        }
        String name = feature.getName();
        if (name != null && name.startsWith("ppk_track_")) {
            return true;
        }
        String description = feature.getDescription();
        return description != null && description.startsWith("PPK result:");
    }

    /**
     * Pulls the current track state from the view and brings the map in line with it. No view or
     * an empty track clears everything.
     */
    public void refreshTrack() {
        if (trackGridView == null) {
            clearTrack();
            return;
        }
        TrackGridView.TrackMeta meta = trackGridView.getTrackMeta();
        if (meta.pointCount <= 0) {
            clearTrack();
            return;
        }
        // Both counters unchanged means nothing new to draw.
        if (meta.pointCount == renderedTrackPointCount
                && meta.totalPointsAdded == renderedTrackTotalPointsAdded) {
            return;
        }

        // Example: rendered 10 points with 10 added and meta 13 points with 13 added gives deltas
        // 3 and 3, so only the new points are fetched and appended; meta 10 points with 12 added
        // gives deltas 0 and 2, so the whole track is rebuilt.
        int pointCountDelta = meta.pointCount - renderedTrackPointCount;
        long pointsAddedDelta = meta.totalPointsAdded - renderedTrackTotalPointsAdded;
        // Only append when every new point extended the track and none were dropped.
        boolean incremental = renderedTrackPointCount > 0
                && pointCountDelta > 0
                && pointsAddedDelta == pointCountDelta;
        // An incremental refresh asks for the segment starting at the first index not yet drawn; a
        // rebuild asks for everything from index 0.
        TrackGridView.TrackSegmentSnapshot segment = trackGridView.snapshotLatLonSegment(
                incremental ? renderedTrackPointCount : 0);
        if (incremental) {
            appendTrackSegment(segment);
        } else {
            rebuildTrack(segment);
        }
    }

    /**
     * Replaces all track geometry with the snapshot. latLonPoints interleaves latitude and
     * longitude, so its length halved is the point count; fewer than two entries holds no complete
     * point, and only the counters are recorded.
     */
    private void rebuildTrack(TrackGridView.TrackSegmentSnapshot segment) {
        clearTrackGeometry();
        if (segment.latLonPoints.length < 2) {
            renderedTrackPointCount = segment.totalPointCount;
            renderedTrackTotalPointsAdded = segment.totalPointsAdded;
            return;
        }

        // The polyline chunks are drawn first, then the markers, so a fresh chunk starts the list
        // trackPolylineChunks that later appends extend.
        int pointCount = segment.latLonPoints.length / 2;
        int chunkSize = Math.max(1, TRACK_CHUNK_VERTEX_LIMIT - 1);
        // Each chunk after the first repeats the previous chunk's last vertex to keep the line continuous.
        for (int start = 0; start < pointCount; start += chunkSize) {
            int chunkStart = start == 0 ? 0 : start - 1;
            int chunkEnd = Math.min(pointCount, start + TRACK_CHUNK_VERTEX_LIMIT);
            List<LatLng> points = new ArrayList<LatLng>(chunkEnd - chunkStart);
            for (int i = chunkStart; i < chunkEnd; i++) {
                int coordIndex = i * 2;
                points.add(new LatLng(segment.latLonPoints[coordIndex], segment.latLonPoints[coordIndex + 1]));
            }
            addTrackChunk(points);
        }

        // One marker per point; only the final one is drawn as the latest, with the larger icon
        // and the higher zIndex.
        for (int i = 0; i < pointCount; i++) {
            int coordIndex = i * 2;
            appendTrackPointMarker(
                    new LatLng(segment.latLonPoints[coordIndex], segment.latLonPoints[coordIndex + 1]),
                    segment.qualities[i],
                    i == pointCount - 1);
        }
        // Counters come from the snapshot rather than the earlier meta, so they describe what was
        // actually drawn.
        renderedTrackPointCount = segment.totalPointCount;
        renderedTrackTotalPointsAdded = segment.totalPointsAdded;
    }

    /**
     * Extends the existing track with the new points: polyline vertices first, then the old latest
     * marker is demoted, then new markers are added with the last one as latest.
     */
    private void appendTrackSegment(TrackGridView.TrackSegmentSnapshot segment) {
        int pointCount = segment.latLonPoints.length / 2;
        for (int i = 0; i < pointCount; i++) {
            int coordIndex = i * 2;
            appendTrackPoint(new LatLng(segment.latLonPoints[coordIndex], segment.latLonPoints[coordIndex + 1]));
        }
        // The marker that was latest gets the normal icon and zIndex back, so only one point
        // stands out after the append.
        if (!trackPointMarkers.isEmpty()) {
            int previousLastIndex = trackPointMarkers.size() - 1;
            Marker previousMarker = trackPointMarkers.get(previousLastIndex);
            // The demoted marker's quality is read from a fresh points snapshot at the marker's
            // index, falling back to single quality when the index is outside the snapshot.
            previousMarker.setIcon(trackPointIcon(lastTrackQuality(previousLastIndex), false));
            previousMarker.setZIndex(TRACK_POINT_Z_INDEX);
        }
        // The coordinates are read again here because the polyline loop above only extends the
        // lines and creates no markers.
        for (int i = 0; i < pointCount; i++) {
            int coordIndex = i * 2;
            appendTrackPointMarker(
                    new LatLng(segment.latLonPoints[coordIndex], segment.latLonPoints[coordIndex + 1]),
                    segment.qualities[i],
                    i == pointCount - 1);
        }
        renderedTrackPointCount = segment.totalPointCount;
        renderedTrackTotalPointsAdded = segment.totalPointsAdded;
    }

    /**
     * Adds one vertex to the track lines, starting the first chunk if none exists.
     */
    private void appendTrackPoint(LatLng point) {
        if (trackPolylineChunks.isEmpty()) {
            List<LatLng> points = new ArrayList<LatLng>(TRACK_CHUNK_VERTEX_LIMIT);
            points.add(point);
            addTrackChunk(points);
            return;
        }

        int chunkIndex = trackPolylineChunks.size() - 1;
        List<LatLng> points = trackPolylineChunks.get(chunkIndex);
        // A full chunk is left as it is, and a new chunk starts with the previous last vertex so
        // the drawn line has no gap at the join.
        if (points.size() >= TRACK_CHUNK_VERTEX_LIMIT) {
            LatLng previous = points.get(points.size() - 1);
            List<LatLng> nextPoints = new ArrayList<LatLng>(TRACK_CHUNK_VERTEX_LIMIT);
            nextPoints.add(previous);
            nextPoints.add(point);
            addTrackChunk(nextPoints);
            return;
        }

        // The map polyline does not follow later changes to the list, so setPoints sends the whole
        // updated list again.
        points.add(point);
        trackPolylines.get(chunkIndex).setPoints(points);
    }

    /**
     * The stored list is the same object appendTrackPoint later grows, and both lists receive one
     * entry here so their indexes stay aligned.
     */
    private void addTrackChunk(List<LatLng> points) {
        trackPolylineChunks.add(points);
        trackPolylines.add(googleMap.addPolyline(new PolylineOptions()
                .width(TRACK_WIDTH_PX)
                .color(TRACK_COLOR)
                .zIndex(TRACK_POLYLINE_Z_INDEX)
                .addAll(points)));
    }

    /**
     * Flat markers lie on the map surface. The latest point gets zIndex 13 above the others at 12,
     * and both sit above the track lines at 9; a null marker is not tracked.
     */
    private void appendTrackPointMarker(LatLng point, int quality, boolean isLatest) {
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(point)
                .anchor(0.5f, 0.5f)
                .flat(true)
                .zIndex(isLatest ? TRACK_CURRENT_POINT_Z_INDEX : TRACK_POINT_Z_INDEX)
                .icon(trackPointIcon(quality, isLatest)));
        if (marker != null) {
            trackPointMarkers.add(marker);
        }
    }

    /**
     * Removes every track line and marker and zeroes the counters, which forces the next
     * refreshTrack to rebuild.
     */
    private void clearTrackGeometry() {
        for (Polyline polyline : trackPolylines) {
            polyline.remove();
        }
        trackPolylines.clear();
        trackPolylineChunks.clear();
        for (Marker marker : trackPointMarkers) {
            marker.remove();
        }
        trackPointMarkers.clear();
        renderedTrackPointCount = 0;
        renderedTrackTotalPointsAdded = 0;
    }

    /**
     * Keeps only the hue, so saturation and brightness are lost; a grey or white colour has hue 0,
     * which gives a red default pin.
     */
    private float markerHueForColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * Returns QUALITY_SINGLE when there is no view or the index falls outside the snapshot's
     * qualities.
     */
    private int lastTrackQuality(int index) {
        if (trackGridView == null) {
            return QUALITY_SINGLE;
        }
        // A full points snapshot is taken on every call just to read one quality value.
        TrackGridView.PointsSnapshot snapshot = trackGridView.snapshotPoints();
        if (snapshot.qualities.length == 0 || index < 0 || index >= snapshot.qualities.length) {
            return QUALITY_SINGLE;
        }
        return snapshot.qualities[index];
    }

    /**
     * Without a Context the point becomes a default pin with the matching hue, and latest and
     * normal points look the same.
     */
    private BitmapDescriptor trackPointIcon(int quality, boolean isLatest) {
        int color = GnssQualityColors.forNormalizedQuality(quality);
        return context != null
                ? createTrackPointIcon(context, color, isLatest)
                : BitmapDescriptorFactory.defaultMarker(markerHueForColor(color));
    }

    /**
     * The radii are raw pixels and are not scaled by density; only the padding uses density. At
     * density 3 the latest point is round(20.16 + 3) = 23 px wide and a normal point round(11.76 +
     * 3) = 15 px, while at density 1 they are 22 px and 14 px.
     */
    private static BitmapDescriptor createTrackPointIcon(Context context, int color, boolean isLatest) {
        float density = context.getResources().getDisplayMetrics().density;
        float outerRadius = isLatest ? 10.08f : 5.88f;
        float innerRadius = isLatest ? 7.56f : 3.36f;
        // Padding of at least 2 px keeps the anti-aliased outer circle from being clipped at the
        // bitmap edge.
        int diameterPx = Math.max(10, Math.round(outerRadius * 2f + Math.max(2f, density)));
        Bitmap bitmap = Bitmap.createBitmap(diameterPx, diameterPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = diameterPx / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF5F5F5);
        canvas.drawCircle(center, center, outerRadius, paint);

        paint.setColor(color);
        canvas.drawCircle(center, center, innerRadius, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private List<LatLng> toLatLngs(QgisFeatureRecord feature) {
        List<LatLng> points = new ArrayList<LatLng>(feature.getGeometry().size());
        for (GeoPoint point : feature.getGeometry()) {
            points.add(toLatLng(point));
        }
        return points;
    }

    private List<LatLng> toLatLngs(List<GeoPoint> points) {
        List<LatLng> latLngs = new ArrayList<LatLng>(points.size());
        for (GeoPoint point : points) {
            latLngs.add(toLatLng(point));
        }
        return latLngs;
    }

    /**
     * False when the map has no camera position yet, so no labels are drawn in that case.
     */
    private boolean shouldShowPointLabels() {
        return googleMap.getCameraPosition() != null
                && googleMap.getCameraPosition().zoom >= POINT_LABEL_MIN_ZOOM;
    }

    /**
     * Trims the label and turns a blank one into null, so no label row is reserved in the icon.
     */
    private String normalizedLabel(String label) {
        if (label == null) {
            return null;
        }
        String trimmed = label.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Without a Context the colour is ignored: the pin has hue 210 when selected and 120
     * otherwise. The label is dropped below the zoom threshold.
     */
    private BitmapDescriptor defaultPointIcon(int color, boolean selected, String label) {
        if (context == null) {
            return BitmapDescriptorFactory.defaultMarker(selected ? 210f : 120f);
        }
        return createQgisPointIcon(context, color, selected,
                shouldShowPointLabels() ? normalizedLabel(label) : null);
    }

    /**
     * Finds the anchor that puts the marker circle, not the middle of the bitmap, on the feature's
     * position, and must follow the same layout as createQgisPointIcon: a label row on top, the
     * circle at the bottom.
     */
    private float pointIconAnchorY(boolean selected, String label) {
        String normalizedLabel = shouldShowPointLabels() ? normalizedLabel(label) : null;
        if (normalizedLabel == null || context == null) {
            return 0.5f;
        }
        float density = context.getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(12f * density);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float labelHeight = 4f * density + metrics.bottom - metrics.top;
        float markerDiameter = (selected ? 24f : 20f) * density;
        float iconHeight = labelHeight + markerDiameter;
        // With a label row of height L and a marker of diameter D the anchor is (L + D/2) / (L +
        // D); for example L = 40 and D = 40 give 60 / 80 = 0.75. Without a label the circle is
        // centred and 0.5 is used.
        return (iconHeight - markerDiameter * 0.5f) / iconHeight;
    }

    /**
     * Builds a hollow circle with a crosshair in the feature's colour, optionally topped by a
     * centred, outlined label. The bitmap is as wide as the wider of marker and label and as tall
     * as both stacked.
     */
    private static BitmapDescriptor createQgisPointIcon(Context context, int color,
                                                        boolean selected, String label) {
        float density = context.getResources().getDisplayMetrics().density;
        float labelSizePx = 12f * density;
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(labelSizePx);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        Paint labelOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelOutlinePaint.setColor(0xCC000000);
        labelOutlinePaint.setTextSize(labelSizePx);
        labelOutlinePaint.setTextAlign(Paint.Align.CENTER);
        labelOutlinePaint.setStyle(Paint.Style.STROKE);
        labelOutlinePaint.setStrokeWidth(Math.max(2f, 2f * density));
        labelOutlinePaint.setStrokeJoin(Paint.Join.ROUND);

        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        float labelHeight = label == null ? 0f : 4f * density + metrics.bottom - metrics.top;
        float markerDiameter = (selected ? 24f : 20f) * density;
        // Adds 8 dp to the measured text width, leaving 4 dp on each side of the label.
        float labelWidth = label == null ? 0f : labelPaint.measureText(label) + 8f * density;
        int widthPx = Math.max(
                Math.max(20, Math.round(markerDiameter)),
                Math.round(labelWidth));
        int heightPx = Math.max(20, Math.round(labelHeight + markerDiameter));
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = widthPx / 2f;
        // With a label the circle sits at the bottom of the bitmap, which is the point
        // pointIconAnchorY aims the anchor at.
        float markerCenter = label == null ? heightPx / 2f : heightPx - markerDiameter * 0.5f;
        // The radius is inset by at least 2 px so the stroke stays inside the bitmap; at density 2
        // an unselected marker is 40 px wide with radius 16 px and crosshair arms of 8.32 px.
        float radius = markerDiameter * 0.5f - Math.max(2f, 2f * density);
        float strokeWidth = Math.max(1.25f, (selected ? 1.6f : 1.25f) * density);
        float crosshairRadius = radius * 0.52f;

        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(strokeWidth);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        markerPaint.setColor(color);
        canvas.drawCircle(center, markerCenter, radius, markerPaint);

        canvas.drawLine(center, markerCenter - crosshairRadius,
                center, markerCenter + crosshairRadius, markerPaint);
        canvas.drawLine(center - crosshairRadius, markerCenter,
                center + crosshairRadius, markerCenter, markerPaint);
        if (label != null) {
            // metrics.top is negative, so this puts the top of the text 2 dp below the top edge of
            // the bitmap. The dark outline is drawn before the white fill so the label stays
            // readable on light and dark map tiles.
            float textY = 2f * density - metrics.top;
            canvas.drawText(label, center, textY, labelOutlinePaint);
            canvas.drawText(label, center, textY, labelPaint);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Only latitude and longitude are carried over; any altitude on the point is dropped.
     */
    private LatLng toLatLng(GeoPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
