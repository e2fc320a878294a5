/*
 * Builds the text of a QGIS project XML document by string concatenation, with one vector layer
 * per RtkProjectLayer, and every layer reads from a single data file placed next to the project
 * file. generate resolves the data file name and the CRS once. It then writes the layer tree, the
 * map layer definitions, the layer order and the map canvas. Its three loops walk the same list in
 * the same order, and layerId gives the same id each time, so the sections refer to each other
 * consistently. Colors go through normalizeHexColor before becoming QGIS "r,g,b,a" strings or
 * "#RRGGBB" expression literals, and every interpolated value passes through escape.
 */
package com.dravenix.rtk.bridge.project;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.rennetor.ModernProj;

public class QgisProjectGenerator {
    /**
     * Used when the project has no data file path, so the layer sources still name a file.
     */
    public static final String DEFAULT_DATA_FILE_NAME = "data.gpkg";

    /**
     * Returns the complete document; layers may be empty, which yields empty layer tree,
     * projectlayers and layerorder sections. EpsgTransform.getCrsInfo may return null, and every
     * later use checks for that.
     */
    public String generate(RtkProject project, List<RtkProjectLayer> layers) {
        // Only the last path component is kept because data sources are written relative to the
        // project ("./name"), e.g. "/a/b/survey.gpkg" becomes "survey.gpkg".
        String dataFileName = project.getDataFilePath() != null ? new File(project.getDataFilePath()).getName() : DEFAULT_DATA_FILE_NAME;
        String crs = project.getCrs() != null ? project.getCrs() : "EPSG:4326";
        ModernProj.CrsInfo crsInfo = EpsgTransform.getCrsInfo(crs);
        // Without CrsInfo, the CRS counts as geographic only when its code is EPSG:4326
        // (case-insensitive); "EPSG:3857" with no info therefore gets meters and the square
        // projected extent below.
        boolean geographic = crsInfo != null ? crsInfo.isGeographic2d() : "EPSG:4326".equalsIgnoreCase(crs);

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<qgis version=\"3.22.0\" projectname=\"").append(escape(project.getName())).append("\">\n");
        xml.append("  <homePath path=\".\"/>\n");
        xml.append("  <title>").append(escape(project.getName())).append("</title>\n");
        xml.append("  <projectCrs>\n").append(crsBlock(crs, crsInfo)).append("  </projectCrs>\n");
        xml.append("  <layer-tree-group checked=\"Qt::Checked\" expanded=\"1\" name=\"")
                .append(escape(project.getName())).append("\">\n");
        // Each tree entry's id must equal the maplayer id and the layerorder id, which is why all
        // three recompute layerId from the same inputs.
        for (RtkProjectLayer layer : layers) {
            String layerId = layerId(project, layer);
            String datasource = dataSource(dataFileName, layer);
            xml.append("    <layer-tree-layer id=\"").append(escape(layerId))
                    .append("\" name=\"").append(escape(layer.getTitle()))
                    .append("\" source=\"").append(escape(datasource))
                    .append("\" providerKey=\"ogr\" checked=\"Qt::Checked\" expanded=\"1\"/>\n");
        }
        xml.append("  </layer-tree-group>\n");
        xml.append("  <projectlayers>\n");
        for (RtkProjectLayer layer : layers) {
            xml.append(mapLayerXml(project, dataFileName, layer, crs, crsInfo));
        }
        xml.append("  </projectlayers>\n");
        xml.append("  <layerorder>\n");
        for (RtkProjectLayer layer : layers) {
            xml.append("    <layer id=\"").append(escape(layerId(project, layer))).append("\"/>\n");
        }
        xml.append("  </layerorder>\n");
        xml.append("  <mapcanvas>\n");
        xml.append("    <units>").append(geographic ? "degrees" : "meters").append("</units>\n");
        xml.append("    <extent>\n");
        // Geographic CRSs get the whole world in degrees; any other CRS gets the fixed
        // ±20037508.34 square, whatever its actual projection.
        if (geographic) {
            xml.append("      <xmin>-180</xmin>\n");
            xml.append("      <ymin>-90</ymin>\n");
            xml.append("      <xmax>180</xmax>\n");
            xml.append("      <ymax>90</ymax>\n");
        } else {
            xml.append("      <xmin>-20037508.34</xmin>\n");
            xml.append("      <ymin>-20037508.34</ymin>\n");
            xml.append("      <xmax>20037508.34</xmax>\n");
            xml.append("      <ymax>20037508.34</ymax>\n");
        }
        xml.append("    </extent>\n");
        // The canvas destination CRS repeats the project CRS block, so the canvas never
        // reprojects.
        xml.append("    <destinationsrs>\n").append(crsBlock(crs, crsInfo)).append("    </destinationsrs>\n");
        xml.append("  </mapcanvas>\n");
        xml.append("</qgis>\n");
        return xml.toString();
    }

    /**
     * Every layer is given the project CRS as its own srs, so the data file is assumed to store
     * coordinates in that CRS. The preview expression is fixed to the "name" field.
     */
    private String mapLayerXml(RtkProject project, String dataFileName, RtkProjectLayer layer, String crs, ModernProj.CrsInfo crsInfo) {
        String layerId = layerId(project, layer);
        String datasource = dataSource(dataFileName, layer);
        StringBuilder xml = new StringBuilder();
        xml.append("    <maplayer type=\"vector\" geometry=\"")
                .append(escape(qgisGeometryName(layer)))
                .append("\" simplifyDrawingHints=\"1\">\n");
        xml.append("      <id>").append(escape(layerId)).append("</id>\n");
        xml.append("      <datasource>").append(escape(datasource)).append("</datasource>\n");
        xml.append("      <layername>").append(escape(layer.getTitle())).append("</layername>\n");
        xml.append("      <provider>ogr</provider>\n");
        xml.append("      <srs>\n").append(crsBlock(crs, crsInfo)).append("      </srs>\n");
        xml.append(rendererXml(layer));
        xml.append("      <aliases/>\n");
        xml.append("      <defaults/>\n");
        xml.append("      <constraints/>\n");
        xml.append("      <constraintExpressions/>\n");
        xml.append("      <attributeactions/>\n");
        xml.append("      <attributetableconfig actionWidgetStyle=\"dropDown\" sortExpression=\"\" sortOrder=\"0\"/>\n");
        xml.append("      <editform tolerant=\"1\"></editform>\n");
        xml.append("      <editable/>\n");
        xml.append("      <labelOnTop/>\n");
        xml.append("      <previewExpression>").append(escape("name")).append("</previewExpression>\n");
        xml.append("      <map-layer-style-manager current=\"default\"/>\n");
        xml.append("    </maplayer>\n");
        return xml.toString();
    }

    /**
     * The symbol kind follows the geometry type, and any type other than POINT or LINESTRING gets
     * the polygon fill. Each color is written twice: once as a static option, and once as a
     * data-defined property that prefers the feature's "color" attribute. Stroke width is
     * formatted with Locale.US to two decimals so the separator is always a dot, e.g. 0.5 becomes
     * "0.50".
     */
    private String rendererXml(RtkProjectLayer layer) {
        switch (layer.getGeometryType()) {
            case POINT:
                return "      <renderer-v2 type=\"singleSymbol\" symbollevels=\"0\" enableorderby=\"0\">\n"
                        + "        <symbols>\n"
                        + "          <symbol type=\"marker\" clip_to_extent=\"1\" force_rhr=\"0\" alpha=\"1\" name=\"0\">\n"
                        + "            <layer class=\"SimpleMarker\" enabled=\"1\" pass=\"0\" locked=\"0\">\n"
                        + "              <Option type=\"Map\">\n"
                        + option("color", qgisColor(layer.getFillColor(), "#FF008000"))
                        + option("outline_color", qgisColor(layer.getStrokeColor(), "#FF006400"))
                        + option("outline_width", String.format(Locale.US, "%.2f", layer.getStrokeWidth()))
                        + option("size", "2.5")
                        + option("name", "circle")
                        + "              </Option>\n"
                        + dataDefinedProperties(
                        dataDefinedColorProperty("fillColor", colorExpression(layer.getFillColor(), "#FF008000"))
                                + dataDefinedColorProperty("strokeColor", colorExpression(layer.getStrokeColor(), "#FF006400")))
                        + "            </layer>\n"
                        + "          </symbol>\n"
                        + "        </symbols>\n"
                        + "      </renderer-v2>\n";
            case LINESTRING:
                return "      <renderer-v2 type=\"singleSymbol\" symbollevels=\"0\" enableorderby=\"0\">\n"
                        + "        <symbols>\n"
                        + "          <symbol type=\"line\" clip_to_extent=\"1\" force_rhr=\"0\" alpha=\"1\" name=\"0\">\n"
                        + "            <layer class=\"SimpleLine\" enabled=\"1\" pass=\"0\" locked=\"0\">\n"
                        + "              <Option type=\"Map\">\n"
                        + option("line_color", qgisColor(layer.getStrokeColor(), "#FFFFA500"))
                        + option("line_width", String.format(Locale.US, "%.2f", layer.getStrokeWidth()))
                        + "              </Option>\n"
                        + dataDefinedProperties(dataDefinedColorProperty("strokeColor", colorExpression(layer.getStrokeColor(), "#FFFFA500")))
                        + "            </layer>\n"
                        + "          </symbol>\n"
                        + "        </symbols>\n"
                        + "      </renderer-v2>\n";
            // The fill fallback "550000FF" lacks '#', but normalizeHexColor accepts both forms;
            // its alpha 0x55 yields "0,0,255,85", a translucent blue.
            default:
                return "      <renderer-v2 type=\"singleSymbol\" symbollevels=\"0\" enableorderby=\"0\">\n"
                        + "        <symbols>\n"
                        + "          <symbol type=\"fill\" clip_to_extent=\"1\" force_rhr=\"0\" alpha=\"1\" name=\"0\">\n"
                        + "            <layer class=\"SimpleFill\" enabled=\"1\" pass=\"0\" locked=\"0\">\n"
                        + "              <Option type=\"Map\">\n"
                        + option("color", qgisColor(layer.getFillColor(), "550000FF"))
                        + option("outline_color", qgisColor(layer.getStrokeColor(), "#FF0000FF"))
                        + option("outline_width", String.format(Locale.US, "%.2f", layer.getStrokeWidth()))
                        + "              </Option>\n"
                        + dataDefinedProperties(
                        dataDefinedColorProperty("fillColor", colorExpression(layer.getFillColor(), "550000FF"))
                                + dataDefinedColorProperty("strokeColor", colorExpression(layer.getStrokeColor(), "#FF0000FF")))
                        + "            </layer>\n"
                        + "          </symbol>\n"
                        + "        </symbols>\n"
                        + "      </renderer-v2>\n";
        }
    }

    /**
     * Name and value are both escaped because either may carry quotes or ampersands.
     */
    private String option(String name, String value) {
        return "                <Option name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>\n";
    }

    private String dataDefinedProperties(String optionXml) {
        return "              <data_defined_properties>\n"
                + "                <Option type=\"Map\">\n"
                + optionXml
                + "                </Option>\n"
                + "              </data_defined_properties>\n";
    }

    /**
     * Wraps one expression-driven property as active; the type value 3 is fixed for every color
     * property.
     */
    private String dataDefinedColorProperty(String name, String expression) {
        return "                  <Option name=\"" + escape(name) + "\" type=\"Map\">\n"
                + "                    <Option name=\"active\" type=\"bool\" value=\"true\"/>\n"
                + "                    <Option name=\"expression\" type=\"QString\" value=\"" + escape(expression) + "\"/>\n"
                + "                    <Option name=\"type\" type=\"int\" value=\"3\"/>\n"
                + "                  </Option>\n";
    }

    /**
     * Produces a QGIS expression that uses the feature's "color" field when it is neither null nor
     * empty, and otherwise a quoted literal; e.g. a null fill with fallback "#FF008000" gives
     * "if(\"color\" is not null and \"color\" != '', \"color\", '#008000')".
     */
    private String colorExpression(String color, String fallback) {
        return "if(\"color\" is not null and \"color\" != '', \"color\", '"
                + qgisExpressionColor(color, fallback) + "')";
    }

    /**
     * substring(3, 9) on "#AARRGGBB" drops both the '#' and the alpha, so expression colors are
     * always opaque; "#80FF0000" becomes "#FF0000".
     */
    private String qgisExpressionColor(String value, String fallback) {
        String hex = normalizeHexColor(value == null ? fallback : value);
        return "#" + hex.substring(3, 9);
    }

    /**
     * Without CrsInfo the WKT and proj strings are empty and the description falls back to the CRS
     * code itself.
     */
    private String crsBlock(String crs, ModernProj.CrsInfo crsInfo) {
        boolean geographic = crsInfo != null ? crsInfo.isGeographic2d() : "EPSG:4326".equalsIgnoreCase(crs);
        String description = crsInfo != null ? crsInfo.getName() : crs;
        String wkt = crsInfo != null ? crsInfo.getWkt2() : "";
        String proj4 = crsInfo != null ? crsInfo.getProjString() : "";
        StringBuilder xml = new StringBuilder();
        xml.append("      <spatialrefsys>\n");
        xml.append("        <wkt>").append(escape(wkt)).append("</wkt>\n");
        xml.append("        <proj4>").append(escape(proj4)).append("</proj4>\n");
        xml.append("        <authid>").append(escape(crs)).append("</authid>\n");
        xml.append("        <description>").append(escape(description)).append("</description>\n");
        xml.append("        <projectionacronym>").append(escape(projectionAcronym(proj4, geographic))).append("</projectionacronym>\n");
        xml.append("        <geographicflag>").append(geographic).append("</geographicflag>\n");
        xml.append("      </spatialrefsys>\n");
        return xml.toString();
    }

    /**
     * Takes the token after "+proj=" up to the next space or the end, e.g. "+proj=utm +zone=33"
     * gives "utm". A string without "+proj=" gives "longlat" for geographic CRSs and "" otherwise.
     */
    private String projectionAcronym(String proj4, boolean geographic) {
        int start = proj4 != null ? proj4.indexOf("+proj=") : -1;
        if (start < 0) {
            return geographic ? "longlat" : "";
        }
        start += "+proj=".length();
        int end = proj4.indexOf(' ', start);
        return end >= 0 ? proj4.substring(start, end) : proj4.substring(start);
    }

    /**
     * Uses the same three-way split as rendererXml, so the declared geometry and the symbol kind
     * always agree.
     */
    private String qgisGeometryName(RtkProjectLayer layer) {
        switch (layer.getGeometryType()) {
            case POINT:
                return "Point";
            case LINESTRING:
                return "Line";
            default:
                return "Polygon";
        }
    }

    /**
     * Builds the OGR source "./file|layername=name"; the layer name is not escaped here because
     * callers escape the whole string when writing it.
     */
    private String dataSource(String dataFileName, RtkProjectLayer layer) {
        return "./" + dataFileName + "|layername=" + layer.getName();
    }

    /**
     * Hyphens are removed from the project id, and a null id becomes "project"; layer "pts" in
     * project "a1-b2" gets "pts_a1b2".
     */
    private String layerId(RtkProject project, RtkProjectLayer layer) {
        String projectId = project.getId() != null ? project.getId().replace("-", "") : "project";
        return layer.getName() + "_" + projectId;
    }

    /**
     * Converts "#AARRGGBB" into QGIS's "r,g,b,a" decimal order, e.g. "#FF006400" gives
     * "0,100,0,255". Characters that are not hex at the right length make Integer.parseInt throw
     * NumberFormatException.
     */
    private String qgisColor(String value, String fallback) {
        String hex = normalizeHexColor(value == null ? fallback : value);
        int a = Integer.parseInt(hex.substring(1, 3), 16);
        int r = Integer.parseInt(hex.substring(3, 5), 16);
        int g = Integer.parseInt(hex.substring(5, 7), 16);
        int b = Integer.parseInt(hex.substring(7, 9), 16);
        return r + "," + g + "," + b + "," + a;
    }

    /**
     * Expects a non-null value, since callers substitute the fallback for null. A leading '#' is
     * optional, six digits get an opaque "FF" alpha prefix, and any length other than 6 or 8
     * becomes opaque black "FF000000". The result is always '#' plus eight uppercase characters.
     */
    private String normalizeHexColor(String value) {
        String hex = value;
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() == 6) {
            hex = "FF" + hex;
        }
        if (hex.length() != 8) {
            hex = "FF000000";
        }
        return "#" + hex.toUpperCase(Locale.US);
    }

    /**
     * "&" is replaced first so the entities added by later replacements are not escaped a second
     * time. Null becomes an empty string.
     */
    private String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;");
    }
}
