/*
 * Gathers the sources from a folder, a ZIP or a single GeoPackage into a list of SourceFile
 * entries. For a project source, importProjectFiles picks the one project file and reads its XML,
 * unpacking a .qgz. It takes the name, CRS and referenced GeoPackage names from the XML and
 * matches exactly one GeoPackage. importData then copies that GeoPackage to the cache, reads and
 * canonicalises the CRS, creates a unique project directory and copies the data in with the survey
 * layers added. It writes the project XML and the metadata last. Progress goes to the optional
 * listener at fixed percentages, and failures become an ImportException with an Error code after
 * temporary and partial output is deleted.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Xml;

import androidx.documentfile.provider.DocumentFile;

import com.dravenix.rtk.bridge.utils.AppLogger;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a QGIS project folder, a ZIP archive of one, or a bare GeoPackage as a new project in the
 * repository's projects directory. A project (.qgs, or .qgz holding one .qgs) must use exactly one
 * GeoPackage, which is copied in as data.gpkg, given the survey layers, and referenced by the
 * copied project file.
 */
public class QgisProjectImporter {

    /**
     * The stages are reported in this order at 0, 15, 30, 45, 65, 85 and 100 percent. A bare
     * GeoPackage skips READING_PROJECT.
     */
    public enum Stage {
        SCANNING,
        READING_PROJECT,
        MATCHING_DATA,
        VALIDATING,
        PREPARING_LAYERS,
        WRITING_PROJECT,
        COMPLETE
    }

    public enum Error {
        SOURCE_UNAVAILABLE,
        INVALID_SOURCE_FILE,
        PROJECT_NOT_FOUND,
        MULTIPLE_PROJECTS,
        INVALID_PROJECT,
        GEOPACKAGE_NOT_FOUND,
        AMBIGUOUS_GEOPACKAGE,
        INCOMPATIBLE_GEOPACKAGE,
        UNSUPPORTED_CRS,
        EMBEDDED_PROJECT_NOT_FOUND,
        MULTIPLE_EMBEDDED_PROJECTS,
        COPY_FAILED
    }

    public interface ProgressListener {
        void onProgress(Stage stage, int percent);
    }

    /**
     * It carries an Error code, so callers can react to the kind of failure instead of to the
     * message.
     */
    public static class ImportException extends Exception {
        private final Error error;

        public ImportException(Error error, String message) {
            super(message);
            this.error = error;
        }

        public ImportException(Error error, String message, Throwable cause) {
            super(message, cause);
            this.error = error;
        }

        public Error getError() {
            return error;
        }
    }

    private static final String TAG = "QgisProjectImporter";
    private static final String PROJECT_FILE_NAME = "project.qgs";
    /**
     * The 16-byte header ("SQLite format 3" plus NUL) that opens every SQLite database file.
     */
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
    /** A GeoPackage path in a datasource text or a source attribute, up to '|', '"' or '<'. */
    private static final Pattern GPKG_PATH = Pattern.compile("(?i)(?<=[\">])[^\"<>|]*?\\.gpkg(?=[|\"<])");

    private final Context context;
    private final RtkProjectRepository repository;
    private final ProgressListener listener;

    public QgisProjectImporter(Context context, RtkProjectRepository repository) {
        this(context, repository, null);
    }

    public QgisProjectImporter(Context context, RtkProjectRepository repository, ProgressListener listener) {
        // The application context is kept, so the importer does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.repository = repository;
        this.listener = listener;
    }

    /** Imports a project folder. */
    public RtkProject importProject(DocumentFile sourceFolder) throws ImportException {
        progress(Stage.SCANNING, 0);
        // A missing folder is SOURCE_UNAVAILABLE, while a plain file is INVALID_SOURCE_FILE.
        if (sourceFolder == null || !sourceFolder.exists()) {
            throw new ImportException(Error.SOURCE_UNAVAILABLE, "Folder unavailable");
        }
        if (!sourceFolder.isDirectory()) {
            throw new ImportException(Error.INVALID_SOURCE_FILE, "Not a folder: " + sourceFolder.getName());
        }
        List<SourceFile> files = new ArrayList<>();
        // Paths are relative to the picked folder, use '/' and skip hidden entries.
        collectFolder(sourceFolder, "", files);
        return importProjectFiles(files);
    }

