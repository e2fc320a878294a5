/*
 * Lists the stored survey projects, lets the user create, edit, enter or delete them, and imports
 * new projects from an archive, a GeoPackage or a folder picked through the system document
 * picker. The project repository supplies the list and performs imports and deletes, while the
 * session manager records the last and current project. Imports run one at a time on a background
 * executor; stage, percent and the final result are posted back to the main thread through a
 * Handler. The shared fields importInProgress, importProgressPercent and importProgressStage drive
 * updateImportUi, which disables every control while an import runs and shows the progress bar.
 */
package com.dravenix.rtk.bridge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.QgisProjectImporter;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectRepository;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProjectManagerFragment extends Fragment {

    /**
     * Created in onCreateView, so any method that lists, imports or deletes projects assumes the
     * view has been created at least once.
     */
    private RtkProjectRepository repository;
    private QgisProjectSessionManager projectSessionManager;
    private SharedPreferences prefs;

    private TextView introText;
    private TextView projectInfo;
    private ListView projectList;
    private CheckBox openLastProjectCheckBox;
    private Button newProjectButton;
    private Button importProjectButton;
    private Button refreshProjectButton;
    private ProgressBar importProgressBar;
    private TextView importProgressText;
    private View importProgressContainer;
    private ProjectListAdapter adapter;

    /**
     * Backing list for the adapter and for every position-based lookup; rebuilt on the main thread
     * by refreshProjects, so row positions map directly onto indices here.
     */
    private final List<RtkProject> projects = new ArrayList<>();
    /**
     * Minus one means no selection; the value survives refreshes so the same row can be reselected
     * when the open-last-project option is off.
     */
    private int selectedProjectIndex = -1;
    /**
     * Set on the main thread in beginProjectImport and cleared in both finishProjectImport
     * overloads; row listeners and updateImportUi read it to block other actions during an import.
     */
    private boolean importInProgress;
    /**
     * Progress is kept in fields so updateImportUi can redraw it after the view is recreated
     * mid-import.
     */
    private int importProgressPercent;
    private QgisProjectImporter.Stage importProgressStage = QgisProjectImporter.Stage.SCANNING;

    /**
     * A single thread serializes imports, so a second import cannot overlap the first; it is shut
     * down in onDestroy.
     */
    private final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    /**
     * Worker results and progress reports are posted through this handler, because views may only
     * be touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Launchers are registered as fields, during construction, because registerForActivityResult
     * must be called before the fragment is started.
     */
    private final ActivityResultLauncher<Uri> importProjectFolderLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
                    this::importProjectFolder);
    private final ActivityResultLauncher<String[]> importGeoPackageLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    this::importGeoPackageFile);
    private final ActivityResultLauncher<String[]> importProjectArchiveLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    this::importProjectArchiveFile);

    /**
     * Selects which repository import method the background task calls.
     */
    private enum ImportKind {
        FOLDER,
        GEOPACKAGE,
        ARCHIVE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_manager, container, false);

        repository = new RtkProjectRepository(requireContext());
        projectSessionManager = new QgisProjectSessionManager(requireContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        introText = view.findViewById(R.id.project_intro);
        projectInfo = view.findViewById(R.id.project_info);
        projectList = view.findViewById(R.id.project_list);
        openLastProjectCheckBox = view.findViewById(R.id.open_last_project_checkbox);
        newProjectButton = view.findViewById(R.id.new_project_button);
        importProjectButton = view.findViewById(R.id.import_project_button);
        refreshProjectButton = view.findViewById(R.id.refresh_project_button);
        importProgressContainer = view.findViewById(R.id.import_progress_container);
        importProgressBar = view.findViewById(R.id.import_progress_bar);
        importProgressText = view.findViewById(R.id.import_progress_text);

        introText.setText(R.string.qgis_projects_intro);

        adapter = new ProjectListAdapter();
        projectList.setAdapter(adapter);
        // Single-choice mode lets setItemChecked in selectProject highlight exactly one row.
        projectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Uses the same preference key that the checkbox listener below writes, so the option
        // persists across launches.
        openLastProjectCheckBox.setChecked(prefs.getBoolean("qgis_open_last_project", false));

        newProjectButton.setOnClickListener(v -> openProjectProperties(null));
        importProjectButton.setOnClickListener(v -> showImportSourceDialog());
        refreshProjectButton.setOnClickListener(v -> refreshProjects());

        openLastProjectCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("qgis_open_last_project", isChecked).apply();
        });

        // Positions outside the current projects list are ignored rather than indexed.
        projectList.setOnItemClickListener((parent, view1, position, id) -> {
            if (position >= 0 && position < projects.size()) {
                enterProject(position);
            }
        });

        projectList.setOnItemLongClickListener((parent, view12, position, id) -> {
            if (position >= 0 && position < projects.size()) {
                RtkProject project = projects.get(position);
                confirmDelete(project);
                return true;
            }
            return false;
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing these views makes importProjectButton a no-view marker: the import callbacks
        // and updateImportUi check it and skip UI work until the view is rebuilt.
        importProjectButton = null;
        newProjectButton = null;
        refreshProjectButton = null;
        importProgressContainer = null;
        importProgressBar = null;
        importProgressText = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running import; any result it still posts is handled by
        // finishProjectImport, which checks isAdded first.
        importExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing the import state first makes a recreated view show an import that is still
        // running before the list reloads.
        updateImportUi();
        refreshProjects();
    }

    /**
     * A null project opens the properties screen in create mode; otherwise it edits the project
     * identified by its file path. commitAllowingStateLoss lets the transaction go through even
     * after state has been saved.
     */
    private void openProjectProperties(RtkProject project) {
        Fragment fragment = project != null
                ? ProjectPropertiesFragment.newInstanceForEdit(project.getFilePath())
                : ProjectPropertiesFragment.newInstanceForCreate();
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, fragment, "project_properties")
                .addToBackStack("project_properties")
                .commitAllowingStateLoss();
    }

    /**
     * A null URI means the picker was cancelled; a null button means the view is gone, so no
     * import is started.
     */
    private void importProjectFolder(Uri treeUri) {
        if (treeUri == null || importProjectButton == null) {
            return;
        }
        // Persistable read access is requested before the DocumentFile is built; failure to get it
        // does not stop the import.
        takeReadPermission(treeUri);
        DocumentFile sourceFolder = DocumentFile.fromTreeUri(requireContext(), treeUri);
        if (sourceFolder == null) {
            showImportError(QgisProjectImporter.Error.SOURCE_UNAVAILABLE);
            return;
        }
        beginProjectImport(sourceFolder, ImportKind.FOLDER);
    }

    private void importGeoPackageFile(Uri fileUri) {
        if (fileUri == null || importProjectButton == null) {
            return;
        }
        takeReadPermission(fileUri);
        DocumentFile geopackageFile = DocumentFile.fromSingleUri(requireContext(), fileUri);
        if (geopackageFile == null) {
            showImportError(QgisProjectImporter.Error.SOURCE_UNAVAILABLE);
            return;
        }
        beginProjectImport(geopackageFile, ImportKind.GEOPACKAGE);
    }

    private void importProjectArchiveFile(Uri archiveUri) {
        if (archiveUri == null || importProjectButton == null) {
            return;
        }
        takeReadPermission(archiveUri);
        DocumentFile archiveFile = DocumentFile.fromSingleUri(requireContext(), archiveUri);
        if (archiveFile == null) {
            showImportError(QgisProjectImporter.Error.SOURCE_UNAVAILABLE);
            return;
        }
        beginProjectImport(archiveFile, ImportKind.ARCHIVE);
    }

    private void showImportSourceDialog() {
        CharSequence[] options = new CharSequence[] {
                getString(R.string.qgis_project_import_zip),
                getString(R.string.qgis_project_import_gpkg),
                getString(R.string.qgis_project_import_folder)
        };
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_project_import)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        importProjectArchiveLauncher.launch(new String[] {"*/*"});
                    } else if (which == 1) {
                        importGeoPackageLauncher.launch(new String[] {"*/*"});
                    } else {
                        // A null argument starts the folder picker without a preselected location.
                        importProjectFolderLauncher.launch(null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void takeReadPermission(Uri uri) {
        try {
            requireContext().getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Copy import can still work for the current session when persistable permission is unavailable.
        }
    }

    /**
     * Must run on the main thread: the progress fields are reset and the UI updated before the
     * task is queued, so the bar starts at zero in the scanning stage.
     */
    private void beginProjectImport(DocumentFile source, ImportKind importKind) {
        importInProgress = true;
        importProgressPercent = 0;
        importProgressStage = QgisProjectImporter.Stage.SCANNING;
        updateImportUi();

        // The importer calls this listener on the worker thread; each report is reposted to the
        // main thread.
        QgisProjectImporter.ProgressListener progressListener =
                (stage, percent) -> mainHandler.post(() -> updateImportProgress(stage, percent));
        importExecutor.execute(() -> {
            try {
                RtkProject importedProject;
                switch (importKind) {
                    case GEOPACKAGE:
                        importedProject = repository.importGeoPackage(source, progressListener);
                        break;
                    case ARCHIVE:
                        importedProject = repository.importProjectArchive(source, progressListener);
                        break;
                    case FOLDER:
                    default:
                        importedProject = repository.importProject(source, progressListener);
                        break;
                }
                // Each switch branch assigns importedProject exactly once, which keeps it
                // effectively final for this lambda.
                mainHandler.post(() -> finishProjectImport(importedProject));
            } catch (QgisProjectImporter.ImportException e) {
                // Importer failures carry their own Error; any other RuntimeException is reported
                // as COPY_FAILED.
                mainHandler.post(() -> finishProjectImport(e.getError()));
            } catch (RuntimeException e) {
                mainHandler.post(() ->
                        finishProjectImport(QgisProjectImporter.Error.COPY_FAILED));
            }
        });
    }

    /**
     * The flag is cleared before the attachment check so that, if the view is gone, the next
     * onResume shows the controls enabled again.
     */
    private void finishProjectImport(RtkProject importedProject) {
        importInProgress = false;
        if (!isAdded() || getView() == null) {
            return;
        }
        resetImportButton();
        // The list is reloaded first because the imported project only exists in projects after
        // the refresh; selecting it then replaces the initial selection refreshProjects made.
        refreshProjects();
        int importedIndex = findProjectIndexByPath(importedProject.getFilePath());
        if (importedIndex >= 0) {
            selectProject(importedIndex);
        }
        Toast.makeText(requireContext(),
                getString(R.string.qgis_project_import_success, importedProject.getName()),
                Toast.LENGTH_LONG).show();
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).refreshProjectNavigationState();
        }
    }

    private void finishProjectImport(QgisProjectImporter.Error error) {
        importInProgress = false;
        if (!isAdded() || getView() == null) {
            return;
        }
        resetImportButton();
        showImportError(error);
    }

    private void resetImportButton() {
        updateImportUi();
    }

    /**
     * Clamps to 0 to 100, so a report of 120 shows as 100 and one of -5 as 0; the fields are
     * updated even without a view so a later redraw shows the latest values.
     */
    private void updateImportProgress(QgisProjectImporter.Stage stage, int percent) {
        importProgressStage = stage;
        importProgressPercent = Math.max(0, Math.min(100, percent));
        if (isAdded() && getView() != null) {
            updateImportUi();
        }
    }

    /**
     * Returns early when the view has been destroyed; each remaining view is null-checked on its
     * own.
     */
    private void updateImportUi() {
        if (importProjectButton == null) {
            return;
        }
        importProjectButton.setEnabled(!importInProgress);
        importProjectButton.setText(importInProgress
                ? R.string.qgis_project_importing
                : R.string.qgis_project_import);
        if (newProjectButton != null) {
            newProjectButton.setEnabled(!importInProgress);
        }
        if (refreshProjectButton != null) {
            refreshProjectButton.setEnabled(!importInProgress);
        }
        if (projectList != null) {
            projectList.setEnabled(!importInProgress);
        }
        if (openLastProjectCheckBox != null) {
            openLastProjectCheckBox.setEnabled(!importInProgress);
        }
        if (importProgressContainer != null) {
            importProgressContainer.setVisibility(importInProgress ? View.VISIBLE : View.GONE);
        }
        if (importProgressBar != null) {
            importProgressBar.setProgress(importProgressPercent);
        }
        if (importProgressText != null) {
            // The stage's string resource is formatted with the percent as its argument.
            importProgressText.setText(getString(
                    progressStageString(importProgressStage), importProgressPercent));
        }
    }

    /**
     * SCANNING, and any stage not listed, fall back to the scanning message.
     */
    private int progressStageString(QgisProjectImporter.Stage stage) {
        switch (stage) {
            case READING_PROJECT:
                return R.string.qgis_project_import_progress_reading;
            case MATCHING_DATA:
                return R.string.qgis_project_import_progress_matching;
            case VALIDATING:
                return R.string.qgis_project_import_progress_validating;
            case PREPARING_LAYERS:
                return R.string.qgis_project_import_progress_layers;
            case WRITING_PROJECT:
                return R.string.qgis_project_import_progress_writing;
            case COMPLETE:
                return R.string.qgis_project_import_progress_complete;
            case SCANNING:
            default:
                return R.string.qgis_project_import_progress_scanning;
        }
    }

    /**
     * Maps each importer error to its message; COPY_FAILED and any unlisted error share the
     * generic copy message.
     */
    private void showImportError(QgisProjectImporter.Error error) {
        int messageResId;
        switch (error) {
            case SOURCE_UNAVAILABLE:
                messageResId = R.string.qgis_project_import_error_source;
                break;
            case INVALID_SOURCE_FILE:
                messageResId = R.string.qgis_project_import_error_file_type;
                break;
            case PROJECT_NOT_FOUND:
                messageResId = R.string.qgis_project_import_error_no_project;
                break;
            case MULTIPLE_PROJECTS:
                messageResId = R.string.qgis_project_import_error_multiple_projects;
                break;
            case INVALID_PROJECT:
                messageResId = R.string.qgis_project_import_error_invalid_project;
                break;
            case GEOPACKAGE_NOT_FOUND:
                messageResId = R.string.qgis_project_import_error_no_gpkg;
                break;
            case AMBIGUOUS_GEOPACKAGE:
                messageResId = R.string.qgis_project_import_error_multiple_gpkg;
                break;
            case INCOMPATIBLE_GEOPACKAGE:
                messageResId = R.string.qgis_project_import_error_incompatible_gpkg;
                break;
            case UNSUPPORTED_CRS:
                messageResId = R.string.qgis_project_import_error_crs;
                break;
            case EMBEDDED_PROJECT_NOT_FOUND:
                messageResId = R.string.qgis_project_import_error_embedded_missing;
                break;
            case MULTIPLE_EMBEDDED_PROJECTS:
                messageResId = R.string.qgis_project_import_error_embedded_multiple;
                break;
            case COPY_FAILED:
            default:
                messageResId = R.string.qgis_project_import_error_copy;
                break;
        }
        Toast.makeText(requireContext(), messageResId, Toast.LENGTH_LONG).show();
    }

    /**
     * Reloads from the repository on every call. An empty result clears the selection and shows
     * the projects directory path so the user knows where projects are expected; otherwise a row
     * is chosen by selectInitialProject.
     */
    private void refreshProjects() {
        projects.clear();
        projects.addAll(repository.listProjects());
        adapter.notifyDataSetChanged();

        if (projects.isEmpty()) {
            selectedProjectIndex = -1;
            projectInfo.setText(getString(R.string.qgis_projects_empty)
                    + "\n"
                    + repository.getProjectsDir().getAbsolutePath());
            return;
        }

        selectInitialProject();
    }

    /**
     * With the option checked, the last project path comes from the session manager, or from
     * preferences if there is none; an unknown path falls back to index 0. With it unchecked, the
     * previous index is kept if still in range, so index 3 on a list that shrank to two entries
     * becomes 0.
     */
    private void selectInitialProject() {
        int targetIndex = 0;
        if (openLastProjectCheckBox.isChecked()) {
            String lastProjectPath = projectSessionManager != null
                    ? projectSessionManager.getLastProjectPath()
                    : prefs.getString("qgis_last_project_path", null);
            int lastIndex = findProjectIndexByPath(lastProjectPath);
            if (lastIndex >= 0) {
                targetIndex = lastIndex;
            }
        } else if (selectedProjectIndex >= 0 && selectedProjectIndex < projects.size()) {
            targetIndex = selectedProjectIndex;
        }
        selectProject(targetIndex);
    }

    /**
     * Out-of-range indices are ignored; notifyDataSetChanged redraws rows so only the selected one
     * is activated.
     */
    private void selectProject(int index) {
        if (index < 0 || index >= projects.size()) {
            return;
        }
        selectedProjectIndex = index;
        RtkProject project = projects.get(index);
        updateProjectInfo(project);
        projectList.setItemChecked(index, true);
        projectList.setSelection(index);
        adapter.notifyDataSetChanged();
    }

    /**
     * The project is stored as both last and current before navigating, so the map screen and the
     * row badge see it.
     */
    private void enterProject(int index) {
        if (index < 0 || index >= projects.size()) {
            return;
        }

        selectProject(index);
        RtkProject project = projects.get(index);
        projectSessionManager.setLastProject(project);
        projectSessionManager.setCurrentProject(project);

        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).openGnssMapForProject(project.getFilePath());
        } else {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, new GnssMapFragment(), "gnss_map")
                    .commitAllowingStateLoss();
            requireActivity().setTitle(getString(R.string.title_gnss_map)
                    + " - "
                    + project.getName());
        }
    }

    /**
     * safeText turns a missing description or surveyor into "-". The data line shows "-" when
     * there is no data file, and the path line uses the project directory, falling back to the
     * folder containing the project file.
     */
    private void updateProjectInfo(RtkProject project) {
        File qgs = new File(project.getFilePath());
        File gpkg = project.getDataFilePath() != null ? new File(project.getDataFilePath()) : null;
        String modified = DateFormat.getDateTimeInstance().format(project.getUpdatedAt());
        String description = safeText(project.getDescription());
        String surveyor = safeText(project.getSurveyor());
        String summary = String.format(Locale.getDefault(),
                "Name: %s\nDescription: %s\nSurveyor: %s\nProject: %s\nData: %s\nModified: %s\nPath: %s",
                project.getName(),
                description,
                surveyor,
                qgs.getName(),
                gpkg != null ? gpkg.getName() : "-",
                modified,
                project.getProjectDirPath() != null ? project.getProjectDirPath() : qgs.getParent());
        projectInfo.setText(summary);
    }

    /**
     * The project is deleted only when the user confirms with OK.
     */
    private void confirmDelete(RtkProject project) {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_project_delete_title)
                .setMessage(getString(R.string.qgis_project_delete_message, project.getName()))
                .setPositiveButton(R.string.ok, (dialog, which) -> deleteProject(project))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * After a successful delete, the session state is cleared, and the stored last and current
     * paths are compared against the project's file path so only matching entries are cleared. The
     * list and the activity navigation are then refreshed; a failed delete only shows a toast.
     */
    private void deleteProject(RtkProject project) {
        boolean deleted = repository.deleteProject(project);
        if (deleted) {
            projectSessionManager.clearProjectState(project);
            Toast.makeText(requireContext(),
                    getString(R.string.qgis_project_delete_success, project.getName()),
                    Toast.LENGTH_SHORT).show();
            if (project.getFilePath().equals(prefs.getString("qgis_last_project_path", null))) {
                projectSessionManager.clearLastProject();
            }
            if (project.getFilePath().equals(prefs.getString("qgis_current_project_path", null))) {
                projectSessionManager.clearCurrentProject();
            }
            refreshProjects();
            if (requireActivity() instanceof MainActivity) {
                ((MainActivity) requireActivity()).refreshProjectNavigationState();
            }
        } else {
            Toast.makeText(requireContext(),
                    R.string.qgis_project_delete_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear search by exact file path; a null or empty path, or no match, returns -1.
     */
    private int findProjectIndexByPath(String projectPath) {
        if (projectPath == null || projectPath.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < projects.size(); i++) {
            if (projectPath.equals(projects.get(i).getFilePath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null, empty or whitespace-only text, such as "  ", becomes "-"; other values are returned
     * untrimmed.
     */
    private String safeText(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    /**
     * Reads the fragment's projects, selectedProjectIndex and importInProgress directly, so any
     * change to them needs notifyDataSetChanged to show.
     */
    private class ProjectListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Object getItem(int position) {
            return projects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the ID, so IDs are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, inflating only when there is none.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_project_row, parent, false);
            }

            RtkProject project = projects.get(position);

            TextView name = row.findViewById(R.id.project_row_name);
            TextView meta = row.findViewById(R.id.project_row_meta);
            TextView currentBadge = row.findViewById(R.id.project_row_current_badge);
            ImageButton settings = row.findViewById(R.id.project_row_settings);

            name.setText(project.getName());
            String desc = safeText(project.getDescription());
            String surv = safeText(project.getSurveyor());
            // A missing surveyor shows only the description; otherwise both are joined with a
            // middle dot. For example, no description and surveyor " X " gives "- · X".
            meta.setText("-".equals(surv) ? desc : (desc + " · " + surv.trim()));
            // The current project is fetched again for each row, so the badge marks whichever
            // project the session manager currently reports.
            RtkProject current = projectSessionManager != null
                    ? projectSessionManager.getCurrentProject()
                    : null;
            currentBadge.setVisibility(current != null
                            && project.getFilePath() != null
                            && project.getFilePath().equals(current.getFilePath())
                    ? View.VISIBLE
                    : View.GONE);

            // The activated state mirrors the fragment's selection, which the layout can use to
            // highlight the row.
            row.setActivated(position == selectedProjectIndex);
            // The row and settings listeners each check importInProgress themselves, so taps are
            // ignored while an import runs.
            row.setOnClickListener(v -> {
                if (!importInProgress) {
                    enterProject(position);
                }
            });
            // The row takes the touches, so its long press asks to delete, as the list's would.
            row.setOnLongClickListener(v -> {
                if (!importInProgress) {
                    confirmDelete(project);
                }
                return true;
            });
            // The settings button opens the properties screen in edit mode for this row's project.
            settings.setOnClickListener(v -> {
                if (!importInProgress) {
                    openProjectProperties(project);
                }
            });

            return row;
        }
    }
}
