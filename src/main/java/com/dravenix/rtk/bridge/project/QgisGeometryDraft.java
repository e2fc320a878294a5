/*
 * Holds the ordered vertices of one geometry being captured, plus a parallel list of per-vertex
 * capture metadata. Every mutator changes both lists at the same index, so they stay equal in
 * length and aligned, and the getters hand out read-only views. canFinish sets the minimum vertex
 * count for each geometry type, and toCoordinateList turns the vertices into longitude, latitude,
 * altitude arrays for the GeoPackage writer.
 */
package com.dravenix.rtk.bridge.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Mutable capture draft for point/line/polygon geometry.
 */
public class QgisGeometryDraft {

    private final RtkProjectLayer.GeometryType geometryType;
    /**
     * Entry i of vertexCaptures describes vertex i.
     */
    private final List<GeoPoint> vertices = new ArrayList<>();
    private final List<QgisVertexCapture> vertexCaptures = new ArrayList<>();

    public QgisGeometryDraft(RtkProjectLayer.GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    public RtkProjectLayer.GeometryType getGeometryType() {
        return geometryType;
    }

    /**
     * Read-only view: callers see later edits but can change the list only through this class.
     */
    public List<GeoPoint> getVertices() {
        return Collections.unmodifiableList(vertices);
    }

    public List<QgisVertexCapture> getVertexCaptures() {
        return Collections.unmodifiableList(vertexCaptures);
    }

    public void addVertex(GeoPoint point) {
        addVertex(point, QgisVertexCapture.unknown());
    }

    /**
     * Null points are ignored; a null capture becomes unknown so each vertex keeps an entry.
     */
    public void addVertex(GeoPoint point, QgisVertexCapture capture) {
        if (point == null) {
            return;
        }
        vertices.add(point);
        vertexCaptures.add(capture != null ? capture : QgisVertexCapture.unknown());
    }

    public boolean insertVertex(int index, GeoPoint point) {
        return insertVertex(index, point, QgisVertexCapture.unknown());
    }

    /**
     * index may equal the size, which appends; a 3-vertex draft accepts 0 to 3.
     */
    public boolean insertVertex(int index, GeoPoint point, QgisVertexCapture capture) {
        if (point == null || index < 0 || index > vertices.size()) {
            return false;
        }
        vertices.add(index, point);
        vertexCaptures.add(index, capture != null ? capture : QgisVertexCapture.unknown());
        return true;
    }

    /**
     * Moving a vertex replaces its metadata with a manual capture stamped with the current time.
     */
    public boolean replaceVertex(int index, GeoPoint point) {
        return replaceVertex(index, point, QgisVertexCapture.manual(System.currentTimeMillis()));
    }

    /**
     * Unlike insert, index must point at an existing vertex.
     */
    public boolean replaceVertex(int index, GeoPoint point, QgisVertexCapture capture) {
        if (point == null || index < 0 || index >= vertices.size()) {
            return false;
        }
        vertices.set(index, point);
        vertexCaptures.set(index, capture != null ? capture : QgisVertexCapture.unknown());
        return true;
    }

    public boolean removeVertex(int index) {
        if (index < 0 || index >= vertices.size()) {
            return false;
        }
        vertices.remove(index);
        vertexCaptures.remove(index);
        return true;
    }

    public boolean undoLastVertex() {
        if (vertices.isEmpty()) {
            return false;
        }
        vertices.remove(vertices.size() - 1);
        vertexCaptures.remove(vertexCaptures.size() - 1);
        return true;
    }

    public void clear() {
        vertices.clear();
        vertexCaptures.clear();
    }

    /**
     * Minimums are 1 vertex for a point, 2 for a line and 3 for a polygon; no closing vertex is
     * required for the polygon count.
     */
    public boolean canFinish() {
        switch (geometryType) {
            case POINT:
                return vertices.size() >= 1;
            case LINESTRING:
                return vertices.size() >= 2;
            case POLYGON:
                return vertices.size() >= 3;
            default:
                return false;
        }
    }

    /**
     * Longitude comes first in each array, matching the order the writer passes to the store.
     */
    public List<double[]> toCoordinateList() {
        List<double[]> coords = new ArrayList<>(vertices.size());
        for (GeoPoint point : vertices) {
            coords.add(new double[]{ point.getLongitude(), point.getLatitude(), point.getAltitude() });
        }
        return coords;
    }
}
