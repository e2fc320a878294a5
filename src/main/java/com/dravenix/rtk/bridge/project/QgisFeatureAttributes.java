/*
 * Normalizes a feature's editable and survey attributes into one object. The object can be filled
 * from a stored QgisFeatureRecord or from an Android Bundle, and written back out as an ordered
 * attribute map or as a Bundle. Strings are trimmed and never null, while numeric values stay null
 * when absent, so callers can tell "not recorded" from zero. The two directions use different keys
 * for the time value: the record and map paths use created_at, while the bundle path uses
 * timestamp. The WGS84 position fields travel only through bundles, because the record reader and
 * toAttributeMap leave them out.
 */
package com.dravenix.rtk.bridge.project;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Normalized feature attributes, convertible to and from bundles and attribute maps.
 */
public class QgisFeatureAttributes {
    /**
     * These are the Bundle keys. Most also match the column names in the attribute map, but there
     * the timestamp travels under created_at, and name and description come from the record's
     * getters rather than the map.
     */
    public static final String BUNDLE_NAME = "name";
    public static final String BUNDLE_DESCRIPTION = "description";
    public static final String BUNDLE_SURVEYOR = "surveyor";
    public static final String BUNDLE_CATEGORY = "category";
    public static final String BUNDLE_RTK_QUALITY = "rtk_quality";
    public static final String BUNDLE_HDOP = "hdop";
    public static final String BUNDLE_H_ACCURACY = "h_accuracy";
    public static final String BUNDLE_SAMPLE_COUNT = "sample_count";
    public static final String BUNDLE_TIMESTAMP = "timestamp";
    public static final String BUNDLE_PHOTO_PATH = "photo_path";
    public static final String BUNDLE_COLOR = "color";
    public static final String BUNDLE_WGS84_LON = "wgs84_lon";
    public static final String BUNDLE_WGS84_LAT = "wgs84_lat";
    public static final String BUNDLE_WGS84_ELLIPSOIDAL_HEIGHT = "wgs84_ellipsoidal_height";
    public static final String BUNDLE_BASE_LAT = "base_lat";
    public static final String BUNDLE_BASE_LON = "base_lon";
    public static final String BUNDLE_BASE_H = "base_h";

    /**
     * String fields start empty rather than null, so the getters keep their NonNull contract even
     * on an object built from a null record or bundle.
     */
    private String name = "";
    private String description = "";
    private String surveyor = "";
    private String category = "";
    private String rtkQuality = "";
    private String photoPath = "";
    private String color = "";
    /**
     * Numeric fields default to null, meaning the value was absent; toBundle skips nulls and
     * toAttributeMap stores them as null entries.
     */
    private Double wgs84Lon;
    private Double wgs84Lat;
    private Double wgs84EllipsoidalHeight;
    private Double baseLatitude;
    private Double baseLongitude;
    private Double baseEllipsoidalHeight;
    private Double hdop;
    private Double horizontalAccuracy;
    private Integer sampleCount;
    private Long timestamp;

    /**
     * Builds attributes from a stored feature: name and description come from the record's own
     * getters, and everything else comes from its attribute map through the read helpers, which
     * tolerate a null map and wrong value types. A null record yields an all-empty object. Base
     * coordinates are set as read, so one of the three may be null while the others are present.
     */
    @NonNull
    public static QgisFeatureAttributes fromFeatureRecord(@Nullable QgisFeatureRecord record) {
        QgisFeatureAttributes attributes = new QgisFeatureAttributes();
        if (record == null) {
            return attributes;
        }

        attributes.setUserFields(
                record.getName(),
                record.getDescription(),
                readString(record.getAttributes(), BUNDLE_SURVEYOR),
                readString(record.getAttributes(), BUNDLE_CATEGORY)
        );
        attributes.setRtkQuality(readString(record.getAttributes(), BUNDLE_RTK_QUALITY));
        attributes.setHdop(readDouble(record.getAttributes(), BUNDLE_HDOP));
        attributes.setHorizontalAccuracy(readDouble(record.getAttributes(), BUNDLE_H_ACCURACY));
        attributes.setSampleCount(readInteger(record.getAttributes(), BUNDLE_SAMPLE_COUNT));
        // created_at is the stored column name, and it is parsed with parseCreatedAt, so a number
        // or a numeric string both work; the bundle carries the same value under timestamp.
        attributes.setTimestamp(readLong(record.getAttributes(), "created_at"));
        attributes.setPhotoPath(readString(record.getAttributes(), BUNDLE_PHOTO_PATH));
        attributes.setColor(readString(record.getAttributes(), BUNDLE_COLOR));
        attributes.setBasePosition(
                readDouble(record.getAttributes(), BUNDLE_BASE_LAT),
                readDouble(record.getAttributes(), BUNDLE_BASE_LON),
                readDouble(record.getAttributes(), BUNDLE_BASE_H)
        );
        return attributes;
    }

