/*
 * Holds a mutable project description with defaults. The constructor gives each project a random
 * UUID id, the CRS EPSG:4326, creation and update times of now, and the DEFAULT template. Both the
 * template getter and setter turn null into DEFAULT. toSafeFileName turns any name into a string
 * fit for a file name, and Template.fromStoredValue reads a stored template name back without
 * throwing.
 */
package com.dravenix.rtk.bridge.project;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class RtkProject {

    private String id;
    private String name;
    private String description;
    private String surveyor;
    private String crs;
    private String filePath;
    private String projectDirPath;
    private String dataFilePath;

    private Date createdAt;
    private Date updatedAt;

    private boolean autoRecordTrack;

    private boolean importedQgisProject;

    private Template template;

    public RtkProject() {
        // A new id is made on each construction; setId can replace it, for example when a stored
        // project is loaded.
        this.id = UUID.randomUUID().toString();
        this.crs = "EPSG:4326";
        // Each field gets its own Date object, so the two can differ by a millisecond.
        this.createdAt = new Date();
        this.updatedAt = new Date();
        this.template = Template.DEFAULT;
    }

    public RtkProject(String name) {
        this();
        this.name = name;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSurveyor() { return surveyor; }
    public void setSurveyor(String surveyor) { this.surveyor = surveyor; }
    public String getCrs() { return crs; }
    public void setCrs(String crs) { this.crs = crs; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getProjectDirPath() { return projectDirPath; }
    public void setProjectDirPath(String projectDirPath) { this.projectDirPath = projectDirPath; }
    public String getDataFilePath() { return dataFilePath; }
    public void setDataFilePath(String dataFilePath) { this.dataFilePath = dataFilePath; }
    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
    public Date getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }
    public boolean isAutoRecordTrack() { return autoRecordTrack; }
    public void setAutoRecordTrack(boolean autoRecordTrack) { this.autoRecordTrack = autoRecordTrack; }
    public boolean isImportedQgisProject() { return importedQgisProject; }
    public void setImportedQgisProject(boolean importedQgisProject) { this.importedQgisProject = importedQgisProject; }
    public Template getTemplate() { return template == null ? Template.DEFAULT : template; }
    public void setTemplate(Template template) {
        // Storing DEFAULT instead of null lets callers switch on the template without a null
        // check.
        this.template = template == null ? Template.DEFAULT : template;
    }

    public static String toSafeFileName(String name) {
        if (name == null || name.isEmpty()) {
            name = "project";
        }
        // Keeps ASCII letters, digits, the CJK range U+4E00 to U+9FA5, underscore and hyphen, and
        // replaces every other character with one underscore, so "My Site.v2" becomes
        // "My_Site_v2"; the dot is replaced too, so a file extension does not survive.
        return name.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5_-]", "_");
    }

    public enum Template {
        DEFAULT,

        RTK_BASE,

        PPK_ROVER;

        /**
         * Reads back a template from its stored enum name and never throws.
         */
        public static Template fromStoredValue(String value) {
            if (value == null || value.trim().isEmpty()) return DEFAULT;
            try {
                // The value is trimmed and upper-cased with Locale.US so the result does not
                // depend on the device locale; " ppk_rover " gives PPK_ROVER.
                return Template.valueOf(value.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ignored) {
                // Unknown names such as "RTK" fall back to DEFAULT instead of failing the load.
                return DEFAULT;
            }
        }
    }
}
