/*
 * Drives a screen that either creates a new survey project or edits an existing one, depending on
 * whether a project path argument resolves to a stored project. In create mode it collects the
 * name, description, surveyor, track option, template and a coordinate system, then validates that
 * coordinate system before asking the repository to create the project. In edit mode it adds
 * template-specific tools: rover projects can import base RTCM3 data, pick a raw rover file, find
 * a base file, replay them, and then generate tracks and correct features; base projects can
 * convert raw RTCM3 files to RINEX. Background steps share one single-thread executor and report
 * back through a main-thread handler, and the posted handlers that finish an operation return
 * early once the fragment is detached. Several running flags make these tools exclusive of each
 * other, and the refresh methods enable buttons from those flags.
 */
package com.dravenix.rtk.bridge;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.BaseRtcmDataImporter;
import com.dravenix.rtk.bridge.project.EpsgTransform;
import com.dravenix.rtk.bridge.project.PpkFeatureUpdateResult;
import com.dravenix.rtk.bridge.project.PpkFeatureUpdater;
import com.dravenix.rtk.bridge.project.PpkReplayEngine;
import com.dravenix.rtk.bridge.project.PpkReplayFiles;
import com.dravenix.rtk.bridge.project.ProjectRawDataFiles;
import com.dravenix.rtk.bridge.project.ProjectRawLogPolicy;
import com.dravenix.rtk.bridge.project.QgisDataExporter;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.Rtcm2RnxEngine;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectRepository;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.rennetor.ModernProj;

/**
 * QGIS 项目属性页：创建新项目，或编辑现有项目。
 */
public class ProjectPropertiesFragment extends Fragment {

    /**
     * Log tag passed to AppLogger for every warning and error written here.
     */
    private static final String TAG = "ProjectPropertiesFragment";
    /**
     * Argument key for the project path; when it is present and the repository finds a matching
     * project, the screen opens in edit mode.
     */
    private static final String ARG_PROJECT_PATH = "project_path";
    /**
     * Prefix of the per-project preference key that stores the base data directory;
     * ppkBaseDirectoryPreferenceKey appends a hash of the project directory path.
     */
    private static final String PREF_PPK_BASE_DIRECTORY_PREFIX = "ppk_base_directory_";

    /**
     * No arguments are set, so onCreateView finds no project path and the screen starts in create
     * mode.
     */
    public static ProjectPropertiesFragment newInstanceForCreate() {
        return new ProjectPropertiesFragment();
    }