    /**
     * Builds attributes from a Bundle such as one made by toBundle; missing strings fall back to
     * empty and pass through the trimming setters.
     */
    @NonNull
    public static QgisFeatureAttributes fromBundle(@Nullable Bundle bundle) {
        QgisFeatureAttributes attributes = new QgisFeatureAttributes();
        if (bundle == null) {
            return attributes;
        }

        attributes.setUserFields(
                bundle.getString(BUNDLE_NAME, ""),
                bundle.getString(BUNDLE_DESCRIPTION, ""),
                bundle.getString(BUNDLE_SURVEYOR, ""),
                bundle.getString(BUNDLE_CATEGORY, "")
        );
        attributes.setRtkQuality(bundle.getString(BUNDLE_RTK_QUALITY, ""));
        // The containsKey guards are needed because getDouble, getInt and getLong return 0 for an
        // absent key, which would turn "not recorded" into a real zero.
        if (bundle.containsKey(BUNDLE_HDOP)) {
            attributes.setHdop(bundle.getDouble(BUNDLE_HDOP));
        }
        if (bundle.containsKey(BUNDLE_H_ACCURACY)) {
            attributes.setHorizontalAccuracy(bundle.getDouble(BUNDLE_H_ACCURACY));
        }
        if (bundle.containsKey(BUNDLE_SAMPLE_COUNT)) {
            attributes.setSampleCount(bundle.getInt(BUNDLE_SAMPLE_COUNT));
        }
        if (bundle.containsKey(BUNDLE_TIMESTAMP)) {
            attributes.setTimestamp(bundle.getLong(BUNDLE_TIMESTAMP));
        }
        attributes.setPhotoPath(bundle.getString(BUNDLE_PHOTO_PATH, ""));
        attributes.setColor(bundle.getString(BUNDLE_COLOR, ""));
        if (bundle.containsKey(BUNDLE_WGS84_LON)) {
            attributes.setWgs84Lon(bundle.getDouble(BUNDLE_WGS84_LON));
        }
        if (bundle.containsKey(BUNDLE_WGS84_LAT)) {
            attributes.setWgs84Lat(bundle.getDouble(BUNDLE_WGS84_LAT));
        }
        if (bundle.containsKey(BUNDLE_WGS84_ELLIPSOIDAL_HEIGHT)) {
            attributes.setWgs84EllipsoidalHeight(bundle.getDouble(BUNDLE_WGS84_ELLIPSOIDAL_HEIGHT));
        }
        // The base position is taken only when all three keys exist, mirroring toBundle, which
        // writes the trio only when all three are non-null; a partial set leaves all three null.
        if (bundle.containsKey(BUNDLE_BASE_LAT)
                && bundle.containsKey(BUNDLE_BASE_LON)
                && bundle.containsKey(BUNDLE_BASE_H)) {
            attributes.setBasePosition(
                    bundle.getDouble(BUNDLE_BASE_LAT),
                    bundle.getDouble(BUNDLE_BASE_LON),
                    bundle.getDouble(BUNDLE_BASE_H)
            );
        }
        return attributes;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        // Trimming here and in the other string setters means " Pole 1 " is stored as "Pole 1",
        // and null becomes empty.
        this.name = name != null ? name.trim() : "";
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description != null ? description.trim() : "";
    }