    /** Imports a ZIP archive that holds a project and its GeoPackage. */
    public RtkProject importProjectArchive(DocumentFile archiveFile) throws ImportException {
        progress(Stage.SCANNING, 0);
        checkReadableFile(archiveFile);
        // The nanoTime name keeps concurrent imports apart. importData has already copied
        // everything it needs, so the finally can delete the extracted files on success as well as
        // on failure.
        File workDir = new File(context.getCacheDir(), "project_import_" + System.nanoTime());
        try {
            List<SourceFile> files = extractArchive(archiveFile, workDir);
            return importProjectFiles(files);
        } finally {
            deleteRecursively(workDir);
        }
    }

    /** Imports a bare GeoPackage; the project file is generated for it. */
    public RtkProject importGeoPackage(DocumentFile geoPackageFile) throws ImportException {
        progress(Stage.SCANNING, 0);
        checkReadableFile(geoPackageFile);
        SourceFile source = new SourceFile(geoPackageFile.getName(), geoPackageFile, null);
        // The header is checked before anything is copied or created.
        if (!hasSqliteHeader(source)) {
            throw new ImportException(Error.INVALID_SOURCE_FILE, "Not a GeoPackage: " + geoPackageFile.getName());
        }
        progress(Stage.MATCHING_DATA, 30);
        // The name is the file name without its extension. With no XML and no project CRS, the
        // project file is generated and the GeoPackage's CRS is used.
        return importData(source, baseName(geoPackageFile.getName()), null, null);
    }

    private RtkProject importProjectFiles(List<SourceFile> files) throws ImportException {
        List<SourceFile> projects = new ArrayList<>();
        List<SourceFile> geoPackages = new ArrayList<>();
        for (SourceFile file : files) {
            String lower = file.path.toLowerCase(Locale.US);
            // Files are sorted by extension, ignoring case; everything else is dropped.
            if (lower.endsWith(".qgs") || lower.endsWith(".qgz")) {
                projects.add(file);
            } else if (lower.endsWith(".gpkg")) {
                geoPackages.add(file);
            }
        }
        // Exactly one project file is required; zero and two or more fail with different codes.
        if (projects.isEmpty()) {
            throw new ImportException(Error.PROJECT_NOT_FOUND, "No .qgs or .qgz file");
        }
        if (projects.size() > 1) {
            throw new ImportException(Error.MULTIPLE_PROJECTS, projects.size() + " project files");
        }
        SourceFile projectFile = projects.get(0);

        progress(Stage.READING_PROJECT, 15);
        String xml = readProjectXml(projectFile);
        ProjectInfo info = parseProject(xml);

        progress(Stage.MATCHING_DATA, 30);
        SourceFile geoPackage = matchGeoPackage(info.geoPackageNames, geoPackages);
        // A non-blank projectname attribute wins over the file name.
        String name = info.name != null ? info.name : baseName(projectFile.path);
        return importData(geoPackage, name, xml, info.crs);
    }

