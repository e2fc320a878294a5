package com.dravenix.rtk.bridge;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.osmdroid.util.GeoPoint;

public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

    private SerialService service;
    private UnitSettings unitSettings;
    private Button btnGisStart;
    private AppCompatImageButton btnGisStartIcon;
    private Button btnGisAddPt;
    private Button btnGisManage;
    private AppCompatImageButton btnGisManageIcon;
    private QgisProjectSessionManager qgisProjectSessionManager;
    private QgisFeatureWorkflowController qgisFeatureWorkflowController;
    private double lastGnssLat = 0;
    private double lastGnssLon = 0;
    private double lastGnssAlt = 0;
    private int lastGnssQuality = 0;
    private float lastGnssHdop = 0f;
    private float lastGnssHorizontalAccuracy = 0f;
    private long lastGnssTimestamp = 0;
    /**
     * Set together just before the camera launch, so they describe the same capture.
     * clearPendingQgisPhotoCapture resets both.
     */
    private QgisPhotoSnapshot pendingQgisPhotoSnapshot;
    private File pendingQgisPhotoFile;
    private final Handler mainLooper = new Handler(Looper.getMainLooper());

    /**
     * Holds the fix taken when the capture starts. The footer then shows the position at the
     * moment of the tap, not where the device is when the camera returns.
     */
    private static final class QgisPhotoSnapshot {
        final double latitude;
        final double longitude;
        final double altitude;
        final int satellites;
        final int quality;
        final long timestampMillis;

        QgisPhotoSnapshot(double latitude,
                          double longitude,
                          double altitude,
                          int satellites,
                          int quality,
                          long timestampMillis) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.satellites = satellites;
            this.quality = quality;
            this.timestampMillis = timestampMillis;
        }
    }

    private void startQgisFeaturePhotoCapture() {
        QgisPhotoSnapshot snapshot = captureQgisPhotoSnapshot();
        if (snapshot == null) {
            status("No GNSS Position");
            return;
        }
        File photoDir = getQgisPhotoDirectory();
        if (photoDir == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_dir_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!photoDir.exists() && !photoDir.mkdirs()) {
            Toast.makeText(requireContext(), R.string.capture_photo_dir_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The name has one-second resolution, so two captures on the same layer within a second
        // get the same file name.
        String timestamp = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date(snapshot.timestampMillis));
        String layerName = qgisFeatureWorkflowController != null
                ? qgisFeatureWorkflowController.getLayerName()
                : null;
        String photoName = sanitizeQgisFileName(layerName == null ? "photo" : layerName) + "_" + timestamp + ".jpg";
        File photoFile = new File(photoDir, photoName);
        Uri capturedPhotoUri;
        try {
            // The authority is the package name plus ".provider". getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths.
            capturedPhotoUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".provider",
                    photoFile);
        } catch (IllegalArgumentException e) {
            AppLogger.e("GnssMapFragment", "Failed to create camera uri", e);
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Pending state is stored only after the URI is built. An earlier failure leaves any
        // previous pending capture untouched.
        pendingQgisPhotoSnapshot = snapshot;
        pendingQgisPhotoFile = photoFile;
        takeQgisPhotoLauncher.launch(capturedPhotoUri);
    }

    /**
     * Photos go in a "photos" folder beside the current data file. Returns null when there is no
     * session, no data file or no parent directory.
     */
    private File getQgisPhotoDirectory() {
        if (qgisProjectSessionManager == null) {
            return null;
        }
        File dataFile = qgisProjectSessionManager.getCurrentDataFile();
        if (dataFile == null || dataFile.getParentFile() == null) {
            return null;
        }
        return new File(dataFile.getParentFile(), "photos");
    }

    private void clearPendingQgisPhotoCapture() {
        pendingQgisPhotoSnapshot = null;
        pendingQgisPhotoFile = null;
    }

    /**
     * The original camera file is not rewritten here. Only a framed copy is written to the cache
     * and shown in the preview.
     */
    private void processCapturedQgisPhoto(File photoFile, QgisPhotoSnapshot snapshot) {
        Bitmap source = decodeDownsampledQgisBitmap(photoFile, 1920);
        if (source == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // applyQgisExifOrientation returns the same instance when there is no rotation or the
        // rotation fails. The identity check stops the bitmap that is still in use from being
        // recycled.
        Bitmap oriented = applyQgisExifOrientation(photoFile, source);
        if (oriented != source) {
            source.recycle();
        }
        // This is taken before the footer and frame are added, so the preview gets the height of
        // the oriented photo alone.
        int imageHeight = oriented.getHeight();
        Bitmap rendered = renderQgisPhotoFooter(oriented, snapshot);
        oriented.recycle();
        if (rendered == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        File previewDir = new File(requireContext().getCacheDir(), "qgis_photo_preview");
        if (!previewDir.exists() && !previewDir.mkdirs()) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            rendered.recycle();
            return;
        }
        // The preview name extends the photo name, so a repeated capture name overwrites the
        // earlier preview.
        File previewFile = new File(previewDir, photoFile.getName() + ".preview.jpg");
        if (!saveQgisBitmapJpeg(rendered, previewFile, 85)) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            rendered.recycle();
            return;
        }
        rendered.recycle();
        openQgisPhotoPreview(previewFile, photoFile, snapshot, imageHeight);
    }

    /**
     * Picks a power-of-two sample size so the longest side ends up at or below maxDimension. For
     * example, 4000x3000 with 1920 tries 4000, then 2000, then 1000, so the sample is 4 and the
     * decode is about 1000x750. maxDimension must not be negative, or the doubling overflows to
     * zero and the division throws.
     */
    private Bitmap decodeDownsampledQgisBitmap(File photoFile, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int sampleSize = 1;
        int largest = Math.max(width, height);
        while ((largest / sampleSize) > maxDimension) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = Math.max(1, sampleSize);
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(photoFile.getAbsolutePath(), decodeOptions);
    }

    /**
     * Only the three pure rotations are handled. Mirrored and transposed EXIF orientations are
     * treated as no rotation. An unreadable EXIF block falls back to normal orientation.
     */
    private Bitmap applyQgisExifOrientation(File photoFile, Bitmap source) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            AppLogger.w("GnssMapFragment", "read exif orientation failed", e);
        }
        int rotationDegrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
            default:
                rotationDegrees = 0;
                break;
        }
        if (rotationDegrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        try {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
            AppLogger.w("GnssMapFragment", "apply orientation rotate failed", e);
            return source;
        }
    }

    /**
     * Builds a new bitmap of (width + 20) x (height + footer + 20). It has a white frame around
     * the photo and a two-line footer below it. The source bitmap is left for the caller to
     * recycle. Returns null for a zero-sized source.
     */
    private Bitmap renderQgisPhotoFooter(Bitmap source, QgisPhotoSnapshot snapshot) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }
        float density = requireContext().getResources().getDisplayMetrics().density;
        int sidePadding = Math.round(16f * density);
        int topPadding = Math.round(12f * density);
        int bottomPadding = Math.round(14f * density);
        float lineGap = 7f * density;
        int lineGapPx = Math.round(lineGap);
        float minTextSize = 10f * density;
        float logoSize = 15f * density;
        // This is a raw 10 px that is not scaled by density. openQgisPhotoPreview passes the same
        // 10 as the frame offset, so the two values must change together.
        int framePadding = Math.round(10f);
        int captionOuterPadding = Math.round(minTextSize);
        Paint topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        topPaint.setColor(0xff1a237e);
        topPaint.setTextSize(13f * density);
        Typeface primaryTypeface = ResourcesCompat.getFont(requireContext(), R.font.b612_mono_bold);
        if (primaryTypeface != null) {
            topPaint.setTypeface(primaryTypeface);
        }
        Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailPaint.setColor(0xff111111);
        detailPaint.setTextSize(13f * density);
        Typeface secondaryTypeface = ResourcesCompat.getFont(requireContext(), R.font.barlow_condensed_semibold);
        if (secondaryTypeface != null) {
            detailPaint.setTypeface(secondaryTypeface);
        }
        String topLine = unitSettings.formatLatitude(snapshot.latitude)
                + ", " + unitSettings.formatLongitude(snapshot.longitude)
                + ", " + unitSettings.formatElevation(snapshot.altitude, 2);
        String detailLine = String.format(Locale.US,
                "Sat: %d  State: %s  Time: %s",
                snapshot.satellites,
                getQualityString(snapshot.quality),
                formatQgisPhotoTimestamp(snapshot.timestampMillis));
        // Scale the text down (not below the minimum size) so each line fits the available width
        float availableWidth = sourceWidth - sidePadding * 2f;
        float logoAndGap = logoSize + lineGap;
        float topTextWidth = topPaint.measureText(topLine);
        // The scale keeps room for the logo and gap. For example, with density 2 and a 1000 px
        // photo, the available width is 936. If the text measures 1100 at 26 px, the new size is
        // 26 * (936 - 44) / 1100 ≈ 21.1 px. Math.max(1f, ...) keeps the factor positive when the
        // photo is narrower than the logo. At the minimum size the line can still be wider than
        // the space.
        if (logoAndGap + topTextWidth > availableWidth && topTextWidth > 0f) {
            topPaint.setTextSize(Math.max(minTextSize,
                    topPaint.getTextSize() * (Math.max(1f, availableWidth - logoSize - lineGap) / topTextWidth)));
            // Re-measured because the logo and text are centred together using this width.
            topTextWidth = topPaint.measureText(topLine);
        }
        float detailTextWidth = detailPaint.measureText(detailLine);
        if (detailTextWidth > availableWidth && detailTextWidth > 0f) {
            detailPaint.setTextSize(Math.max(minTextSize,
                    detailPaint.getTextSize() * (availableWidth / detailTextWidth)));
        }

        Paint.FontMetrics topFontMetrics = topPaint.getFontMetrics();
        Paint.FontMetrics detailFontMetrics = detailPaint.getFontMetrics();
        int topLineHeight = Math.round(topFontMetrics.descent - topFontMetrics.ascent);
        int detailLineHeight = Math.round(detailFontMetrics.descent - detailFontMetrics.ascent);
        int footerHeight = topPadding + topLineHeight + lineGapPx + detailLineHeight + bottomPadding;
        Bitmap rendered = Bitmap.createBitmap(
                sourceWidth + (framePadding * 2),
                sourceHeight + footerHeight + (framePadding * 2),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rendered);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, framePadding, framePadding, null);

        Paint footerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerBgPaint.setColor(Color.WHITE);
        canvas.drawRect(framePadding,
                sourceHeight + framePadding,
                sourceWidth + framePadding,
                sourceHeight + framePadding + footerHeight,
                footerBgPaint);

        Paint footerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerLinePaint.setColor(0xffe0e0e0);
        footerLinePaint.setStrokeWidth(Math.max(1f, density));
        // Divider along the top edge of the footer.
        canvas.drawLine(framePadding,
                sourceHeight + framePadding,
                sourceWidth + framePadding,
                sourceHeight + framePadding,
                footerLinePaint);

        // Logo, gap and text are centred as one group within the photo width.
        float contentWidth = logoAndGap + topTextWidth;
        float startX = ((sourceWidth - contentWidth) * 0.5f) + framePadding;
        float topY = sourceHeight + framePadding + topPadding;
        // Centres the logo vertically within the top line box.
        float logoTop = topY + ((topLineHeight - logoSize) * 0.5f);
        drawQgisAppLogo(canvas, startX, logoTop, logoSize);
        // Ascent is negative, so subtracting it moves from the top of the line box down to the
        // baseline.
        float topBaseline = topY - topFontMetrics.ascent;
        canvas.drawText(topLine, startX + logoSize + lineGap, topBaseline, topPaint);

        float detailStartX = ((sourceWidth - detailPaint.measureText(detailLine)) * 0.5f) + framePadding;
        // Baseline-to-baseline step of one top-line height plus the gap. This matches the space
        // reserved in footerHeight.
        float detailY = topBaseline + (topLineHeight + lineGapPx);
        canvas.drawText(detailLine, detailStartX, detailY, detailPaint);
        return rendered;
    }

    /**
     * The logo is the launcher icon drawn at alpha 235 into the given square. Nothing is drawn for
     * a zero or negative size.
     */
    private void drawQgisAppLogo(Canvas canvas, float left, float top, float size) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.mipmap.ic_launcher);
        if (drawable == null || size <= 0f) {
            return;
        }
        int l = Math.round(left);
        int t = Math.round(top);
        int r = Math.round(left + size);
        int b = Math.round(top + size);
        drawable.setAlpha(235);
        drawable.setBounds(l, t, r, b);
        drawable.draw(canvas);
    }

    private String formatQgisPhotoTimestamp(long timestampMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestampMillis));
    }

    /**
     * Truncates any existing file. Returns false when the file cannot be opened or compress
     * reports failure.
     */
    private boolean saveQgisBitmapJpeg(Bitmap bitmap, File targetFile, int quality) {
        try (FileOutputStream outputStream = new FileOutputStream(targetFile, false)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        } catch (IOException e) {
            AppLogger.e("GnssMapFragment", "saveQgisBitmapJpeg failed", e);
            return false;
        }
    }

    /**
     * This can run after the fragment is detached, hence the isAdded check.
     * commitAllowingStateLoss lets the transaction run after state is saved, at the risk of it not
     * being restored.
     */
    private void openQgisPhotoPreview(File photoFile, File originalFile, QgisPhotoSnapshot snapshot, int imageHeight) {
        if (!isAdded()) {
            return;
        }
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.qgis_feature_attributes_container,
                        PhotoPreviewFragment.newInstance(
                                photoFile.getAbsolutePath(),
                                originalFile.getAbsolutePath(),
                                snapshot.latitude,
                                snapshot.longitude,
                                imageHeight,
                                Math.round(10f)),
                        "qgis_photo_preview")
                .addToBackStack("qgis_photo_preview")
                .commitAllowingStateLoss();
    }

    private void updateQgisFeaturePhotoUi(String photoPath) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("qgis_feature_attributes_dialog");
        if (fragment instanceof QgisFeatureAttributesPanelFragment) {
            ((QgisFeatureAttributesPanelFragment) fragment).updatePhotoPath(photoPath);
        }
    }

    /**
     * Every character outside ASCII letters, digits, '.', '_' and '-' becomes '_', so "Trees/2"
     * gives "Trees_2". Since nothing is removed, the result is empty only for an empty input,
     * which falls back to "photo". A null value throws, so callers pass "photo" instead.
     */
    private String sanitizeQgisFileName(String value) {
        return value.replaceAll("[^a-zA-Z0-9._-]", "_").isEmpty()
                ? "photo"
                : value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private QgisFeatureAttributes buildInitialQgisFeatureAttributes() {
        return buildInitialQgisFeatureAttributes(null, false);
    }

    /**
     * For map captures the quality is the map-source label, HDOP and accuracy are left unset, and
     * the time is now. Otherwise the last fix time is used, or now while it is still 0. The point
     * is the override if given, else the last fix if valid; with neither, the coordinates stay
     * unset.
     */
    private QgisFeatureAttributes buildInitialQgisFeatureAttributes(GeoPoint pointOverride, boolean isMapCapture) {
        RtkProject project = qgisProjectSessionManager != null ? qgisProjectSessionManager.getCurrentProject() : null;
        String name = buildDefaultQgisFeatureName();
        QgisFeatureAttributes attrs = new QgisFeatureAttributes();
        if (project != null && project.getSurveyor() != null) {
            attrs.setSurveyor(project.getSurveyor());
        }
        attrs.setName(name);
        attrs.setDescription("");
        attrs.setCategory("");
        attrs.setRtkQuality(isMapCapture ? getString(R.string.gis_source_map) : getQualityString(lastGnssQuality));
        if (!isMapCapture) {
            attrs.setHdop(lastGnssHdop);
            attrs.setHorizontalAccuracy(lastGnssHorizontalAccuracy);
        }
        // Records the controller's current vertex count, or 0 without a controller.
        attrs.setSampleCount(qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getVertexCount() : 0);
        attrs.setTimestamp(isMapCapture ? System.currentTimeMillis() : (lastGnssTimestamp != 0 ? lastGnssTimestamp : System.currentTimeMillis()));
        GeoPoint initialPoint = pointOverride;
        if (initialPoint == null && isCoordinateValid(lastGnssLat, lastGnssLon)) {
            initialPoint = new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
        }
        if (initialPoint != null) {
            attrs.setWgs84Lon(initialPoint.getLongitude());
            attrs.setWgs84Lat(initialPoint.getLatitude());
            attrs.setWgs84EllipsoidalHeight(initialPoint.getAltitude());
        }
        return attrs;
    }

    /**
     * Maps the three built-in layer names to labels. Any other name is shown as is, and null shows
     * "-".
     */
    private String buildQgisLayerLabel(String layerName) {
        if ("rtk_lines".equals(layerName)) {
            return getString(R.string.gis_type_line);
        }
        if ("rtk_polygons".equals(layerName)) {
            return getString(R.string.gis_type_polygon);
        }
        if ("rtk_points".equals(layerName)) {
            return getString(R.string.gis_type_point);
        }
        return layerName != null ? layerName : "-";
    }

    private String formatQgisGeometryLabel(RtkProjectLayer.GeometryType type) {
        if (type == RtkProjectLayer.GeometryType.LINESTRING) {
            return getString(R.string.gis_type_line);
        }
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            return getString(R.string.gis_type_polygon);
        }
        return getString(R.string.gis_type_point);
    }

    private String formatQgisGeometryShortLabel(RtkProjectLayer.GeometryType type) {
        // A selected track layer takes precedence over the geometry type.
        if (isTrackLayerSelected()) {
            return "Track";
        }
        if (type == RtkProjectLayer.GeometryType.LINESTRING) {
            return getString(R.string.gis_type_line_short);
        }
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            return getString(R.string.gis_type_polygon_short);
        }
        return getString(R.string.gis_type_point_short);
    }

    /**
     * The prefix comes from the selected geometry and the rest is a seconds timestamp, for example
     * "PT_" followed by 12 digits.
     */
    private String buildDefaultQgisFeatureName() {
        RtkProjectLayer.GeometryType type = getSelectedQgisGeometryType();
        String prefix = type == RtkProjectLayer.GeometryType.LINESTRING
                ? "LN"
                : type == RtkProjectLayer.GeometryType.POLYGON ? "PG" : "PT";
        return prefix + "_" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
    }

    private void cancelQgisCollection() {
        if (!isCurrentQgisProjectMode()) {
            return;
        }
        resetQgisCaptureUi();
        status("Capture cancelled");
    }

    /**
     * Precedence is: active workflow (save or finish), then the track layer (start or stop by
     * recording state), then a point layer (capture), then start.
     */
    private void updateQgisCaptureActionLabels() {
        if (!isCurrentQgisProjectMode() || btnGisStart == null) {
            return;
        }
        if (btnGisManage != null) {
            int resId = shouldUseQgisWorkflowActionsPicker() ? R.string.gis_actions : R.string.gis_manage;
            btnGisManage.setText(resId);
        }
        if (btnGisManageIcon != null) {
            int resId = shouldUseQgisWorkflowActionsPicker()
                    ? R.drawable.ic_gis_action_picker
                    : R.drawable.ic_gis_action_manage;
            btnGisManageIcon.setImageResource(resId);
            btnGisManageIcon.setContentDescription(getString(
                    shouldUseQgisWorkflowActionsPicker() ? R.string.gis_actions : R.string.gis_manage));
        }
        if (isQgisWorkflowActive()) {
            boolean useSave = qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.shouldUseSavePrimaryAction();
            btnGisStart.setText(useSave ? R.string.save : R.string.gis_finish);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(useSave ? R.drawable.ic_gis_primary_save : R.drawable.ic_gis_primary_finish);
                btnGisStartIcon.setContentDescription(getString(useSave ? R.string.save : R.string.gis_finish));
            }
            // A selected vertex (index 0 or more) switches the add action to insert.
            if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0) {
                btnGisAddPt.setText(R.string.gis_insert_point);
            } else {
                btnGisAddPt.setText(R.string.gis_add_point);
            }
            return;
        }
        if (isTrackLayerSelected()) {
            boolean recording = service != null && service.getTrackRecordingManager().getStatus().recording;
            btnGisStart.setText(recording ? R.string.track_stop : R.string.track_start);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(recording ? R.drawable.ic_gis_primary_stop : R.drawable.ic_gis_primary_start);
                btnGisStartIcon.setContentDescription(getString(recording ? R.string.track_stop : R.string.track_start));
            }
            return;
        }
        if (getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POINT) {
            btnGisStart.setText(R.string.gis_capture);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(R.drawable.ic_gis_primary_capture);
                btnGisStartIcon.setContentDescription(getString(R.string.gis_capture));
            }
        } else {
            btnGisStart.setText(R.string.gis_start);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(R.drawable.ic_gis_primary_start);
                btnGisStartIcon.setContentDescription(getString(R.string.gis_start));
            }
        }
    }

    /**
     * On the main thread the runnable runs before this returns. From other threads it runs later,
     * after anything already queued.
     */
    private void runOnMainLooper(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainLooper.post(runnable);
        }
    }

}