    @NonNull
    public String getSurveyor() {
        return surveyor;
    }

    public void setSurveyor(@Nullable String surveyor) {
        this.surveyor = surveyor != null ? surveyor.trim() : "";
    }

    @NonNull
    public String getCategory() {
        return category;
    }

    public void setCategory(@Nullable String category) {
        this.category = category != null ? category.trim() : "";
    }

    @NonNull
    public String getRtkQuality() {
        return rtkQuality;
    }

    public void setRtkQuality(@Nullable String rtkQuality) {
        this.rtkQuality = rtkQuality != null ? rtkQuality.trim() : "";
    }

    @Nullable
    public Double getHdop() {
        return hdop;
    }

    public void setHdop(@Nullable Double hdop) {
        this.hdop = hdop;
    }

    @Nullable
    public Double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(@Nullable Double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    @Nullable
    public Integer getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(@Nullable Integer sampleCount) {
        this.sampleCount = sampleCount;
    }

    @Nullable
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@Nullable Long timestamp) {
        this.timestamp = timestamp;
    }

    @NonNull
    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(@Nullable String photoPath) {
        // Unlike the other strings, the photo path is not trimmed, only guarded against null.
        this.photoPath = photoPath != null ? photoPath : "";
    }

    @NonNull
    public String getColor() {
        return color;
    }

    public void setColor(@Nullable String color) {
        this.color = color != null ? color.trim() : "";
    }

    @Nullable
    public Double getWgs84Lon() {
        return wgs84Lon;
    }

    public void setWgs84Lon(@Nullable Double wgs84Lon) {
        this.wgs84Lon = wgs84Lon;
    }

    @Nullable
    public Double getWgs84Lat() {
        return wgs84Lat;
    }

    public void setWgs84Lat(@Nullable Double wgs84Lat) {
        this.wgs84Lat = wgs84Lat;
    }

    @Nullable
    public Double getWgs84EllipsoidalHeight() {
        return wgs84EllipsoidalHeight;
    }

    public void setWgs84EllipsoidalHeight(@Nullable Double wgs84EllipsoidalHeight) {
        this.wgs84EllipsoidalHeight = wgs84EllipsoidalHeight;
    }

    @Nullable
    public Double getBaseLatitude() {
        return baseLatitude;
    }

    @Nullable
    public Double getBaseLongitude() {
        return baseLongitude;
    }

    @Nullable
    public Double getBaseEllipsoidalHeight() {
        return baseEllipsoidalHeight;
    }

    /**
     * Sets all three base values together with no check that they are consistent; toBundle drops
     * the set unless all three are non-null.
     */
    public void setBasePosition(
            @Nullable Double baseLatitude,
            @Nullable Double baseLongitude,
            @Nullable Double baseEllipsoidalHeight) {
        this.baseLatitude = baseLatitude;
        this.baseLongitude = baseLongitude;
        this.baseEllipsoidalHeight = baseEllipsoidalHeight;
    }

    /**
     * Applies the four user-edited text fields through their own setters, so each gets the same
     * trim and null handling.
     */
    public void setUserFields(
            @Nullable String name,
            @Nullable String description,
            @Nullable String surveyor,
            @Nullable String category) {
        setName(name);
        setDescription(description);
        setSurveyor(surveyor);
        setCategory(category);
    }