    /**
     * Validates the GeoPackage and the CRS, then builds the project directory. projectXml is null
     * for a bare GeoPackage; a null projectCrs falls back to the GeoPackage's CRS.
     */
    private RtkProject importData(SourceFile geoPackage, String name, String projectXml,
                                  String projectCrs) throws ImportException {
        progress(Stage.VALIDATING, 45);
        // Validation and the CRS read work on a local copy, and no project directory exists until
        // they pass.
        File tempData = new File(context.getCacheDir(), "import_" + System.nanoTime() + ".gpkg");
        File projectDir = null;
        try {
            copy(geoPackage, tempData);
            String gpkgCrs = readGeoPackageCrs(tempData);
            // The project's CRS takes precedence. A project in EPSG:3857 with a GeoPackage in
            // EPSG:4326 is imported as EPSG:3857.
            String crs = projectCrs != null ? projectCrs : gpkgCrs;
            // A null result means the CRS is not supported.
            String canonicalCrs = EpsgTransform.canonicalize(crs);
            if (canonicalCrs == null) {
                throw new ImportException(Error.UNSUPPORTED_CRS, "Unsupported CRS: " + crs);
            }

            progress(Stage.PREPARING_LAYERS, 65);
            projectDir = uniqueProjectDir(name);
            // uniqueProjectDir returns a path that does not exist yet, so mkdirs returning false
            // means the directory could not be created.
            if (!projectDir.mkdirs() || !repository.ensureStandardProjectDirectories(projectDir)) {
                throw new ImportException(Error.COPY_FAILED, "Cannot create " + projectDir);
            }
            File dataFile = new File(projectDir, QgisProjectGenerator.DEFAULT_DATA_FILE_NAME);
            copy(new SourceFile(dataFile.getName(), null, tempData), dataFile);
            RtkGeoPackageStore store = new RtkGeoPackageStore(context);
            boolean layersReady = store.ensureSurveyLayers(dataFile, canonicalCrs);
            // The store is closed before its result is checked, so it is also closed on the
            // failure path.
            store.close();
            if (!layersReady) {
                throw new ImportException(Error.INCOMPATIBLE_GEOPACKAGE, "Cannot add survey layers");
            }

            progress(Stage.WRITING_PROJECT, 85);
            RtkProject project = new RtkProject(name);
            project.setCrs(canonicalCrs);
            project.setProjectDirPath(projectDir.getAbsolutePath());
            project.setDataFilePath(dataFile.getAbsolutePath());
            project.setFilePath(new File(projectDir, PROJECT_FILE_NAME).getAbsolutePath());
            project.setImportedQgisProject(projectXml != null);
            // An imported project keeps its XML unchanged except for the GeoPackage paths.
            // quoteReplacement makes any '$' or '\' in the new path literal.
            String xml = projectXml != null
                    ? GPKG_PATH.matcher(projectXml).replaceAll(
                            Matcher.quoteReplacement("./" + QgisProjectGenerator.DEFAULT_DATA_FILE_NAME))
                    : new QgisProjectGenerator().generate(project, RtkSurveyConstants.defaultLayers());
            try (OutputStream out = new FileOutputStream(project.getFilePath())) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            // The metadata is written last; if it fails, the catch deletes the whole new
            // directory.
            if (!repository.writeProjectMetadata(project)) {
                throw new ImportException(Error.COPY_FAILED, "Cannot write project metadata");
            }
            progress(Stage.COMPLETE, 100);
            return project;
        } catch (IOException e) {
            deleteRecursively(projectDir);
            throw new ImportException(Error.COPY_FAILED, "Copy failed", e);
        } catch (ImportException e) {
            deleteRecursively(projectDir);
            throw e;
        } finally {
            // The cache copy is deleted on every path, success included.
            deleteRecursively(tempData);
        }
    }

    /**
     * The project's GeoPackages found among the source files by name; with no GeoPackage named in
     * the project, every GeoPackage of the source. Exactly one must remain.
     */
    private SourceFile matchGeoPackage(Set<String> referencedNames, List<SourceFile> geoPackages)
            throws ImportException {
        List<SourceFile> matches = new ArrayList<>();
        for (SourceFile file : geoPackages) {
            // Only the lower-case file name is compared, so the folder a GeoPackage sits in does
            // not matter.
            if (referencedNames.isEmpty() || referencedNames.contains(fileName(file.path).toLowerCase(Locale.US))) {
                matches.add(file);
            }
        }
        // If the project names a.gpkg and b.gpkg but only a.gpkg is present, the 1 match is fewer
        // than 2 names and the import fails. Two matches, whether both are named or nothing is
        // named, fail as ambiguous instead.
        if (matches.isEmpty() || matches.size() < referencedNames.size()) {
            throw new ImportException(Error.GEOPACKAGE_NOT_FOUND, "No GeoPackage for " + referencedNames);
        }
        if (matches.size() > 1) {
            throw new ImportException(Error.AMBIGUOUS_GEOPACKAGE, matches.size() + " GeoPackages");
        }
        return matches.get(0);
    }