    /**
     * The path is only stored here; onCreateView looks it up, and if the repository returns no
     * project the screen falls back to the create layout.
     */
    public static ProjectPropertiesFragment newInstanceForEdit(String projectPath) {
        ProjectPropertiesFragment fragment = new ProjectPropertiesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROJECT_PATH, projectPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in onCreateView because it needs the fragment's context; it loads, creates and
     * updates projects.
     */
    private RtkProjectRepository repository;
    private QgisProjectSessionManager projectSessionManager;
    /**
     * Bound to the main looper so results from executor tasks and engine listeners can be posted
     * back to the UI thread before views are touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null in create mode; every edit-only path checks this field first and returns early when it
     * is null.
     */
    private RtkProject editingProject;

    private EditText nameInput;
    private EditText descriptionInput;
    private EditText surveyorInput;
    private EditText crsInput;
    private TextView crsReadonly;
    private CheckBox autoRecordTrackCheckbox;
    private Spinner templateSpinner;
    private TextView rawDataToggle;
    private LinearLayout rawDataFiles;
    private Button importBaseRtcmButton;
    private Button convertBaseRtcmButton;
    private TextView importBaseRtcmDescription;
    private TextView convertBaseRtcmStatus;
    private LinearLayout ppkActions;
    private Button processPpkButton;
    private Button updatePpkFeaturesButton;
    private TextView processPpkStatus;
    private Button saveButton;
    /**
     * A single worker thread, so the base file search, base import, automatic track generation and
     * manual feature update run one at a time in the order they are submitted. onDestroy calls
     * shutdownNow, which drops queued tasks.
     */
    private final ExecutorService baseImportExecutor = Executors.newSingleThreadExecutor();
    private Rtcm2RnxEngine rtcm2RnxEngine;
    /**
     * True from startBaseRtcmConversion until finishBaseRtcmConversion; it blocks a second
     * conversion and disables the convert button.
     */
    private boolean rtcm2RnxRunning;
    private PpkReplayEngine ppkReplayEngine;
    /**
     * True while a replay runs; the process button then acts as cancel, and progress updates that
     * arrive after this is cleared are ignored.
     */
    private boolean ppkReplayRunning;
    /**
     * Set both during the automatic track generation that follows a replay and during a manual
     * feature update; it blocks rover reselection, conversion and new replays.
     */
    private boolean ppkFeatureUpdateRunning;
    /**
     * Becomes true only when automatic track generation finishes without error. It is reset when a
     * rover is chosen, when a replay starts and when a replay fails, and it gates the
     * update-features button.
     */
    private boolean ppkProcessSucceeded;
    /**
     * Directory searched for a base file that covers the rover file; it is loaded from
     * preferences, and the default is the project's "Base" folder.
     */
    private File ppkBaseDirectory;
    /**
     * Rover file chosen in the raw data list; while it is null the process button stays disabled.
     */
    private File selectedPpkRoverFile;
    /**
     * Whether the raw data list is shown; toggleRawDataFiles flips it.
     */
    private boolean rawDataExpanded;

    /**
     * Holds the project between the export format dialog and the folder picker result; the picker
     * callback reads this value and then clears it.
     */
    private RtkProject pendingQgisExportProject;
    /**
     * Formats chosen in the export dialog, kept until the folder picker returns; the callback
     * clears it together with the pending project.
     */
    private EnumSet<QgisDataExporter.Format> pendingQgisExportFormats;
    /**
     * Checked state of the three export choices, in the same order as
     * QgisDataExporter.Format.values(). All three start checked, and the state persists across
     * dialog openings for the life of this fragment instance.
     */
    private final boolean[] qgisExportFormatChecked = new boolean[] { true, true, true };

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Uri> qgisExportFolderLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), uri -> {
                // The pending values are read and cleared before the null checks, so a cancelled
                // picker (null uri) does not leave them set for a later export.
                RtkProject project = pendingQgisExportProject;
                EnumSet<QgisDataExporter.Format> formats = pendingQgisExportFormats;
                pendingQgisExportProject = null;
                pendingQgisExportFormats = null;
                if (uri == null || project == null || formats == null) {
                    return;
                }
                handleQgisExportToFolder(uri, project, formats);
            });

    /**
     * The picker may return several documents; handleBaseRtcmFilesPicked filters them and imports
     * at most one per pick.
     */
    private final ActivityResultLauncher<String[]> baseRtcmPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenMultipleDocuments(), this::handleBaseRtcmFilesPicked);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // All view references are bound here, before any handler can use them.
        View view = inflater.inflate(R.layout.fragment_project_properties, container, false);

        repository = new RtkProjectRepository(requireContext());
        projectSessionManager = new QgisProjectSessionManager(requireContext());
        // getArguments is null for newInstanceForCreate, so projectPath stays null and no lookup
        // happens.
        String projectPath = getArguments() != null ? getArguments().getString(ARG_PROJECT_PATH) : null;
        editingProject = projectPath != null ? repository.getProjectByPath(projectPath) : null;
        // Edit mode depends on the lookup succeeding, not merely on a path being passed.
        boolean isEdit = editingProject != null;

        TextView titleText = view.findViewById(R.id.project_properties_title);
        nameInput = view.findViewById(R.id.project_name_input);
        descriptionInput = view.findViewById(R.id.project_description_input);
        surveyorInput = view.findViewById(R.id.project_surveyor_input);
        crsInput = view.findViewById(R.id.project_crs_input);
        crsReadonly = view.findViewById(R.id.project_crs_readonly);
        autoRecordTrackCheckbox = view.findViewById(R.id.project_auto_record_track_checkbox);
        templateSpinner = view.findViewById(R.id.project_template_spinner);
        rawDataToggle = view.findViewById(R.id.project_raw_data_toggle);
        rawDataFiles = view.findViewById(R.id.project_raw_data_files);
        importBaseRtcmButton = view.findViewById(R.id.project_import_base_rtcm_button);
        convertBaseRtcmButton = view.findViewById(R.id.project_convert_base_rtcm_button);
        importBaseRtcmDescription = view.findViewById(R.id.project_import_base_rtcm_desc);
        convertBaseRtcmStatus = view.findViewById(R.id.project_convert_base_rtcm_status);
        ppkActions = view.findViewById(R.id.project_ppk_actions);
        processPpkButton = view.findViewById(R.id.project_process_ppk_button);
        updatePpkFeaturesButton = view.findViewById(R.id.project_update_ppk_features_button);
        processPpkStatus = view.findViewById(R.id.project_process_ppk_status);
        Button exportButton = view.findViewById(R.id.project_export_button);
        saveButton = view.findViewById(R.id.project_save_button);
        Button backButton = view.findViewById(R.id.project_back_button);

        // The same title text goes to the in-layout header and to the activity title bar.
        String title = isEdit ? editingProject.getName() : getString(R.string.qgis_project_create_title);
        titleText.setText(title);
        requireActivity().setTitle(title);
        // The button reads save when editing and OK when creating; onSaveClicked handles both
        // cases.
        saveButton.setText(isEdit ? R.string.save : R.string.ok);

        // Template choices come from a string array resource; their positions must match the
        // mapping in selectedTemplate and templatePosition.
        ArrayAdapter<CharSequence> staticTemplateAdapter = ArrayAdapter.createFromResource(
                requireContext(), R.array.qgis_project_template_options, android.R.layout.simple_spinner_item);
        staticTemplateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        templateSpinner.setAdapter(staticTemplateAdapter);

        // In edit mode the name, coordinate system and template are fixed; only the description,
        // surveyor and track option can change.
        if (isEdit) {
            // The name is still filled in even though the field is hidden, because onSaveClicked
            // rejects an empty name.
            nameInput.setText(editingProject.getName());
            nameInput.setEnabled(false);
            nameInput.setVisibility(View.GONE);
            descriptionInput.setText(editingProject.getDescription());
            surveyorInput.setText(editingProject.getSurveyor());
            autoRecordTrackCheckbox.setChecked(editingProject.isAutoRecordTrack());
            crsInput.setVisibility(View.GONE);
            crsReadonly.setVisibility(View.VISIBLE);
            crsReadonly.setText(editingProject.getCrs());
            // templatePosition turns the stored template into the spinner index that
            // selectedTemplate would turn back into the same template.
            templateSpinner.setSelection(templatePosition(editingProject.getTemplate()));
            templateSpinner.setEnabled(false);
            exportButton.setVisibility(View.VISIBLE);
            // The project object is captured by the click listener and is later stashed as the
            // pending export project.
            exportButton.setOnClickListener(v -> showQgisExportFormatDialog(editingProject));
            // The raw data toggle appears only for projects that ProjectRawLogPolicy says use the
            // tagged RTCM recorder.
            if (ProjectRawLogPolicy.usesTaggedRtcmRecorder(editingProject)) {
                rawDataToggle.setVisibility(View.VISIBLE);
                rawDataToggle.setOnClickListener(v -> toggleRawDataFiles());
            }
            // Rover projects get the base import, replay and feature update tools.
            if (editingProject.getTemplate() == RtkProject.Template.PPK_ROVER) {
                // The base directory must be resolved before a replay can search it in
                // findBaseAndStartPpkReplay.
                initializePpkBaseDirectory();
                importBaseRtcmButton.setVisibility(View.VISIBLE);
                importBaseRtcmDescription.setVisibility(View.VISIBLE);
                importBaseRtcmButton.setOnClickListener(v ->
                        baseRtcmPickerLauncher.launch(new String[] { "*/*" }));
                ppkActions.setVisibility(View.VISIBLE);
                processPpkStatus.setVisibility(View.VISIBLE);
                // Disabled until selectPpkRoverFile records a rover file.
                processPpkButton.setEnabled(false);
                // One button both starts and cancels; the running flag decides which.
                processPpkButton.setOnClickListener(v -> {
                    if (ppkReplayRunning) {
                        cancelPpkReplay();
                    } else {
                        startSelectedPpkReplay();
                    }
                });
                updatePpkFeaturesButton.setOnClickListener(v -> startPpkFeatureUpdate());
                refreshUpdatePpkFeaturesButton();
                // The list is expanded right away so a rover file can be picked;
                // setRawDataExpanded does not depend on the toggle being visible.
                setRawDataExpanded(true);
            }
            // Base projects get only the RTCM-to-RINEX conversion controls.
            if (editingProject.getTemplate() == RtkProject.Template.RTK_BASE) {
                convertBaseRtcmButton.setVisibility(View.VISIBLE);
                convertBaseRtcmStatus.setVisibility(View.VISIBLE);
                convertBaseRtcmButton.setOnClickListener(v -> showBaseRtcmConversionPicker());
                // Sets the convert button's initial enabled state and text from the running flags.
                refreshBaseRtcmConvertButton();
            }
        }

        // Save and back are wired in both modes; save dispatches on editingProject.
        saveButton.setOnClickListener(v -> onSaveClicked());
        backButton.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        return view;
    }

    @Override
    public void onDestroy() {
        // Engines are closed before the executor is shut down. Posted callbacks that arrive later
        // return early once isAdded is false.
        if (ppkReplayEngine != null) {
            ppkReplayEngine.close();
            ppkReplayEngine = null;
        }
        if (rtcm2RnxEngine != null) {
            rtcm2RnxEngine.close();
            rtcm2RnxEngine = null;
        }
        // shutdownNow interrupts a running task and discards tasks that have not started.
        baseImportExecutor.shutdownNow();
        super.onDestroy();
    }

    private void startSelectedPpkReplay() {
        // A replay needs a project directory; in create mode nothing happens.
        if (editingProject == null || editingProject.getProjectDirPath() == null) {
            return;
        }
        // Replay is refused while the application reports a live connection, and the user is told
        // to disconnect first.
        if (RtkApplication.getInstance().isConnectedValue()) {
            Toast.makeText(requireContext(), R.string.qgis_project_process_ppk_disconnect,
                    Toast.LENGTH_LONG).show();
            return;
        }
        File roverFile = selectedPpkRoverFile;
        if (roverFile == null) {
            Toast.makeText(requireContext(), R.string.qgis_project_process_ppk_no_rover,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Clearing success before the search disables feature updates until this new run
        // completes.
        ppkProcessSucceeded = false;
        refreshUpdatePpkFeaturesButton();

        findBaseAndStartPpkReplay(roverFile);
    }

    /**
     * The base search runs on the executor; the process button stays disabled until the result is
     * posted back.
     */
    private void findBaseAndStartPpkReplay(File roverFile) {
        final File baseDirectory = ppkBaseDirectory;
        // A missing or non-directory base folder stops here with a toast, before any background
        // work is queued.
        if (baseDirectory == null || !baseDirectory.isDirectory()) {
            Toast.makeText(requireContext(), R.string.qgis_project_process_ppk_no_base,
                    Toast.LENGTH_LONG).show();
            return;
        }
        processPpkButton.setEnabled(false);
        processPpkStatus.setText(R.string.qgis_project_process_ppk_searching_base);
        baseImportExecutor.execute(() -> {
            // A null return means no base file was found for this rover file, and replay is not
            // started.
            File baseFile = PpkReplayFiles.findCoveringBaseFile(baseDirectory, roverFile);
            mainHandler.post(() -> {
                if (!isAdded()) {
                    return;
                }
                // The button is re-enabled from the current selection, not from the file captured
                // when the search began.
                processPpkButton.setEnabled(selectedPpkRoverFile != null);
                if (baseFile == null) {
                    processPpkStatus.setText(R.string.qgis_project_process_ppk_no_covering_base);
                    Toast.makeText(requireContext(), R.string.qgis_project_process_ppk_no_covering_base,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The replay starts on the main thread, since startPpkReplay updates views
                // directly.
                startPpkReplay(roverFile, baseFile);
            });
        });
    }

    /**
     * Sets the running state and locks the other tools, then starts the engine; the listener
     * callbacks below post all UI work to the main thread.
     */
    private void startPpkReplay(File roverFile, File baseFile) {
        // The result path is derived from the rover file by the same helper that
        // startPpkFeatureUpdate and refreshUpdatePpkFeaturesButton use, so they all find this
        // output later.
        File resultFile = PpkReplayFiles.resultFileForRover(roverFile);
        ppkReplayRunning = true;
        ppkProcessSucceeded = false;
        importBaseRtcmButton.setEnabled(false);
        processPpkButton.setText(R.string.qgis_project_process_ppk_cancel);
        processPpkStatus.setText(R.string.qgis_project_process_ppk_starting);
        refreshBaseRtcmConvertButton();
        refreshUpdatePpkFeaturesButton();
        // A new engine is made for each run; finishPpkReplay closes it and clears the field.
        ppkReplayEngine = new PpkReplayEngine();
        ppkReplayEngine.start(roverFile, baseFile, resultFile, RtkApplication.getInstance().getAntfile(),
                new PpkReplayEngine.Listener() {
                    @Override
                    public void onStarted(File output) {
                        // The precise result name is shown after completion.
                    }

                    @Override
                    public void onProgress(PpkReplayEngine.ReplayStatus status) {
                        // Progress posted after the replay is marked finished is dropped, so a
                        // late update cannot overwrite the final status.
                        mainHandler.post(() -> {
                            if (!isAdded() || !ppkReplayRunning) {
                                return;
                            }
                            // Shows rover and base message counts, float and fixed solution counts
                            // and dropped epochs, in the order the format string takes them.
                            processPpkStatus.setText(getString(R.string.qgis_project_process_ppk_progress,
                                    status.roverObservationMessages, status.baseObservationMessages,
                                    status.floatSolutions, status.fixedSolutions, status.droppedEpochs));
                        });
                    }

                    @Override
                    public void onCompleted(File output, PpkReplayEngine.ReplayStatus status) {
                        // The replay state is finished first, closing the engine and clearing the
                        // running flag; track generation then locks the buttons again for its own
                        // work.
                        mainHandler.post(() -> {
                            String message = getString(R.string.qgis_project_process_ppk_complete, output.getName());
                            finishPpkReplay(message, false);
                            startAutomaticPpkTrackGeneration(roverFile, output);
                        });
                    }

                    @Override
                    public void onCancelled() {
                        // Cancellation is not treated as a failure, so no toast is shown.
                        mainHandler.post(() -> finishPpkReplay(
                                getString(R.string.qgis_project_process_ppk_cancelled), false));
                    }

                    @Override
                    public void onFailed(String message) {
                        // The engine's error text goes into the status line and a toast.
                        mainHandler.post(() -> finishPpkReplay(
                                getString(R.string.qgis_project_process_ppk_failed, message), true));
                    }
                });
    }

    /**
     * Only asks the engine to stop; the onCancelled callback is what resets the UI.
     */
    private void cancelPpkReplay() {
        if (ppkReplayEngine != null) {
            ppkReplayEngine.cancel();
        }
    }

    /**
     * Shared by the complete, cancel and fail paths. Success stays false here, because only track
     * generation can set it to true.
     */
    private void finishPpkReplay(String message, boolean failed) {
        if (!isAdded()) {
            return;
        }
        ppkReplayRunning = false;
        if (failed) {
            ppkProcessSucceeded = false;
        }
        importBaseRtcmButton.setEnabled(true);
        processPpkButton.setEnabled(selectedPpkRoverFile != null);
        processPpkButton.setText(R.string.qgis_project_process_ppk_button);
        processPpkStatus.setText(message);
        refreshBaseRtcmConvertButton();
        refreshUpdatePpkFeaturesButton();
        if (failed) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
        // The engine is closed after the UI reset so a later run starts with a fresh instance.
        if (ppkReplayEngine != null) {
            ppkReplayEngine.close();
            ppkReplayEngine = null;
        }
    }

    /**
     * Runs automatically after a completed replay to build tracks from the result file. If that
     * file does not exist, nothing runs and success stays false, which keeps feature updates
     * disabled.
     */
    private void startAutomaticPpkTrackGeneration(File roverFile, File resultFile) {
        if (editingProject == null || !resultFile.isFile()) {
            return;
        }
        ppkFeatureUpdateRunning = true;
        importBaseRtcmButton.setEnabled(false);
        processPpkButton.setEnabled(false);
        updatePpkFeaturesButton.setEnabled(false);
        refreshBaseRtcmConvertButton();
        processPpkStatus.setText(R.string.qgis_project_process_ppk_generating_tracks);

        // The updater is built on the main thread with the fragment context, before the task is
        // queued.
        PpkFeatureUpdater updater = new PpkFeatureUpdater(requireContext());
        baseImportExecutor.execute(() -> {
            try {
                // Only IOException is caught; the track count or error text is posted back for the
                // final status line.
                int trackCount = updater.generateResultTracks(editingProject, roverFile, resultFile);
                mainHandler.post(() -> finishAutomaticPpkTrackGeneration(resultFile, trackCount, null));
            } catch (IOException e) {
                AppLogger.e(TAG, "Unable to generate PPK result tracks", e);
                mainHandler.post(() -> finishAutomaticPpkTrackGeneration(resultFile, 0, e.getMessage()));
            }
        });
    }

    /**
     * Clears the update flag, unlocks the tools and records success, which enables the
     * update-features button when a result file exists.
     */
    private void finishAutomaticPpkTrackGeneration(File resultFile, int trackCount, String error) {
        if (!isAdded()) {
            return;
        }
        ppkFeatureUpdateRunning = false;
        ppkProcessSucceeded = error == null;
        importBaseRtcmButton.setEnabled(true);
        processPpkButton.setEnabled(selectedPpkRoverFile != null);
        refreshBaseRtcmConvertButton();
        refreshUpdatePpkFeaturesButton();

        String message;
        if (error == null) {
            message = getString(R.string.qgis_project_process_ppk_tracks_complete,
                    resultFile.getName(), trackCount);
            // Successful generation publishes an empty "qgis_feature_changed" result to the parent
            // fragment manager so listeners can reload features.
            getParentFragmentManager().setFragmentResult(
                    "qgis_feature_changed", new Bundle());
        } else {
            message = getString(R.string.qgis_project_process_ppk_tracks_failed,
                    resultFile.getName(), error);
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
        processPpkStatus.setText(message);
    }

    /**
     * The stored preference wins over the default project "Base" folder; a null from preferences
     * also falls back to the default.
     */
    private void initializePpkBaseDirectory() {
        if (editingProject == null || editingProject.getProjectDirPath() == null) {
            return;
        }
        File defaultDirectory = new File(editingProject.getProjectDirPath(), "Base");
        String path = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString(ppkBaseDirectoryPreferenceKey(), defaultDirectory.getAbsolutePath());
        ppkBaseDirectory = new File(path == null ? defaultDirectory.getAbsolutePath() : path);
    }

    /**
     * The key combines the prefix with the hex form of String.hashCode of the project directory,
     * so each project directory keeps its own base directory setting unless two paths share a
     * hash.
     */
    private String ppkBaseDirectoryPreferenceKey() {
        String projectPath = editingProject != null && editingProject.getProjectDirPath() != null
                ? editingProject.getProjectDirPath() : "";
        return PREF_PPK_BASE_DIRECTORY_PREFIX + Integer.toHexString(projectPath.hashCode());
    }

    /**
     * Filters the picked documents down to valid RTCM3 names. With exactly one match it imports
     * directly; with several, a dialog lets the user choose one.
     */
    private void handleBaseRtcmFilesPicked(List<Uri> uris) {
        if (uris.isEmpty()
                || editingProject == null
                || editingProject.getTemplate() != RtkProject.Template.PPK_ROVER) {
            return;
        }
        ContentResolver resolver = requireContext().getContentResolver();
        List<SelectedDocument> selectedDocuments = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                // Persistent read permission is attempted, and a refusal is ignored because the
                // data is copied during this session.
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Ignored; the file is read right away.
            }
            // Documents whose display name cannot be read are skipped, since the name is needed
            // for validation and import.
            String fileName = queryDisplayName(resolver, uri);
            if (fileName != null) {
                selectedDocuments.add(new SelectedDocument(uri, fileName));
            }
        }

        List<BaseRtcmSource> selectedSources = new ArrayList<>();
        for (SelectedDocument document : selectedDocuments) {
            if (!BaseRtcmDataImporter.isValidRtcm3FileName(document.name)) {
                continue;
            }
            selectedSources.add(new BaseRtcmSource(document.uri, document.name));
        }
        // Sorting by file name gives a stable order for the choice dialog.
        selectedSources.sort(Comparator.comparing(source -> source.rtcm3FileName));

        // An empty list means nothing passed the name check.
        if (selectedSources.isEmpty()) {
            Toast.makeText(requireContext(), R.string.qgis_project_base_import_no_pairs, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedSources.size() == 1) {
            beginBaseRtcmImport(selectedSources.get(0));
            return;
        }

        CharSequence[] labels = new CharSequence[selectedSources.size()];
        for (int index = 0; index < selectedSources.size(); index++) {
            labels[index] = selectedSources.get(index).rtcm3FileName;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_project_base_import_select_title)
                .setItems(labels, (dialog, which) ->
                        beginBaseRtcmImport(selectedSources.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks the document provider for the display name. It returns null when there is no cursor or
     * row, the column is missing, or the query throws; any exception is only logged.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "Unable to read selected Base data file name", e);
        }
        return null;
    }

    /**
     * Copies one selected RTCM3 document into the project directory on the executor. The import
     * button is disabled and relabelled until finishBaseRtcmImport resets it.
     */
    private void beginBaseRtcmImport(@NonNull BaseRtcmSource source) {
        if (editingProject == null || editingProject.getProjectDirPath() == null) {
            return;
        }
        ContentResolver resolver = requireContext().getContentResolver();
        File projectDirectory = new File(editingProject.getProjectDirPath());
        importBaseRtcmButton.setEnabled(false);
        refreshBaseRtcmConvertButton();
        importBaseRtcmButton.setText(R.string.qgis_project_base_import_in_progress);

        baseImportExecutor.execute(() -> {
            Exception importError = null;
            // The stream is opened and closed inside the background task; a null stream becomes an
            // IOException so it follows the same error path.
            try (InputStream rtcm3Input = resolver.openInputStream(source.rtcm3Uri)) {
                if (rtcm3Input == null) {
                    throw new IOException("Unable to open selected Base RTCM3 data");
                }
                BaseRtcmDataImporter.importData(projectDirectory, source.rtcm3FileName, rtcm3Input);
            } catch (Exception e) {
                importError = e;
                AppLogger.w(TAG, "Failed to import Base RTCM3 data", e);
            }

            // A final copy of the error is needed because the posted lambda cannot capture a
            // variable that is reassigned.
            Exception finalError = importError;
            mainHandler.post(() -> finishBaseRtcmImport(source.rtcm3FileName, finalError));
        });
    }

    /**
     * Restores the import button and shows a success or failure toast; the failure toast does not
     * include the exception text.
     */
    private void finishBaseRtcmImport(String fileName, @Nullable Exception error) {
        if (!isAdded()) {
            return;
        }
        importBaseRtcmButton.setEnabled(true);
        refreshBaseRtcmConvertButton();
        importBaseRtcmButton.setText(R.string.qgis_project_base_import_button);
        if (error == null) {
            Toast.makeText(requireContext(), getString(R.string.qgis_project_base_import_success, fileName),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(requireContext(), R.string.qgis_project_base_import_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists conversion candidates in the base project's raw folder. A single candidate starts
     * right away; otherwise the user picks from a list sorted case-insensitively by name.
     */
    private void showBaseRtcmConversionPicker() {
        File sourceDirectory = rtcm2RnxSourceDirectory();
        if (sourceDirectory == null || !sourceDirectory.isDirectory()) {
            Toast.makeText(requireContext(), R.string.qgis_project_rtcm_convert_no_source_directory,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // listFiles can return null when the directory cannot be read, which is treated the same
        // as finding no files.
        File[] sourceFiles = sourceDirectory.listFiles(this::isRtcm2RnxCandidate);
        if (sourceFiles == null || sourceFiles.length == 0) {
            Toast.makeText(requireContext(), R.string.qgis_project_rtcm_convert_no_files,
                    Toast.LENGTH_LONG).show();
            return;
        }
        List<File> files = new ArrayList<>();
        for (File file : sourceFiles) {
            files.add(file);
        }
        files.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        if (files.size() == 1) {
            startBaseRtcmConversion(files.get(0));
            return;
        }
        CharSequence[] labels = new CharSequence[files.size()];
        for (int index = 0; index < files.size(); index++) {
            labels[index] = files.get(index).getName();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_project_rtcm_convert_select_title)
                .setItems(labels, (dialog, which) -> startBaseRtcmConversion(files.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Refuses to start while any conversion, replay or feature update is running, since the
     * convert button may have been tapped before it was disabled.
     */
    private void startBaseRtcmConversion(File inputFile) {
        if (rtcm2RnxRunning || ppkReplayRunning || ppkFeatureUpdateRunning) {
            return;
        }
        File outputPrefix = rinexOutputPrefixFor(inputFile);
        rtcm2RnxRunning = true;
        convertBaseRtcmStatus.setText(getString(R.string.qgis_project_rtcm_convert_starting, inputFile.getName()));
        refreshBaseRtcmConvertButton();
        rtcm2RnxEngine = new Rtcm2RnxEngine();
        // A new engine is made per conversion and is closed in finishBaseRtcmConversion; outputs
        // are written next to the input under the derived prefix.
        rtcm2RnxEngine.start(inputFile, outputPrefix, null, new Rtcm2RnxEngine.Listener() {
            @Override
            public void onStarted(File input, File prefix) {
            }

            @Override
            public void onCompleted(File input, File log, String[] outputs) {
                // Completion reports the engine's own input file and its output list; the cancel
                // and fail paths use the captured input and an empty output list.
                mainHandler.post(() -> finishBaseRtcmConversion(input, outputs, null));
            }

            @Override
            public void onCancelled() {
                // Cancellation goes through the error branch, so it is shown with the failure
                // message format.
                mainHandler.post(() -> finishBaseRtcmConversion(inputFile, new String[0],
                        getString(R.string.qgis_project_rtcm_convert_cancelled)));
            }

            @Override
            public void onFailed(String error) {
                mainHandler.post(() -> finishBaseRtcmConversion(inputFile, new String[0], error));
            }
        });
    }

    /**
     * Strips a lower-case ".rtcm3" suffix and keeps the parent directory. For example,
     * "raw/base_a.rtcm3" gives "raw/base_a"; a name with a different case of the suffix is kept
     * whole.
     */
    @NonNull
    private static File rinexOutputPrefixFor(@NonNull File inputFile) {
        String name = inputFile.getName();
        String prefix = name.endsWith(".rtcm3") ? name.substring(0, name.length() - ".rtcm3".length()) : name;
        return new File(inputFile.getParentFile(), prefix);
    }

    /**
     * Clears the running flag and closes the engine before reporting. The status line and a toast
     * show either the output count or the error.
     */
    private void finishBaseRtcmConversion(File inputFile, String[] outputs, @Nullable String error) {
        if (!isAdded()) {
            return;
        }
        rtcm2RnxRunning = false;
        refreshBaseRtcmConvertButton();
        if (rtcm2RnxEngine != null) {
            rtcm2RnxEngine.close();
            rtcm2RnxEngine = null;
        }
        if (error == null) {
            String message = getString(R.string.qgis_project_rtcm_convert_complete,
                    inputFile.getName(), outputs.length);
            convertBaseRtcmStatus.setText(message);
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        } else {
            String message = getString(R.string.qgis_project_rtcm_convert_failed, inputFile.getName(), error);
            convertBaseRtcmStatus.setText(message);
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The null check covers calls made before the view is bound. The button is enabled only when
     * no conversion, replay or feature update is running, and its label shows whether a conversion
     * is in progress.
     */
    private void refreshBaseRtcmConvertButton() {
        if (convertBaseRtcmButton == null) {
            return;
        }
        convertBaseRtcmButton.setEnabled(!rtcm2RnxRunning && !ppkReplayRunning && !ppkFeatureUpdateRunning);
        convertBaseRtcmButton.setText(rtcm2RnxRunning
                ? R.string.qgis_project_rtcm_convert_in_progress
                : R.string.qgis_project_rtcm_convert_button);
    }

    /**
     * Only base projects have a conversion source, their "raw" folder; every other case returns
     * null, which the picker reports as no source directory.
     */
    @Nullable
    private File rtcm2RnxSourceDirectory() {
        if (editingProject == null) {
            return null;
        }
        if (editingProject.getTemplate() == RtkProject.Template.RTK_BASE) {
            String projectDirectory = editingProject.getProjectDirPath();
            return projectDirectory == null ? null : new File(projectDirectory, "raw");
        }
        return null;
    }

    /**
     * Accepts regular files named base_*.rtcm3 in any letter case, and only in base projects.
     */
    private boolean isRtcm2RnxCandidate(@NonNull File file) {
        if (!file.isFile() || editingProject == null) {
            return false;
        }
        String name = file.getName();
        if (editingProject.getTemplate() == RtkProject.Template.RTK_BASE) {
            String lowerName = name.toLowerCase(Locale.US);
            return lowerName.startsWith("base_") && lowerName.endsWith(".rtcm3");
        }
        return false;
    }

    private void toggleRawDataFiles() {
        setRawDataExpanded(!rawDataExpanded);
    }

    /**
     * Rebuilds the raw file list every time it is expanded, so files added since the last view
     * appear. Collapsing only hides the list.
     */
    private void setRawDataExpanded(boolean expanded) {
        if (editingProject == null || editingProject.getProjectDirPath() == null) {
            return;
        }
        rawDataExpanded = expanded;
        rawDataToggle.setText(rawDataExpanded
                ? R.string.qgis_project_raw_data_expanded
                : R.string.qgis_project_raw_data_collapsed);

        if (!rawDataExpanded) {
            rawDataFiles.setVisibility(View.GONE);
            return;
        }

        // Names come from ProjectRawDataFiles for the project directory, and each one is resolved
        // under the "raw" subfolder to form the rover file.
        File roverDirectory = new File(editingProject.getProjectDirPath(), "raw");
        List<String> fileNames = ProjectRawDataFiles.listRtcm3FileNames(new File(editingProject.getProjectDirPath()));
        rawDataFiles.removeAllViews();
        if (fileNames.isEmpty()) {
            TextView emptyText = new TextView(requireContext());
            emptyText.setText(R.string.qgis_project_raw_data_empty);
            rawDataFiles.addView(emptyText);
        } else {
            for (String fileName : fileNames) {
                File rtcmFile = new File(roverDirectory, fileName);
                RadioButton option = new RadioButton(requireContext());
                option.setText(fileName);
                // The earlier selection is restored by comparing File paths, so the check survives
                // collapse and re-expansion.
                option.setChecked(rtcmFile.equals(selectedPpkRoverFile));
                // Tapping calls selectPpkRoverFile, which ignores non-rover projects, so for those
                // the list only displays files.
                option.setOnClickListener(v -> selectPpkRoverFile(rtcmFile));
                rawDataFiles.addView(option);
            }
        }
        rawDataFiles.setVisibility(View.VISIBLE);
    }

    /**
     * Records the chosen rover file and clears any previous success, because a result belongs to
     * one rover. Changes are refused while a replay or feature update runs.
     */
    private void selectPpkRoverFile(File roverFile) {
        if (editingProject == null
                || editingProject.getTemplate() != RtkProject.Template.PPK_ROVER
                || ppkReplayRunning
                || ppkFeatureUpdateRunning) {
            return;
        }
        selectedPpkRoverFile = roverFile;
        ppkProcessSucceeded = false;
        processPpkButton.setEnabled(true);
        processPpkStatus.setText(getString(R.string.qgis_project_process_ppk_selected_rover, roverFile.getName()));
        refreshUpdatePpkFeaturesButton();
        // The radio buttons are not in a group, so their checked states are synced here by
        // comparing each label with the chosen file name.
        for (int index = 0; index < rawDataFiles.getChildCount(); index++) {
            View child = rawDataFiles.getChildAt(index);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                button.setChecked(roverFile.getName().contentEquals(button.getText()));
            }
        }
    }

    /**
     * Reruns the feature correction against the existing result file for the chosen rover, using
     * the same executor and flag as automatic track generation.
     */
    private void startPpkFeatureUpdate() {
        RtkProject project = editingProject;
        File roverFile = selectedPpkRoverFile;
        if (project == null || roverFile == null || ppkReplayRunning || ppkFeatureUpdateRunning) {
            return;
        }
        File resultFile = PpkReplayFiles.resultFileForRover(roverFile);
        // Without a result file there is nothing to apply; the button state is refreshed so it
        // reflects the missing file.
        if (!resultFile.isFile()) {
            Toast.makeText(requireContext(), R.string.qgis_project_update_ppk_features_no_result,
                    Toast.LENGTH_LONG).show();
            refreshUpdatePpkFeaturesButton();
            return;
        }

        ppkFeatureUpdateRunning = true;
        importBaseRtcmButton.setEnabled(false);
        processPpkButton.setEnabled(false);
        updatePpkFeaturesButton.setEnabled(false);
        processPpkStatus.setText(R.string.qgis_project_update_ppk_features_running);

        PpkFeatureUpdater updater = new PpkFeatureUpdater(requireContext());
        baseImportExecutor.execute(() -> {
            try {
                PpkFeatureUpdateResult result = updater.update(project, roverFile, resultFile);
                mainHandler.post(() -> finishPpkFeatureUpdate(result, null));
            } catch (IOException e) {
                AppLogger.e(TAG, "Unable to apply PPK feature updates", e);
                mainHandler.post(() -> finishPpkFeatureUpdate(null, e.getMessage()));
            }
        });
    }

    /**
     * Unlocks the tools and reports either the error (or "Unknown error" when none was given) or a
     * summary of the counts. Only success publishes "qgis_feature_changed".
     */
    private void finishPpkFeatureUpdate(@Nullable PpkFeatureUpdateResult result, @Nullable String error) {
        if (!isAdded()) {
            return;
        }
        ppkFeatureUpdateRunning = false;
        importBaseRtcmButton.setEnabled(true);
        processPpkButton.setEnabled(selectedPpkRoverFile != null);
        refreshUpdatePpkFeaturesButton();
        if (result == null) {
            String message = getString(R.string.qgis_project_update_ppk_features_failed,
                    error == null ? "Unknown error" : error);
            processPpkStatus.setText(message);
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            return;
        }

        // The last placeholder is the total of unmatched point features and unmatched vertices.
        String message = getString(R.string.qgis_project_update_ppk_features_complete,
                result.getCorrectedFeatureCount(), result.correctedPointFeatures,
                result.correctedLineFeatures, result.correctedPolygonFeatures,
                result.correctedVertices, result.generatedPpkTracks,
                result.baseUpdatedFeatures,
                result.unmatchedPointFeatures + result.unmatchedVertices);
        processPpkStatus.setText(message);
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        getParentFragmentManager().setFragmentResult("qgis_feature_changed",
                new Bundle());
    }

    /**
     * The update button needs a successful track generation in this session, an existing result
     * file for the chosen rover, and no replay or update running.
     */
    private void refreshUpdatePpkFeaturesButton() {
        if (updatePpkFeaturesButton == null) {
            return;
        }
        File roverFile = selectedPpkRoverFile;
        boolean hasResult = roverFile != null && PpkReplayFiles.resultFileForRover(roverFile).isFile();
        updatePpkFeaturesButton.setEnabled(ppkProcessSucceeded && hasResult
                && !ppkReplayRunning && !ppkFeatureUpdateRunning);
    }

    /**
     * Pairs a picked document with its display name, which is used for sorting, the dialog label
     * and the imported file name.
     */
    private static final class BaseRtcmSource {
        @NonNull
        private final Uri rtcm3Uri;
        @NonNull
        private final String rtcm3FileName;

        private BaseRtcmSource(@NonNull Uri rtcm3Uri, @NonNull String rtcm3FileName) {
            this.rtcm3Uri = rtcm3Uri;
            this.rtcm3FileName = rtcm3FileName;
        }
    }

    /**
     * A picked document whose display name has been read, before the RTCM3 name check.
     */
    private static final class SelectedDocument {
        @NonNull
        private final Uri uri;
        @NonNull
        private final String name;

        private SelectedDocument(@NonNull Uri uri, @NonNull String name) {
            this.uri = uri;
            this.name = name;
        }
    }

    /**
     * Validates the form and then saves. In edit mode the existing name is passed unchanged; in
     * create mode the coordinate system is normalized and checked first. The screen closes only
     * when the save succeeds.
     */
    private void onSaveClicked() {
        // Blank text is replaced by an empty string and the name is trimmed, so a name of only
        // spaces is rejected.
        String name = nameInput.getText() != null ? nameInput.getText().toString().trim() : "";
        String description = descriptionInput.getText() != null ? descriptionInput.getText().toString() : "";
        String surveyor = surveyorInput.getText() != null ? surveyorInput.getText().toString() : "";

        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.qgis_project_name_required, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean autoRecordTrack = autoRecordTrackCheckbox.isChecked();
        boolean success;
        if (editingProject != null) {
            success = updateProject(editingProject, editingProject.getName(), description, surveyor,
                    autoRecordTrack);
        } else {
            // Normalizing the coordinate system: an empty field gives "EPSG:4326", "3857" gives
            // "EPSG:3857", and "epsg:3857" is kept as typed because the prefix check ignores case.
            String crs = crsInput.getText() != null ? crsInput.getText().toString().trim() : "";
            if (crs.isEmpty()) {
                crs = "EPSG:4326";
            } else if (!crs.toUpperCase(Locale.US).startsWith("EPSG:")) {
                crs = "EPSG:" + crs;
            }
            // A null CrsInfo means EpsgTransform could not resolve the code, and the save is
            // stopped.
            ModernProj.CrsInfo crsInfo = EpsgTransform.getCrsInfo(crs);
            if (crsInfo == null) {
                Toast.makeText(requireContext(), R.string.qgis_project_crs_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            // A resolved but unsupported type is reported with its code and type name, with
            // underscores shown as spaces.
            if (!crsInfo.isSupportedForSurvey()) {
                Toast.makeText(requireContext(),
                        getString(R.string.qgis_project_crs_unsupported_type,
                                EpsgTransform.parseEpsgCode(crs),
                                crsInfo.getType().replace('_', ' ')),
                        Toast.LENGTH_LONG).show();
                return;
            }
            success = createProject(name, description, surveyor, autoRecordTrack, crs, selectedTemplate());
        }

        if (success) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Returns false and shows a toast when the repository returns null; on success it shows the
     * created project's name.
     */
    private boolean createProject(String name, String description, String surveyor, boolean autoRecordTrack,
            String crs,
            RtkProject.Template template) {
        RtkProject created = repository.createProject(name, description, surveyor, autoRecordTrack, crs,
                template);
        if (created == null) {
            Toast.makeText(requireContext(), R.string.qgis_project_create_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        Toast.makeText(requireContext(),
                getString(R.string.qgis_project_create_success, created.getName()),
                Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Maps the spinner position to a template: 1 is RTK_BASE, 2 is PPK_ROVER, and 0 or any other
     * position is DEFAULT. It is the inverse of templatePosition.
     */
    private RtkProject.Template selectedTemplate() {
        if (templateSpinner == null) {
            return RtkProject.Template.DEFAULT;
        }
        switch (templateSpinner.getSelectedItemPosition()) {
            case 1:
                return RtkProject.Template.RTK_BASE;
            case 2:
                return RtkProject.Template.PPK_ROVER;
            case 0:
            default:
                return RtkProject.Template.DEFAULT;
        }
    }

    /**
     * Unknown or DEFAULT templates map to position 0.
     */
    private int templatePosition(RtkProject.Template template) {
        if (template == RtkProject.Template.RTK_BASE) {
            return 1;
        }
        if (template == RtkProject.Template.PPK_ROVER) {
            return 2;
        }
        return 0;
    }

    /**
     * The file path is captured before the repository update, so the session manager can move
     * references from the old path to the project's current state.
     */
    private boolean updateProject(RtkProject project, String name, String description, String surveyor,
            boolean autoRecordTrack) {
        String previousPath = project.getFilePath();
        boolean success = repository.updateProject(project, name, description, surveyor, autoRecordTrack);
        if (!success) {
            Toast.makeText(requireContext(), R.string.qgis_project_save_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        projectSessionManager.syncProjectReferences(previousPath, project);
        Toast.makeText(requireContext(),
                getString(R.string.qgis_project_save_success, project.getName()),
                Toast.LENGTH_SHORT).show();
        // Only MainActivity has navigation state to refresh; other hosts skip this step.
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).refreshProjectNavigationState();
        }
        return true;
    }

    /**
     * The checkbox callback writes into qgisExportFormatChecked directly. On confirm, the checked
     * indices are mapped to formats, and the folder picker opens only when at least one format is
     * selected.
     */
    private void showQgisExportFormatDialog(RtkProject project) {
        String[] labels = new String[] {
                getString(R.string.qgis_export_format_gpkg),
                getString(R.string.qgis_export_format_geojson),
                getString(R.string.qgis_export_format_kml)
        };
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_project_export)
                .setMultiChoiceItems(labels, qgisExportFormatChecked, (dialog, which, isChecked) ->
                        qgisExportFormatChecked[which] = isChecked)
                .setPositiveButton(R.string.qgis_export_choose_folder, (dialog, which) -> {
                    EnumSet<QgisDataExporter.Format> formats = EnumSet.noneOf(QgisDataExporter.Format.class);
                    QgisDataExporter.Format[] allFormats = QgisDataExporter.Format.values();
                    for (int index = 0; index < qgisExportFormatChecked.length; index++) {
                        if (qgisExportFormatChecked[index]) {
                            formats.add(allFormats[index]);
                        }
                    }
                    if (formats.isEmpty()) {
                        Toast.makeText(requireContext(), R.string.qgis_export_no_format_selected,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pendingQgisExportProject = project;
                    pendingQgisExportFormats = formats;
                    // No starting location is given to the tree picker; the result goes to
                    // qgisExportFolderLauncher.
                    qgisExportFolderLauncher.launch(null);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Converts the chosen tree into a file system path and exports the selected formats there,
     * reporting the output directory or a failure toast.
     */
    private void handleQgisExportToFolder(Uri treeUri, RtkProject project,
            EnumSet<QgisDataExporter.Format> formats) {
        // Without a data file there is nothing to export.
        if (project.getDataFilePath() == null) {
            Toast.makeText(requireContext(), R.string.qgis_project_export_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Read and write grants are persisted when possible; a failure is only logged because
            // the export proceeds right away.
            requireContext().getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            AppLogger.w(TAG, "Failed to persist export folder permission", e);
        }

        // An empty path means the tree could not be mapped to a directory, and the export stops.
        String folderPath = getPathFromExportTreeUri(treeUri);
        if (folderPath.isEmpty()) {
            Toast.makeText(requireContext(), R.string.qgis_project_export_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The export runs on the main thread and writes through File paths rather than the
            // document tree.
            File outputDirectory = new QgisDataExporter().exportSelected(requireContext(), project,
                    new File(folderPath), formats);
            Toast.makeText(requireContext(),
                    getString(R.string.qgis_project_export_success, outputDirectory.getAbsolutePath()),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to export project " + project.getName(), e);
            Toast.makeText(requireContext(), R.string.qgis_project_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the text after the first colon of the tree document id as a path relative to the root
     * of the volume named before it. For example, "/tree/primary:Documents/Out" becomes "<external
     * storage>/Documents/Out". Trees from other providers, volumes that cannot be found, or an
     * exception give "".
     */
    private String getPathFromExportTreeUri(Uri treeUri) {
        try {
            // Only the external storage provider's document ids are turned into file paths.
            if (!"com.android.externalstorage.documents".equals(treeUri.getAuthority())) {
                return "";
            }
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            // The whole document id is passed to SettingsFragment.resolveVolumePath; an id without
            // a colon gives an empty path.
            File dir = docId != null && docId.contains(":")
                    ? SettingsFragment.resolveVolumePath(requireContext(), docId) : null;
            return dir != null ? dir.getAbsolutePath() : "";
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to resolve export folder path", e);
        }
        return "";
    }
}
