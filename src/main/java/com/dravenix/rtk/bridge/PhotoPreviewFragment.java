/*
 * Shows a captured photo laid out as a white-bordered card with a footer strip below it, and lets
 * the user rotate the photo and drag it inside its frame before saving. The merged preview image
 * is split once into a photo bitmap and a footer bitmap. Every rotate or drag changes the scale
 * and pan state and calls updatePreview, which draws a new composite from those two pieces. Save
 * writes the current composite as a JPEG with GPS EXIF tags and reports the path through the
 * "qgis_photo_captured" fragment result. On removal the preview file is deleted, and the output
 * file is deleted too unless a save happened.
 */
package com.dravenix.rtk.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class PhotoPreviewFragment extends Fragment {

    private static final String TAG = "PhotoPreviewFragment";

    /**
     * Argument keys written by newInstance and read back in onCreate. A missing border defaults to
     * 10 px, missing coordinates default to 0.0, and a missing photo height defaults to 0, which
     * onViewCreated treats as unknown.
     */
    private static final String ARG_PREVIEW_PATH = "preview_path";
    private static final String ARG_OUTPUT_PATH = "output_path";
    private static final String ARG_LAT = "lat";
    private static final String ARG_LON = "lon";
    private static final String ARG_PHOTO_HEIGHT = "photo_height";
    private static final String ARG_BORDER_PX = "border_px";

    private String previewPath;
    private String outputPath;
    private double latitude;
    private double longitude;
    private int photoHeight;
    private int borderPx;
    /**
     * Set only after a successful JPEG write. cleanupPhotoFilesOnExit reads it to decide whether
     * the output file is kept.
     */
    private boolean saved = false;

    /**
     * photoBitmap and footerBitmap are owned here and recycled in onDestroyView. compositeBitmap
     * is the last drawn result and the one that gets saved.
     */
    private Bitmap photoBitmap;
    private Bitmap footerBitmap;
    private Bitmap compositeBitmap;
    /**
     * currentScale maps photo pixels to composite pixels. panX and panY shift the photo centre
     * away from the frame centre, also in composite pixels.
     */
    private float currentScale = 1.0f;
    private float panX = 0f;
    private float panY = 0f;
    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    /**
     * lastTouchX and lastTouchY hold the previous event position, so each move adds only the
     * change since then.
     */
    private boolean dragging = false;

    public PhotoPreviewFragment() {
        super(R.layout.fragment_photo_preview);
    }

    public static PhotoPreviewFragment newInstance(String previewPath,
                                                    String outputPath,
                                                    double lat,
                                                    double lon,
                                                    int photoHeight,
                                                    int borderPx) {
        PhotoPreviewFragment f = new PhotoPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PREVIEW_PATH, previewPath);
        args.putString(ARG_OUTPUT_PATH, outputPath);
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LON, lon);
        args.putInt(ARG_PHOTO_HEIGHT, photoHeight);
        args.putInt(ARG_BORDER_PX, borderPx);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            previewPath = args.getString(ARG_PREVIEW_PATH);
            outputPath = args.getString(ARG_OUTPUT_PATH);
            latitude = args.getDouble(ARG_LAT, 0.0);
            longitude = args.getDouble(ARG_LON, 0.0);
            photoHeight = args.getInt(ARG_PHOTO_HEIGHT, 0);
            borderPx = args.getInt(ARG_BORDER_PX, 10);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.photo_preview_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView previewImage = view.findViewById(R.id.photo_preview_image);
        Button btnRotate = view.findViewById(R.id.btn_rotate);
        Button btnSaveExit = view.findViewById(R.id.btn_save_exit);

        if (previewPath == null || outputPath == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            getParentFragmentManager().popBackStack();
            return;
        }

        Bitmap merged = BitmapFactory.decodeFile(previewPath);
        if (merged == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            getParentFragmentManager().popBackStack();
            return;
        }

        // An unknown or too-large height falls back to all the space inside the top and bottom
        // borders. That leaves the footer at its 1-pixel minimum.
        if (photoHeight <= 0 || photoHeight > merged.getHeight()) {
            photoHeight = Math.max(1, merged.getHeight() - borderPx * 2);
        }

        // Example: a 1000x1400 preview with border 10 and photo height 1000 gives photoWidth 980,
        // photoContentHeight 1000, footerY 1010 and footerContentHeight 380. The photo then spans
        // y 10–1010 and the footer y 1010–1390, above the bottom border.
        int photoWidth = Math.max(1, merged.getWidth() - borderPx * 2);
        int photoContentHeight = Math.min(photoHeight, Math.max(1, merged.getHeight() - borderPx * 2));
        int footerY = borderPx + photoContentHeight;
        int footerContentHeight = Math.max(1, merged.getHeight() - borderPx - footerY);

        photoBitmap = Bitmap.createBitmap(
            merged,
                borderPx,
                borderPx,
                photoWidth,
                photoContentHeight
        );
        footerBitmap = Bitmap.createBitmap(
            merged,
                borderPx,
                footerY,
                photoWidth,
                footerContentHeight
        );
        // Both crops are taken before this recycle, and the merged bitmap is not used after it.
        merged.recycle();
        resetPhotoTransformForFrame();
        updatePreview(previewImage);

        btnRotate.setOnClickListener(v -> {
            // rotate recycles the old bitmap, so the field must take the returned one. The 90°
            // turn swaps width and height, which is why scale and pan are reset to fit the new
            // shape.
            photoBitmap = rotate(photoBitmap, 90);
            resetPhotoTransformForFrame();
            updatePreview(previewImage);
        });

        // Returning true on ACTION_DOWN keeps the following move events coming to this listener.
        previewImage.setOnTouchListener((v, event) -> {
            if (photoBitmap == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    dragging = true;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    return true;
                case android.view.MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        return false;
                    }
                    float x = event.getX();
                    float y = event.getY();
                    // The deltas are in view pixels and are added straight to the composite-pixel
                    // pan. How far the photo moves per finger distance therefore depends on how
                    // the ImageView scales the composite.
                    panX += x - lastTouchX;
                    panY += y - lastTouchY;
                    lastTouchX = x;
                    lastTouchY = y;
                    // Clamping before the redraw keeps the photo covering the frame after every
                    // move.
                    clampPanToFrame();
                    updatePreview(previewImage);
                    return true;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    return true;
                default:
                    return false;
            }
        });

        btnSaveExit.setOnClickListener(v -> {
            if (compositeBitmap == null || outputPath == null) {
                Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            File outputFile = new File(outputPath);
            // Quality 85; the file is overwritten, not appended to.
            boolean saveOk = saveBitmapJpeg(compositeBitmap, outputFile, 85);
            if (!saveOk) {
                Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // EXIF is written into the saved file afterwards. A failure here is only logged, and
            // the photo still counts as saved.
            try {
                ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
                writeGpsExifRaw(exif, latitude, longitude);
                // The pixels already include any rotation, so the orientation is set to normal and
                // viewers do not turn the image again.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
            } catch (IOException e) {
                AppLogger.e(TAG, "write exif failed", e);
            }

            saved = true;

            Toast.makeText(requireContext(),
                    getString(R.string.capture_photo_saved, outputFile.getAbsolutePath()),
                    Toast.LENGTH_SHORT).show();

            // The "qgis_photo_captured" listener gets the absolute path under "photo_path". The
            // pop then removes this fragment, which runs cleanup with saved already true.
            Bundle result = new Bundle();
            result.putString("photo_path", outputFile.getAbsolutePath());
            getParentFragmentManager().setFragmentResult("qgis_photo_captured", result);
            getParentFragmentManager().popBackStack();
        });

        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back leaves without saving. saved stays false, so the removal deletes
                        // any output file.
                        getParentFragmentManager().popBackStack();
                    }
                });
    }

    private void updatePreview(ImageView previewImage) {
        if (photoBitmap == null || footerBitmap == null) {
            return;
        }
        // A new composite is built on every call. The previous one is recycled only if it is a
        // different object.
        Bitmap composed = composePreview(photoBitmap, footerBitmap, borderPx);
        if (composed == null) {
            return;
        }
        if (compositeBitmap != null && compositeBitmap != composed && !compositeBitmap.isRecycled()) {
            compositeBitmap.recycle();
        }
        compositeBitmap = composed;
        previewImage.setImageBitmap(compositeBitmap);
    }

    private Bitmap composePreview(Bitmap photo, Bitmap footer, int border) {
        int photoWidth = footer.getWidth();
        // The frame height is photoHeight when it is known, otherwise the photo's own height. The
        // frame width always follows the footer.
        int photoContentHeight = photoHeight > 0 ? photoHeight : photo.getHeight();
        int footerHeight = footer.getHeight();
        // With the example above, the output is 980 + 2·10 = 1000 wide and 1000 + 380 + 2·10 =
        // 1400 tall, the same size as the original preview.
        int outW = photoWidth + border * 2;
        int outH = photoContentHeight + footerHeight + border * 2;
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);

        int contentY = border + photoContentHeight;
        float drawW = photo.getWidth() * currentScale;
        float drawH = photo.getHeight() * currentScale;
        // The scaled photo is centred in the frame and then shifted by the pan. The clip keeps any
        // overflow out of the borders and the footer.
        float drawX = border + (photoWidth - drawW) * 0.5f + panX;
        float drawY = border + (photoContentHeight - drawH) * 0.5f + panY;
        RectF target = new RectF(drawX, drawY, drawX + drawW, drawY + drawH);
        canvas.save();
        canvas.clipRect(border, border, border + photoWidth, contentY);
        canvas.drawBitmap(photo, null, target, null);
        canvas.restore();

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xFFE0E0E0);
        linePaint.setStrokeWidth(1f);
        // A 1-pixel light-grey rule marks the boundary between photo and footer before the footer
        // is drawn below it.
        canvas.drawLine(border, contentY, border + photoWidth, contentY, linePaint);
        canvas.drawBitmap(footer, border, contentY, null);

        return out;
    }

    private void resetPhotoTransformForFrame() {
        if (photoBitmap == null || footerBitmap == null) {
            return;
        }
        float frameWidth = footerBitmap.getWidth();
        float frameHeight = photoHeight > 0 ? photoHeight : photoBitmap.getHeight();
        // Taking the larger ratio makes the photo cover the whole frame, cropping it on one axis.
        // Example: after a rotation, a 1000x980 photo in a 980x1000 frame gives max(0.98, 1.0204)
        // = 1.0204 and is drawn at 1020.4x1000.
        float fitScale = Math.max(frameWidth / photoBitmap.getWidth(), frameHeight / photoBitmap.getHeight());
        // A non-finite or non-positive ratio falls back to a scale of 1.
        currentScale = Float.isFinite(fitScale) && fitScale > 0f ? fitScale : 1.0f;
        panX = 0f;
        panY = 0f;
        clampPanToFrame();
    }

    private void clampPanToFrame() {
        if (photoBitmap == null || footerBitmap == null) {
            return;
        }
        float frameWidth = footerBitmap.getWidth();
        float frameHeight = photoHeight > 0 ? photoHeight : photoBitmap.getHeight();
        float drawW = photoBitmap.getWidth() * currentScale;
        float drawH = photoBitmap.getHeight() * currentScale;
        // The pan may move at most half the overflow each way, so an edge never crosses into the
        // frame. With the 1020.4-wide photo in a 980 frame, panX stays within ±20.2 and panY stays
        // at 0. On an axis where the photo is not larger than the frame, the pan is held at 0.
        float maxPanX = Math.max(0f, (drawW - frameWidth) * 0.5f);
        float maxPanY = Math.max(0f, (drawH - frameHeight) * 0.5f);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
    }

    private Bitmap rotate(Bitmap src, int degree) {
        if (src == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // createBitmap may return the source itself, so the source is recycled only when a new
        // bitmap came back.
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (rotated != src) {
            src.recycle();
        }
        return rotated;
    }

    private boolean saveBitmapJpeg(Bitmap bitmap, File file, int quality) {
        // try-with-resources closes the stream on both paths. compress returning false also counts
        // as a failure.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        } catch (IOException e) {
            AppLogger.e(TAG, "saveBitmapJpeg failed", e);
            return false;
        }
    }

    private void writeGpsExifRaw(ExifInterface exif, double latitude, double longitude) {
        // Zero counts as north or east. The sign moves into the ref tags and only magnitudes are
        // written, so toDmsRational sees only non-negative values.
        String latRef = latitude >= 0 ? "N" : "S";
        String lonRef = longitude >= 0 ? "E" : "W";
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lonRef);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDmsRational(Math.abs(latitude)));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDmsRational(Math.abs(longitude)));
    }

    private String toDmsRational(double valueDeg) {
        // Splits decimal degrees into whole degrees, whole minutes and seconds over a denominator
        // of 1,000,000. Example: 37.7749 gives 37°, then 46.494 min becomes 46, then 29.64 s,
        // written as "37/1,46/1,29640000/1000000".
        int degrees = (int) valueDeg;
        double minutesFloat = (valueDeg - degrees) * 60.0;
        int minutes = (int) minutesFloat;
        double secondsFloat = (minutesFloat - minutes) * 60.0;
        long secondsNumerator = Math.round(secondsFloat * 1000000L);
        long secondsDenominator = 1000000L;
        return String.format(Locale.US, "%d/1,%d/1,%d/%d", degrees, minutes, secondsNumerator, secondsDenominator);
    }

    @Override
    public void onDestroyView() {
        // Each bitmap is recycled and nulled, so later calls find nothing to draw.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        if (footerBitmap != null && !footerBitmap.isRecycled()) {
            footerBitmap.recycle();
            footerBitmap = null;
        }
        if (compositeBitmap != null && !compositeBitmap.isRecycled()) {
            compositeBitmap.recycle();
            compositeBitmap = null;
        }
        cleanupPhotoFilesOnExit();
        super.onDestroyView();
    }

    /**
     * The preview file is deleted only when the fragment is being removed. The output file is
     * deleted only when the fragment is being removed without a save.
     */
    private void cleanupPhotoFilesOnExit() {
        // isRemoving is false when only the view is torn down, for example on a configuration
        // change. In that case both files survive for the recreated view.
        if (previewPath != null && isRemoving()) {
            File previewFile = new File(previewPath);
            if (previewFile.exists() && !previewFile.delete()) {
                AppLogger.w(TAG, "Failed to delete preview file: " + previewFile.getAbsolutePath());
            }
        }
        if (!saved && isRemoving() && outputPath != null) {
            File outputFile = new File(outputPath);
            if (outputFile.exists() && !outputFile.delete()) {
                AppLogger.w(TAG, "Failed to delete unsaved output photo: " + outputFile.getAbsolutePath());
            }
        }
    }
}
