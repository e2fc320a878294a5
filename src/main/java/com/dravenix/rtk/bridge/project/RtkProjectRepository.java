/*
 * Stores survey projects on disk under a "Projects" folder, one subdirectory per project holding a
 * .qgs project file, a data.gpkg GeoPackage, a project.json metadata file and "raw" and "Base"
 * subfolders. The root folder is resolved once per instance from the "save_log_path" preference
 * or, failing that, from app external storage. Listing scans the subdirectories, builds each
 * RtkProject from its .qgs file and then overlays the JSON metadata; the result sits in a static
 * cache for five seconds, and the create, delete, rename, update and import calls clear it.
 * Imports delegate to QgisProjectImporter, which receives this repository so it can use the
 * package-private directory and metadata helpers.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.dravenix.rtk.bridge.utils.AppLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RtkProjectRepository {

    private static final String TAG = "RtkProjectRepository";
    private static final String PROJECTS_DIR_NAME = "Projects";
    /**
     * Name given to the .qgs file of newly created or renamed projects; listed projects may use
     * any .qgs name, picked by resolveProjectFile.
     */
    private static final String PROJECT_FILE_NAME = "project.qgs";
    private static final String PROJECT_FILE_EXTENSION = ".qgs";
    private static final String PROJECT_METADATA_FILE = "project.json";
    // Short-lived cache of the project list, shared across repository instances.
    private static final long LIST_CACHE_TTL_MS = 5000L;
    /**
     * The same list instance is handed to every caller until it expires or is invalidated, so
     * callers share it.
     */
    private static volatile List<RtkProject> cachedProjects;
    /**
     * Keying on the folder path means an instance with a different root, after the preference
     * changes, rescans instead of reusing another root's list.
     */
    private static volatile String cachedProjectsDirPath;
    private static volatile long cachedProjectsAtMillis;
    private static final String RAW_DIR_NAME = "raw";
    private static final String BASE_DIR_NAME = "Base";
    /**
     * Substring stripped from .qgs files each time buildProject loads them.
     */
    private static final String LEGACY_QGIS_FORCE_WAL = "|option:QGIS_FORCE_WAL=ON";

    private final Context context;
    private final File projectsDir;
    private final Gson gson;

    /**
     * The root folder is fixed here, so a changed storage preference takes effect only for a new
     * instance; a failed mkdirs is just logged and later calls then see no projects.
     */
    public RtkProjectRepository(Context context) {
        this.context = context.getApplicationContext();
        this.projectsDir = new File(resolveProjectsRootDir(), PROJECTS_DIR_NAME);
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        if (!projectsDir.exists() && !projectsDir.mkdirs()) {
            AppLogger.w(TAG, "Failed to create projects directory: " + projectsDir.getAbsolutePath());
        }
    }

    /**
     * A cache hit needs a non-null list, a matching folder path and an age under five seconds;
     * otherwise the folder is rescanned, newest-modified directory first, and directories without
     * a .qgs file are dropped because buildProject returns null for them.
     */
    public List<RtkProject> listProjects() {
        long now = System.currentTimeMillis();
        String dirPath = projectsDir.getAbsolutePath();
        // Reading the volatile field once keeps the null check and the returned value on the same
        // reference.
        List<RtkProject> snapshot = cachedProjects;
        if (snapshot != null
                && dirPath.equals(cachedProjectsDirPath)
                && now - cachedProjectsAtMillis < LIST_CACHE_TTL_MS) {
            return snapshot;
        }
        List<RtkProject> projects = new ArrayList<>();
        File[] projectDirs = projectsDir.listFiles(File::isDirectory);
        if (projectDirs != null) {
            Arrays.sort(projectDirs, Comparator.comparingLong(File::lastModified).reversed());
            for (File projectDir : projectDirs) {
                RtkProject project = buildProject(projectDir, resolveProjectFile(projectDir));
                if (project != null) {
                    projects.add(project);
                }
            }
        }
        cachedProjects = projects;
        cachedProjectsDirPath = dirPath;
        cachedProjectsAtMillis = now;
        return projects;
    }

    /**
     * Only the list is cleared; a null list alone forces the next listProjects to rescan, so the
     * path and timestamp can stay stale.
     */
    private static void invalidateListCache() {
        cachedProjects = null;
    }

    /**
     * Unlike listing, any existing regular file is accepted and its parent is taken as the project
     * folder; blank, missing or non-file paths give null.
     */
    public RtkProject getProjectByPath(String projectFilePath) {
        if (projectFilePath == null || projectFilePath.trim().isEmpty()) {
            return null;
        }
        File projectFile = new File(projectFilePath.trim());
        if (!projectFile.exists() || !projectFile.isFile()) {
            return null;
        }
        File projectDir = projectFile.getParentFile();
        if (projectDir == null || !projectDir.exists() || !projectDir.isDirectory()) {
            return null;
        }
        return buildProject(projectDir, projectFile);
    }

    /**
     * Same as the full overload with the DEFAULT template.
     */
    public RtkProject createProject(String name, String description, String surveyor, boolean autoRecordTrack, String crs) {
        return createProject(name, description, surveyor, autoRecordTrack, crs, RtkProject.Template.DEFAULT);
    }

    /**
     * The CRS is checked before anything touches disk, so an unsupported CRS leaves no folder
     * behind. Afterwards the GeoPackage, the .qgs file and the metadata are written in that order,
     * each only if the previous one succeeded, and any failure deletes the whole new folder and
     * returns null.
     */
    public RtkProject createProject(String name, String description, String surveyor, boolean autoRecordTrack,
                                    String crs, RtkProject.Template template) {
        RtkProject project = new RtkProject(name);
        project.setDescription(description);
        project.setSurveyor(surveyor);
        project.setAutoRecordTrack(autoRecordTrack);
        project.setTemplate(template);
        String canonicalCrs = EpsgTransform.canonicalize(crs);
        if (canonicalCrs == null) {
            AppLogger.e(TAG, "Refusing to create project with unsupported CRS: " + crs);
            return null;
        }
        project.setCrs(canonicalCrs);

        // Yields a unique folder, e.g. "Site" if free, else "Site_2", "Site_3" and so on.
        File projectDir = resolveCreateProjectDir(name);
        if (!projectDir.exists() && !projectDir.mkdirs()) {
            AppLogger.e(TAG, "Failed to create project directory: " + projectDir.getAbsolutePath());
            return null;
        }
        if (!ensureStandardProjectDirectories(projectDir)) {
            AppLogger.e(TAG, "Failed to create standard project directories: " + projectDir.getAbsolutePath());
            deleteRecursively(projectDir);
            return null;
        }

        File projectFile = new File(projectDir, PROJECT_FILE_NAME);
        File dataFile = new File(projectDir, "data.gpkg");
        project.setProjectDirPath(projectDir.getAbsolutePath());
        project.setFilePath(projectFile.getAbsolutePath());
        project.setDataFilePath(dataFile.getAbsolutePath());

        boolean success;
        RtkGeoPackageStore geoPackageStore = new RtkGeoPackageStore(context);
        success = geoPackageStore.createProject(dataFile, project);
        if (success) {
            success = writeProjectFile(project);
        }

        if (success) {
            success = writeProjectMetadata(project);
        }
        // The store is closed whether or not the writes succeeded, before the folder is deleted on
        // failure.
        geoPackageStore.close();

        if (!success) {
            deleteRecursively(projectDir);
            project = null;
        }
        // Cleared even on failure, since a partial folder may have appeared briefly.
        invalidateListCache();
        return project;
    }

    /**
     * Returns false if the folder is already gone or any entry fails to delete; deletion stops at
     * the first failure and can leave part of the folder in place.
     */
    public boolean deleteProject(RtkProject project) {
        if (project == null || project.getProjectDirPath() == null) {
            return false;
        }
        boolean deleted = deleteRecursively(new File(project.getProjectDirPath()));
        invalidateListCache();
        return deleted;
    }

    /**
     * The folder is moved with File.renameTo to the safe form of the new name. An existing target
     * makes it fail, with no numeric suffix as in create. Afterwards the .qgs file is renamed to
     * project.qgs, the paths are recomputed, and the project file and metadata are rewritten.
     */
    public boolean renameProject(RtkProject project, String newName) {
        if (project == null || project.getProjectDirPath() == null || newName == null || newName.trim().isEmpty()) {
            return false;
        }

        File oldDir = new File(project.getProjectDirPath());
        if (!oldDir.exists()) {
            return false;
        }

        String safeName = RtkProject.toSafeFileName(newName.trim());
        File newDir = new File(projectsDir, safeName);

        if (newDir.exists()) {
            return false;
        }

        // Captured before the folder moves; only its file name is used afterwards, to find the
        // same file under the new folder.
        File oldFile = new File(project.getFilePath());
        boolean success = oldDir.renameTo(newDir);
        if (success) {
            project.setName(newName.trim());
            project.setProjectDirPath(newDir.getAbsolutePath());
            File newQgsFile = new File(newDir, PROJECT_FILE_NAME);
            // The old file now lives under the renamed directory.
            if (!oldFile.getName().equals(newQgsFile.getName())) {
                File migratedFile = new File(newDir, oldFile.getName());
                if (migratedFile.exists() && !migratedFile.renameTo(newQgsFile)) {
                    AppLogger.e(TAG, "Failed to rename project file: " + migratedFile.getAbsolutePath());
                    // If the rename fails, the project keeps pointing at the file that still
                    // exists under its old name.
                    newQgsFile = migratedFile;
                }
            }
            project.setFilePath(newQgsFile.getAbsolutePath());
            project.setDataFilePath(new File(newDir, "data.gpkg").getAbsolutePath());
            project.setUpdatedAt(new Date());
            // Imported QGIS projects keep their own .qgs content, so only the metadata is
            // rewritten for them.
            success = preserveOrWriteProjectFile(project);
            if (success) {
                success = writeProjectMetadata(project);
            }
        }
        invalidateListCache();
        return success;
    }

    /**
     * Null description or surveyor are stored as empty strings. A name change goes through
     * renameProject first, and a failed rename returns before any other field is modified; a
     * successful one has already written the files once, and they are written again here with the
     * new fields.
     */
    public boolean updateProject(RtkProject project, String name, String description, String surveyor, boolean autoRecordTrack) {
        if (project == null || name == null || name.trim().isEmpty()) {
            return false;
        }

        String trimmedName = name.trim();
        String trimmedDescription = description == null ? "" : description.trim();
        String trimmedSurveyor = surveyor == null ? "" : surveyor.trim();

        if (!trimmedName.equals(project.getName()) && !renameProject(project, trimmedName)) {
            return false;
        }

        project.setDescription(trimmedDescription);
        project.setSurveyor(trimmedSurveyor);
        project.setAutoRecordTrack(autoRecordTrack);
        project.setUpdatedAt(new Date());
        boolean success = preserveOrWriteProjectFile(project);
        if (success) {
            success = writeProjectMetadata(project);
        }
        invalidateListCache();
        return success;
    }

    /**
     * Returns an opened store that the caller must close; on a missing data path or a failed open
     * the store is closed here and null is returned.
     */
    public RtkGeoPackageStore open(RtkProject project) {
        if (project == null || project.getDataFilePath() == null) {
            return null;
        }
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        if (!store.open(new File(project.getDataFilePath()))) {
            store.close();
            return null;
        }
        return store;
    }

    public File getProjectsDir() {
        return projectsDir;
    }

    /**
     * The cache is cleared only when the importer returns normally; a thrown ImportException skips
     * invalidation, and the same holds for the import overloads below.
     */
    public RtkProject importProject(DocumentFile sourceFile) throws QgisProjectImporter.ImportException {
        RtkProject project = new QgisProjectImporter(context, this).importProject(sourceFile);
        invalidateListCache();
        return project;
    }

    public RtkProject importProject(DocumentFile sourceFile, QgisProjectImporter.ProgressListener listener)
            throws QgisProjectImporter.ImportException {
        RtkProject project = new QgisProjectImporter(context, this, listener).importProject(sourceFile);
        invalidateListCache();
        return project;
    }

    public RtkProject importGeoPackage(DocumentFile sourceFile) throws QgisProjectImporter.ImportException {
        RtkProject project = new QgisProjectImporter(context, this).importGeoPackage(sourceFile);
        invalidateListCache();
        return project;
    }

    public RtkProject importGeoPackage(DocumentFile sourceFile, QgisProjectImporter.ProgressListener listener)
            throws QgisProjectImporter.ImportException {
        RtkProject project = new QgisProjectImporter(context, this, listener).importGeoPackage(sourceFile);
        invalidateListCache();
        return project;
    }

    public RtkProject importProjectArchive(DocumentFile sourceFile,
                                           QgisProjectImporter.ProgressListener listener)
            throws QgisProjectImporter.ImportException {
        RtkProject project = new QgisProjectImporter(context, this, listener).importProjectArchive(sourceFile);
        invalidateListCache();
        return project;
    }

    /**
     * normalizeStorageRootPath already falls back to the first external media dir or the external
     * files dir when the preference is blank, so the fallbacks below run only when those also
     * yield nothing.
     */
    private File resolveProjectsRootDir() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String configuredPath = prefs.getString("save_log_path", null);
        File configuredDir = resolveConfiguredRootDir(configuredPath);
        if (configuredDir != null) {
            return configuredDir;
        }

        File[] externalMediaDirs = context.getExternalMediaDirs();
        if (externalMediaDirs != null) {
            for (File dir : externalMediaDirs) {
                if (dir != null) {
                    return dir;
                }
            }
        }

        return new File(Environment.getExternalStorageDirectory(), "");
    }

    private File resolveConfiguredRootDir(String configuredPath) {
        String normalized = normalizeStorageRootPath(configuredPath);
        if (normalized == null || normalized.trim().isEmpty()) {
            return null;
        }
        return new File(normalized);
    }

    /**
     * A configured path ending in RTKData, raw, log or trace (any case) is replaced by its parent,
     * e.g. "/x/RTKData" becomes "/x", so Projects sits beside that folder rather than inside it.
     */
    private String normalizeStorageRootPath(String configuredPath) {
        if (configuredPath == null || configuredPath.trim().isEmpty()) {
            File[] externalMediaDirs = context.getExternalMediaDirs();
            if (externalMediaDirs != null) {
                for (File dir : externalMediaDirs) {
                    if (dir != null) {
                        return dir.getAbsolutePath();
                    }
                }
            }
            File externalFilesDir = context.getExternalFilesDir(null);
            return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
        }

        File configuredDir = new File(configuredPath.trim());
        String name = configuredDir.getName();
        if ("RTKData".equalsIgnoreCase(name)
                || RAW_DIR_NAME.equalsIgnoreCase(name)
                || "log".equalsIgnoreCase(name)
                || "trace".equalsIgnoreCase(name)) {
            File parent = configuredDir.getParentFile();
            return parent != null ? parent.getAbsolutePath() : configuredDir.getAbsolutePath();
        }
        return configuredDir.getAbsolutePath();
    }

    private File resolveCreateProjectDir(String name) {
        String safeName = RtkProject.toSafeFileName(name.trim());
        File projectDir = new File(projectsDir, safeName);
        int suffix = 2;
        while (projectDir.exists()) {
            projectDir = new File(projectsDir, safeName + "_" + suffix);
            suffix++;
        }
        return projectDir;
    }

    /**
     * Matches the extension in any case, then sorts by String name order, in which uppercase sorts
     * before lowercase, and takes the first; e.g. "b.qgs" and "a.qgs" gives "a.qgs".
     */
    private File resolveProjectFile(File projectDir) {
        File[] qgsFiles = projectDir.listFiles((dir, name) -> name.toLowerCase().endsWith(PROJECT_FILE_EXTENSION));
        if (qgsFiles == null || qgsFiles.length == 0) {
            return null;
        }
        Arrays.sort(qgsFiles, Comparator.comparing(File::getName));
        return qgsFiles[0];
    }

    /**
     * Loading has side effects: it creates missing raw and Base folders and may rewrite a legacy
     * .qgs file. The name defaults to the file name without ".qgs", and both dates default to the
     * file's modification time until project.json overrides them.
     */
    private RtkProject buildProject(File projectDir, File projectFile) {
        if (projectDir == null || projectFile == null || !projectFile.exists()) {
            return null;
        }
        if (!ensureStandardProjectDirectories(projectDir)) {
            AppLogger.w(TAG, "Failed to ensure standard project directories: " + projectDir.getAbsolutePath());
        }
        // stripExtension is case-sensitive, so "Site.QGS" keeps its extension in the default name.
        RtkProject project = new RtkProject(stripExtension(projectFile.getName()));
        project.setProjectDirPath(projectDir.getAbsolutePath());
        project.setFilePath(projectFile.getAbsolutePath());
        project.setDataFilePath(new File(projectDir, "data.gpkg").getAbsolutePath());
        Date lastModified = new Date(projectFile.lastModified());
        project.setCreatedAt(lastModified);
        project.setUpdatedAt(lastModified);
        readProjectMetadata(project, projectDir);
        normalizeLegacyProjectFile(projectFile);
        return project;
    }

    /**
     * Short-circuits, so Base is not attempted when raw cannot be created.
     */
    boolean ensureStandardProjectDirectories(File projectDir) {
        return ensureDirectory(new File(projectDir, RAW_DIR_NAME))
                && ensureDirectory(new File(projectDir, BASE_DIR_NAME));
    }

    /**
     * An existing file with the directory's name counts as failure rather than being replaced.
     */
    private boolean ensureDirectory(File dir) {
        if (dir.exists()) {
            return dir.isDirectory();
        }
        return dir.mkdirs();
    }

    /**
     * Regenerates the whole XML from the project and the default layers and overwrites any
     * existing file.
     */
    private boolean writeProjectFile(RtkProject project) {
        QgisProjectGenerator generator = new QgisProjectGenerator();
        String xml = generator.generate(project, RtkSurveyConstants.defaultLayers());
        File projectFile = new File(project.getFilePath());
        File parent = projectFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(projectFile, false)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to write project file", e);
            return false;
        }
    }

    private boolean preserveOrWriteProjectFile(RtkProject project) {
        if (project.isImportedQgisProject()) {
            return true;
        }
        return writeProjectFile(project);
    }

    /**
     * The file is rewritten only when the marker is present, so ordinary projects keep their
     * modification time, which buildProject uses as the default for the dates.
     */
    private void normalizeLegacyProjectFile(File projectFile) {
        try (FileInputStream in = new FileInputStream(projectFile)) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!xml.contains(LEGACY_QGIS_FORCE_WAL)) {
                return;
            }
            xml = xml.replace(LEGACY_QGIS_FORCE_WAL, "");
            try (FileOutputStream out = new FileOutputStream(projectFile, false)) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            AppLogger.w(TAG, "Failed to normalize legacy project file: " + projectFile.getAbsolutePath(), e);
        }
    }

    /**
     * A missing file leaves the project as built. Blank id, name or CRS keep their current values,
     * while description and surveyor are always overwritten, null becoming "". Timestamps apply
     * only when positive, and absent booleans read as false. Any exception, such as malformed
     * JSON, is logged rather than propagated.
     */
    void readProjectMetadata(RtkProject project, File projectDir) {
        File metadataFile = new File(projectDir, PROJECT_METADATA_FILE);
        if (!metadataFile.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(metadataFile)) {
            byte[] data = in.readAllBytes();
            ProjectMetadata metadata = gson.fromJson(new String(data, StandardCharsets.UTF_8), ProjectMetadata.class);
            if (metadata != null) {
                if (metadata.id != null && !metadata.id.isEmpty()) {
                    project.setId(metadata.id);
                }
                if (metadata.name != null && !metadata.name.isEmpty()) {
                    project.setName(metadata.name);
                }
                project.setDescription(metadata.description != null ? metadata.description : "");
                project.setSurveyor(metadata.surveyor != null ? metadata.surveyor : "");
                if (metadata.crs != null && !metadata.crs.isEmpty()) {
                    project.setCrs(metadata.crs);
                }
                if (metadata.createdAt > 0) {
                    project.setCreatedAt(new Date(metadata.createdAt));
                }
                if (metadata.updatedAt > 0) {
                    project.setUpdatedAt(new Date(metadata.updatedAt));
                }
                project.setAutoRecordTrack(metadata.autoRecordTrack);
                project.setImportedQgisProject(metadata.importedQgisProject);
                project.setTemplate(RtkProject.Template.fromStoredValue(metadata.template));
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "Failed to read project metadata: " + metadataFile.getAbsolutePath(), e);
        }
    }

    /**
     * Null dates are stored as 0, which readProjectMetadata treats as absent, so a round trip
     * keeps the fallback file dates.
     */
    boolean writeProjectMetadata(RtkProject project) {
        File projectDir = new File(project.getProjectDirPath());
        if (!projectDir.exists() && !projectDir.mkdirs()) {
            return false;
        }

        ProjectMetadata metadata = new ProjectMetadata();
        metadata.id = project.getId();
        metadata.name = project.getName();
        metadata.description = project.getDescription();
        metadata.surveyor = project.getSurveyor();
        metadata.crs = project.getCrs();
        metadata.createdAt = project.getCreatedAt() != null ? project.getCreatedAt().getTime() : 0L;
        metadata.updatedAt = project.getUpdatedAt() != null ? project.getUpdatedAt().getTime() : 0L;
        metadata.autoRecordTrack = project.isAutoRecordTrack();
        metadata.importedQgisProject = project.isImportedQgisProject();
        metadata.template = project.getTemplate().name();

        File metadataFile = new File(projectDir, PROJECT_METADATA_FILE);
        try (FileOutputStream out = new FileOutputStream(metadataFile, false)) {
            // The whole previous file is replaced; fields not in ProjectMetadata are not kept.
            out.write(gson.toJson(metadata).getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to write project metadata", e);
            return false;
        }
    }

    /**
     * A missing target returns false, so deleting an already-absent folder reports failure;
     * children are removed depth-first and the first failure aborts the walk.
     */
    private boolean deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return false;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return target.delete();
    }

    private String stripExtension(String filename) {
        if (filename.endsWith(PROJECT_FILE_EXTENSION)) {
            return filename.substring(0, filename.length() - PROJECT_FILE_EXTENSION.length());
        }
        return filename;
    }

    /**
     * Gson maps these field names directly to the keys of project.json, so renaming a field
     * changes the stored format; the template is kept as the enum constant's name.
     */
    private static class ProjectMetadata {
        String id;
        String name;
        String description;
        String surveyor;
        String crs;
        long createdAt;
        long updatedAt;
        boolean autoRecordTrack;
        boolean importedQgisProject;
        String template;
    }
}