    private String readProjectXml(SourceFile projectFile) throws ImportException {
        // A plain .qgs is read whole as UTF-8.
        if (!projectFile.path.toLowerCase(Locale.US).endsWith(".qgz")) {
            return new String(readAll(projectFile), StandardCharsets.UTF_8);
        }
        // A .qgz is a ZIP holding the .qgs, with auxiliary files beside it.
        String xml = null;
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(projectFile.open())) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.US).endsWith(".qgs")) {
                    count++;
                    // Every .qgs entry is counted, and only the last one read is kept; more than
                    // one fails below.
                    xml = new String(readStream(zip), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new ImportException(Error.INVALID_PROJECT, "Unreadable .qgz", e);
        }
        if (count == 0) {
            throw new ImportException(Error.EMBEDDED_PROJECT_NOT_FOUND, "No .qgs in " + projectFile.path);
        }
        if (count > 1) {
            throw new ImportException(Error.MULTIPLE_EMBEDDED_PROJECTS, count + " .qgs in " + projectFile.path);
        }
        return xml;
    }

    /** Reads the project name and CRS and the GeoPackage file names of the layer sources. */
    private ProjectInfo parseProject(String xml) throws ImportException {
        ProjectInfo info = new ProjectInfo();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            List<String> path = new ArrayList<>();
            // root stays true until the first start tag, which must be qgis.
            boolean root = true;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (root && !"qgis".equals(parser.getName())) {
                        throw new ImportException(Error.INVALID_PROJECT, "Root is " + parser.getName());
                    }
                    if (root) {
                        String projectName = parser.getAttributeValue(null, "projectname");
                        info.name = projectName != null && !projectName.trim().isEmpty() ? projectName.trim() : null;
                    }
                    root = false;
                    // path is the stack of open element names, so path.get(1) is the child of the
                    // root element.
                    path.add(parser.getName());
                } else if (event == XmlPullParser.END_TAG) {
                    path.remove(path.size() - 1);
                } else if (event == XmlPullParser.TEXT && !path.isEmpty()) {
                    String tag = path.get(path.size() - 1);
                    // An authid counts only inside projectCrs directly under the root, for example
                    // qgis/projectCrs/spatialrefsys/authid. A later one overwrites an earlier one.
                    if ("authid".equals(tag) && path.size() >= 3 && "projectCrs".equals(path.get(1))) {
                        info.crs = parser.getText().trim();
                    } else if ("datasource".equals(tag)) {
                        // Wrapping the text in '>' and '<' lets the pattern's lookaround match a
                        // datasource that is only a path. Only the first path in each datasource
                        // is taken.
                        Matcher matcher = GPKG_PATH.matcher(">" + parser.getText().trim() + "<");
                        if (matcher.find()) {
                            info.geoPackageNames.add(fileName(matcher.group()).toLowerCase(Locale.US));
                        }
                    }
                }
            }
            // root still true means the document had no element; a non-empty path means an element
            // was never closed.
            if (root || !path.isEmpty()) {
                throw new ImportException(Error.INVALID_PROJECT, "Empty or truncated project file");
            }
        } catch (ImportException e) {
            // An ImportException is rethrown as it is, so its specific code is not replaced by the
            // generic one below.
            throw e;
        } catch (Exception e) {
            throw new ImportException(Error.INVALID_PROJECT, "Unparseable project file", e);
        }
        return info;
    }

    /**
     * Checks the GeoPackage core tables and returns its CRS as "EPSG:n": that of rtk_points if
     * present, else of the first feature table, else EPSG:4326 when it has none.
     */
    private String readGeoPackageCrs(File gpkgFile) throws ImportException {
        // The header is checked first, so a non-SQLite file is reported before SQLite tries to
        // open it.
        if (!hasSqliteHeader(new SourceFile(gpkgFile.getName(), null, gpkgFile))) {
            throw new ImportException(Error.INCOMPATIBLE_GEOPACKAGE, "Not an SQLite file");
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(gpkgFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            Set<String> tables = new LinkedHashSet<>();
            try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name IN ('gpkg_contents', 'gpkg_spatial_ref_sys', 'gpkg_geometry_columns')", null)) {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            }
            if (!tables.contains("gpkg_contents") || !tables.contains("gpkg_spatial_ref_sys")) {
                throw new ImportException(Error.INCOMPATIBLE_GEOPACKAGE, "GeoPackage core tables missing");
            }
            // Without a geometry columns table there are no feature tables, so WGS 84 is the
            // default.
            if (!tables.contains("gpkg_geometry_columns")) {
                return EpsgTransform.WGS84_CRS;
            }
            // table_name = ? is 1 for the survey points table, so sorting it descending puts that
            // table first and the rest in name order. With no such table, the alphabetically first
            // feature table decides.
            try (Cursor cursor = db.rawQuery("SELECT s.organization, s.organization_coordsys_id"
                    + " FROM gpkg_geometry_columns g JOIN gpkg_spatial_ref_sys s ON g.srs_id = s.srs_id"
                    + " ORDER BY g.table_name = ? DESC, g.table_name LIMIT 1",
                    new String[]{RtkSurveyConstants.LAYER_POINTS})) {
                if (!cursor.moveToFirst()) {
                    return EpsgTransform.WGS84_CRS;
                }
                // The EPSG organisation is written as "EPSG:" whatever its case; other
                // organisations keep their own name, as in "org:id".
                return "EPSG".equalsIgnoreCase(cursor.getString(0)) ? "EPSG:" + cursor.getInt(1)
                        : cursor.getString(0) + ":" + cursor.getInt(1);
            }
        } catch (ImportException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ImportException(Error.INCOMPATIBLE_GEOPACKAGE, "Unreadable GeoPackage", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void collectFolder(DocumentFile folder, String prefix, List<SourceFile> out) {
        DocumentFile[] children = folder.listFiles();
        for (DocumentFile child : children) {
            String name = child.getName();
            // Entries without a name, and hidden ones starting with '.', are skipped, and so are
            // their subtrees.
            if (name == null || name.startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectFolder(child, prefix + name + "/", out);
            } else {
                out.add(new SourceFile(prefix + name, child, null));
            }
        }
    }

    /** Extracts the project, .qgz and GeoPackage entries; entries leaving workDir are refused. */
    private List<SourceFile> extractArchive(DocumentFile archive, File workDir) throws ImportException {
        List<SourceFile> files = new ArrayList<>();
        boolean anyEntry = false;
        try (ZipInputStream zip = new ZipInputStream(new SourceFile(archive.getName(), archive, null).open())) {
            // The trailing separator keeps a sibling directory with the same name prefix from
            // passing the check below.
            String rootPath = workDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                anyEntry = true;
                String path = entry.getName().replace('\\', '/');
                String lower = path.toLowerCase(Locale.US);
                // Directories, macOS resource forks, hidden files and any file that is not .qgs,
                // .qgz or .gpkg are not extracted.
                if (entry.isDirectory() || path.startsWith("__MACOSX/") || fileName(path).startsWith(".")
                        || !(lower.endsWith(".qgs") || lower.endsWith(".qgz") || lower.endsWith(".gpkg"))) {
                    continue;
                }
                File target = new File(workDir, path);
                // Canonical paths resolve "../" segments, so an entry such as "../x.gpkg" ends up
                // outside rootPath and is refused.
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    throw new ImportException(Error.INVALID_SOURCE_FILE, "Unsafe entry " + path);
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    copyStream(zip, out);
                }
                files.add(new SourceFile(path, null, target));
            }
        } catch (IOException e) {
            // An error before the first entry means the stream is not a ZIP; a later error is an
            // extraction failure.
            if (!anyEntry) {
                throw new ImportException(Error.INVALID_SOURCE_FILE, "Not a ZIP archive", e);
            }
            throw new ImportException(Error.COPY_FAILED, "Extraction failed", e);
        }
        if (!anyEntry) {
            throw new ImportException(Error.INVALID_SOURCE_FILE, "Not a ZIP archive: " + archive.getName());
        }
        return files;
    }

    private void checkReadableFile(DocumentFile file) throws ImportException {
        if (file == null || !file.exists()) {
            throw new ImportException(Error.SOURCE_UNAVAILABLE, "File unavailable");
        }
        if (file.isDirectory()) {
            throw new ImportException(Error.INVALID_SOURCE_FILE, "Not a file: " + file.getName());
        }
    }

    private boolean hasSqliteHeader(SourceFile file) throws ImportException {
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = file.open()) {
            int read = 0;
            // read may return fewer bytes than asked for, so the loop keeps reading. A file
            // shorter than 16 bytes returns false.
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
        } catch (IOException e) {
            throw new ImportException(Error.SOURCE_UNAVAILABLE, "Cannot read " + file.path, e);
        }
        return Arrays.equals(header, SQLITE_HEADER);
    }

    private File uniqueProjectDir(String name) {
        File projectsDir = repository.getProjectsDir();
        String safeName = RtkProject.toSafeFileName(name == null ? null : name.trim());
        File dir = new File(projectsDir, safeName);
        // The suffix starts at 2: if "Survey" exists the result is "Survey_2", then "Survey_3" and
        // so on.
        for (int suffix = 2; dir.exists(); suffix++) {
            dir = new File(projectsDir, safeName + "_" + suffix);
        }
        return dir;
    }

    private byte[] readAll(SourceFile file) throws ImportException {
        try (InputStream in = file.open()) {
            return readStream(in);
        } catch (IOException e) {
            throw new ImportException(Error.SOURCE_UNAVAILABLE, "Cannot read " + file.path, e);
        }
    }

    private void copy(SourceFile source, File target) throws ImportException {
        InputStream in;
        try {
            in = source.open();
        } catch (IOException e) {
            throw new ImportException(Error.SOURCE_UNAVAILABLE, "Cannot read " + source.path, e);
        }
        // try-with-resources on the opened stream closes it even when the target file cannot be
        // created.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            copyStream(input, out);
        } catch (IOException e) {
            throw new ImportException(Error.COPY_FAILED, "Cannot copy " + source.path, e);
        }
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static String fileName(String path) {
        String normalized = path.replace('\\', '/');
        // With no slash, lastIndexOf gives -1, so the whole string is returned.
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }

    private static String baseName(String path) {
        String name = path == null ? "project" : fileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".gpkg" whole. "a.b.qgs" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Children are deleted before their directory, since a non-empty directory cannot be deleted.
     * A failure is only logged.
     */
    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!target.delete()) {
            AppLogger.w(TAG, "Cannot delete " + target.getAbsolutePath());
        }
    }

    private void progress(Stage stage, int percent) {
        if (listener != null) {
            listener.onProgress(stage, percent);
        }
    }

    private static final class ProjectInfo {
        String name;
        String crs;
        final Set<String> geoPackageNames = new LinkedHashSet<>();
    }

    /** A source file, either a document of the picked folder or archive or a local file. */
    private final class SourceFile {
        /**
         * In every construction shown, exactly one of document and file is set, and open tries
         * file first.
         */
        final String path;
        final DocumentFile document;
        final File file;

        SourceFile(String path, DocumentFile document, File file) {
            this.path = path == null ? "" : path;
            this.document = document;
            this.file = file;
        }

        InputStream open() throws IOException {
            if (file != null) {
                return new FileInputStream(file);
            }
            Uri uri = document.getUri();
            // A file: URI is opened directly instead of through the content resolver.
            if ("file".equals(uri.getScheme())) {
                return new FileInputStream(uri.getPath());
            }
            InputStream in;
            try {
                in = context.getContentResolver().openInputStream(uri);
            } catch (SecurityException e) {
                // A SecurityException is wrapped as an IOException so that callers map it to an
                // ImportException like any other read failure.
                throw new IOException(e);
            }
            // openInputStream can return null, which is turned into an IOException here.
            if (in == null) {
                throw new IOException("No stream for " + uri);
            }
            return in;
        }
    }
}