    /**
     * Produces the column-to-value map used for storage. LinkedHashMap keeps this insertion order
     * and accepts the null values stored for absent numbers. The timestamp is written under
     * created_at, which is what fromFeatureRecord reads back. The WGS84 fields are not included.
     */
    @NonNull
    public Map<String, Object> toAttributeMap() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("name", getName());
        attributes.put("description", getDescription());
        attributes.put("category", getCategory());
        attributes.put("surveyor", getSurveyor());
        attributes.put("rtk_quality", getRtkQuality());
        attributes.put("hdop", getHdop());
        attributes.put("h_accuracy", getHorizontalAccuracy());
        attributes.put("sample_count", getSampleCount());
        attributes.put("created_at", getTimestamp());
        attributes.put("photo_path", getPhotoPath());
        // An empty colour is stored as null instead of an empty string, unlike the other text
        // fields.
        attributes.put("color", getColor().isEmpty() ? null : getColor());
        attributes.put("base_lat", getBaseLatitude());
        attributes.put("base_lon", getBaseLongitude());
        attributes.put("base_h", getBaseEllipsoidalHeight());
        return attributes;
    }

    /**
     * Writes every string field, including empty ones, but each number only when non-null, so
     * fromBundle's containsKey checks restore the same null state.
     */
    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_NAME, getName());
        bundle.putString(BUNDLE_DESCRIPTION, getDescription());
        bundle.putString(BUNDLE_SURVEYOR, getSurveyor());
        bundle.putString(BUNDLE_CATEGORY, getCategory());
        bundle.putString(BUNDLE_RTK_QUALITY, getRtkQuality());
        bundle.putString(BUNDLE_PHOTO_PATH, getPhotoPath());
        bundle.putString(BUNDLE_COLOR, getColor());
        if (getHdop() != null) {
            bundle.putDouble(BUNDLE_HDOP, getHdop());
        }
        if (getHorizontalAccuracy() != null) {
            bundle.putDouble(BUNDLE_H_ACCURACY, getHorizontalAccuracy());
        }
        if (getSampleCount() != null) {
            bundle.putInt(BUNDLE_SAMPLE_COUNT, getSampleCount());
        }
        if (getTimestamp() != null) {
            bundle.putLong(BUNDLE_TIMESTAMP, getTimestamp());
        }
        if (getWgs84Lon() != null) {
            bundle.putDouble(BUNDLE_WGS84_LON, getWgs84Lon());
        }
        if (getWgs84Lat() != null) {
            bundle.putDouble(BUNDLE_WGS84_LAT, getWgs84Lat());
        }
        if (getWgs84EllipsoidalHeight() != null) {
            bundle.putDouble(BUNDLE_WGS84_ELLIPSOIDAL_HEIGHT, getWgs84EllipsoidalHeight());
        }
        if (getBaseLatitude() != null && getBaseLongitude() != null && getBaseEllipsoidalHeight() != null) {
            bundle.putDouble(BUNDLE_BASE_LAT, getBaseLatitude());
            bundle.putDouble(BUNDLE_BASE_LON, getBaseLongitude());
            bundle.putDouble(BUNDLE_BASE_H, getBaseEllipsoidalHeight());
        }
        return bundle;
    }

    /**
     * Any non-null value is rendered with String.valueOf, so a stored number 7 reads back as "7";
     * a null map or a missing key gives empty.
     */
    @NonNull
    private static String readString(@Nullable Map<String, Object> attributes, @NonNull String key) {
        if (attributes == null) {
            return "";
        }
        Object value = attributes.get(key);
        return value != null ? String.valueOf(value) : "";
    }

    /**
     * Only Number values are accepted; a string such as "1.5" yields null rather than being
     * parsed.
     */
    @Nullable
    private static Double readDouble(@Nullable Map<String, Object> attributes, @NonNull String key) {
        if (attributes == null) {
            return null;
        }
        Object value = attributes.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /**
     * intValue truncates, so a stored 3.9 becomes 3.
     */
    @Nullable
    private static Integer readInteger(@Nullable Map<String, Object> attributes, @NonNull String key) {
        if (attributes == null) {
            return null;
        }
        Object value = attributes.get(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /**
     * Delegates to parseCreatedAt, so numeric strings are accepted for the timestamp as well as
     * numbers.
     */
    @Nullable
    private static Long readLong(@Nullable Map<String, Object> attributes, @NonNull String key) {
        if (attributes == null) {
            return null;
        }
        return parseCreatedAt(attributes.get(key));
    }

    /**
     * Accepts a Number, converted with longValue so 12.7 becomes 12, or a string that parses as a
     * long after trimming, so " 12345 " gives 12345. Unparsable strings and any other type return
     * null. Both fromFeatureRecord and the info formatter rely on it.
     */
    @Nullable
    public static Long parseCreatedAt(@Nullable Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
