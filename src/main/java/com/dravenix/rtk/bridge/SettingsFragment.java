/*
 * Shows the app's settings as five swipeable pages (serial and BLE link, miscellaneous, maps and
 * units, GNSS, PPP). Each page is inflated once, filled from the default SharedPreferences by its
 * setup method and served to a ViewPager2 by the nested adapter. Most widgets store their key as
 * soon as they change, and saveAllSettings posts one batch write of current widget values from
 * onPause and onDestroyView. From onStart to onStop the fragment is bound to SerialService, and
 * while a device is connected the link, logging and PPP controls are greyed out. The log directory
 * comes from the folder picker on Android 10 and later, or from probing media directories on older
 * releases, and a test write decides whether an app-owned fallback is used.
 */
package com.dravenix.rtk.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dravenix.rtk.bridge.utils.AppLogger;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置界面的入口类
 */
public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";

    private MenuItem applyMenuItem;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private View serialSettingsView;
    private View miscSettingsView;
    private View gnssSettingsView;
    private View pppSettingsView;
    private TextView savePathText;
    private static final int REQUEST_CODE_STORAGE_ACCESS = 1001;
    private static final int REQUEST_CODE_PERMISSION = 1002;
    /**
     * Index of the GNSS page in the pager. It depends on the order of the addView calls in
     * onCreateView, where GNSS is the fourth page added (serial 0, misc 1, maps 2, GNSS 3).
     */
    private static final int GNSS_TAB_POSITION = 3;

    private String newline = "\r\n";
    private int newlineIndex = 0;
    private TextView newlineValue;
    private Switch saveLogSwitch;
    private Switch recordRawDataWithTagSwitch;
    private Switch log4jFileSwitch;
    private TextView baudRateValue;
    private Spinner baudRateSpinner;
    private TextView dataBitsValue;
    private Spinner dataBitsSpinner;
    private TextView parityValue;
    private Spinner paritySpinner;
    private TextView stopBitsValue;
    private Spinner stopBitsSpinner;
    private TextView breakDurationValue;
    private EditText breakDurationEdit;
    private EditText bleConnectTimeoutEdit;
    private Switch filterBleNameSwitch;
    private Switch autoSelectBleSwitch;
    private EditText bleCmdDelayEdit;
    private EditText bleCmdRetryEdit;

    private Switch forwardOnlySwitch;
    private Switch receiveTextSwitch;
    private Switch skyHeadingUpSwitch;
    private Switch showToolbarStatusSwitch;
    private Switch foregroundNotificationSwitch;

    private String pendingCommands = null;

    private Switch mockLocationSwitch;
    private Switch gnssAutoConfigSwitch;
    private Switch gnssDebugModeSwitch;
    private EditText gnssDebugStreamEdit;

    private CheckBox pppEnableCheckbox;
    private CheckBox pppSupportMa10pCheckbox;
    private View pppSupportMa10pRow;
    /**
     * Mirrors the stored ppp_pmode value. It is set from preferences in setupPppSettings and by
     * the mode dialog, and saveAllSettings writes it back, so it must change whenever the mode
     * choice changes or the batch save would restore an older mode.
     */
    private int selectedPppModeValue = Constants.DEFAULT_PPP_PMODE;
    private boolean pppLockedByConnection = false;
    private TextView pppPmodeValue;
    private TextView pppTraceLevelValue;
    private TextView pppOptionIonooptValue;
    private TextView pppOptionTropoptValue;
    private TextView pppOptionEphoptValue;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop. Every caller
     * checks for null, and a null service counts as not connected, which leaves the controls
     * unlocked.
     */
    private SerialService serialService;
    private SharedPreferences prefs;
    /**
     * Holds the result of bindService, so onStart binds at most once and onStop only unbinds a
     * binding that was actually made.
     */
    private boolean serviceBound = false;

    String[] basePositionsTypeNames;
    String[] gnssModeNames;

    /**
     * Bound to the main looper. It moves connection callbacks onto the UI thread and defers the
     * batch save until the current lifecycle callback has returned.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both refreshes are posted to the main handler, so the view updates run on the UI thread
     * whichever thread the service reports from.
     */
    private final SerialService.ConnectionStateListener connectionStateListener = (connected, deviceAddress) ->
            mainHandler.post(() -> {
                updatePppControlsState();
                updateSettingsControlsState();
            });

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's local binder class, which hands back the service
            // object itself, so its methods are called directly in this process.
            serialService = ((SerialService.SerialBinder) binder).getService();
            // The listener keeps the locks in step with later connects and disconnects. The two
            // refresh calls right after it apply the state the service already had at bind time.
            serialService.addConnectionStateListener(connectionStateListener);
            updatePppControlsState();
            updateSettingsControlsState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is removed and both the reference and the bound flag are cleared, so
            // the controls unlock and the next onStart binds again.
            if (serialService != null) {
                serialService.removeConnectionStateListener(connectionStateListener);
            }
            serialService = null;
            serviceBound = false;
            updatePppControlsState();
            updateSettingsControlsState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu; onOptionsItemSelected only defers to
        // the superclass.
        setHasOptionsMenu(true);

        // Load array resources
        basePositionsTypeNames = getResources().getStringArray(R.array.base_fixed_pos);
        gnssModeNames = getResources().getStringArray(R.array.gnss_mode);

        // The title is set here and again in onResume, so coming back to this page restores it
        // after another screen has changed it.
        requireActivity().setTitle(R.string.title_settings);
    }

    /**
     * Builds all five pages up front and wires them to the tabs. prefs is assigned first because
     * every setup method reads stored values through it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        // The pages are inflated with a null parent, so the root layout parameters from their XML
        // are not applied. The adapter's onBindViewHolder sets full-size parameters instead.
        serialSettingsView = inflater.inflate(R.layout.settings_serial, null);
        setupSerialSettings(serialSettingsView);
        miscSettingsView = inflater.inflate(R.layout.settings_misc, null);
        setupMiscSettings(miscSettingsView);
        // The maps page is not kept in a field; its widgets are reached through the fields set in
        // setupMapsSettings.
        View mapsSettingsView = inflater.inflate(R.layout.settings_maps, null);
        setupMapsSettings(mapsSettingsView);
        gnssSettingsView = inflater.inflate(R.layout.settings_gnss, null);
        setupGnssSettings(gnssSettingsView);
        pppSettingsView = inflater.inflate(R.layout.settings_ppp, null);
        setupPppSettings(pppSettingsView);

        // Initialize ViewPager2
        SettingsPagerAdapter adapter = new SettingsPagerAdapter();
        adapter.addView(serialSettingsView, getString(R.string.devices_settings));
        adapter.addView(miscSettingsView, getString(R.string.misc));
        adapter.addView(mapsSettingsView, getString(R.string.maps));
        adapter.addView(gnssSettingsView, getString(R.string.gnss));
        adapter.addView(pppSettingsView, getString(R.string.ppp));

        viewPager.setAdapter(adapter);

        // Link TabLayout with ViewPager2
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(adapter.getTitle(position))).attach();

        // When an apply menu item is held, it is shown only while the GNSS page is selected.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (applyMenuItem != null) {
                    applyMenuItem.setVisible(position == GNSS_TAB_POSITION);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect to SerialService
        Context context = getActivity();
        // Binding happens only while attached to an activity and not already bound.
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection callback
        // then fills serialService.
        if (context != null && !serviceBound) {
            Intent intent = new Intent(context, SerialService.class);
            serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // This runs before the binding completes, while serialService is still null, so the
        // controls first appear unlocked and are corrected in onServiceConnected.
        updatePppControlsState();
        updateSettingsControlsState();
    }

    @Override
    public void onStop() {
        // Unbind from SerialService safely
        if (serviceBound) {
            // The listener is removed before unbinding, so the service no longer calls into this
            // fragment once it has stopped.
            if (serialService != null) {
                serialService.removeConnectionStateListener(connectionStateListener);
            }
            try {
                // unbindService throws IllegalArgumentException for a connection it does not know,
                // and the catch keeps onStop from failing in that case.
                requireActivity().unbindService(serviceConnection);
            } catch (Exception e) {
                // Ignore if already unbound
            }
            serviceBound = false;
        }
        // Cleared even when no binding was made, so later null checks treat the device as
        // disconnected until the next bind.
        serialService = null;
        super.onStop();
    }

    /**
     * Returns the first non-null external media directory of the app, then the app's external
     * files directory, and an empty string when neither exists. It is the default for
     * save_log_path and the result for blank input in normalizeStorageRootPath.
     */
    private String getDefaultSavePath() {
        File[] mediaDirs = requireContext().getExternalMediaDirs();
        if (mediaDirs != null)
            for (File dir : mediaDirs)
                if (dir != null)
                    return dir.getAbsolutePath();

        File externalDir = requireContext().getExternalFilesDir(null);
        return externalDir != null ? externalDir.getAbsolutePath() : "";
    }

    /**
     * Loads the serial and BLE link values and attaches their editors. Baud rate and break
     * duration are stored as plain numbers. Data bits, parity and stop bits are stored as
     * positions in their resource arrays, so a stored 3 for data bits shows the fourth entry of
     * R.array.data_bits.
     */
    private void setupSerialSettings(View view) {
        baudRateValue = view.findViewById(R.id.baud_rate_value);
        dataBitsValue = view.findViewById(R.id.data_bits_value);
        parityValue = view.findViewById(R.id.parity_value);
        stopBitsValue = view.findViewById(R.id.stop_bits_value);
        breakDurationValue = view.findViewById(R.id.break_duration_value);
        Switch dtrSwitch = view.findViewById(R.id.dtr_switch);
        Switch rtsSwitch = view.findViewById(R.id.rts_switch);
        filterBleNameSwitch = view.findViewById(R.id.filter_ble_name_switch);
        autoSelectBleSwitch = view.findViewById(R.id.auto_select_ble_switch);
        bleConnectTimeoutEdit = view.findViewById(R.id.ble_connect_timeout_value);

        baudRateValue.setText(String.valueOf(prefs.getInt("baud_rate", UsbDeviceBaudRateStore.DEFAULT_SYSTEM_BAUD_RATE)));
        dataBitsValue.setText(getResources().getStringArray(R.array.data_bits)[prefs.getInt("data_bits", 3)]);
        parityValue.setText(getResources().getStringArray(R.array.parity)[prefs.getInt("parity", 0)]);
        stopBitsValue.setText(getResources().getStringArray(R.array.stop_bits)[prefs.getInt("stop_bits", 0)]);
        breakDurationValue.setText(String.valueOf(prefs.getInt("break_duration", Constants.DEFAULT_BREAK_DURATION)));
        dtrSwitch.setChecked(prefs.getBoolean("serial_dtr", false));
        rtsSwitch.setChecked(prefs.getBoolean("serial_rts", false));
        filterBleNameSwitch.setChecked(prefs.getBoolean("filter_ble_name", true));
        autoSelectBleSwitch.setChecked(prefs.getBoolean("auto_select_ble", true));
        // The BLE timeout field is not written on edit. Only saveAllSettings stores it, using the
        // same 3-second default when the field is empty.
        bleConnectTimeoutEdit.setText(String.valueOf(prefs.getInt("ble_connect_timeout_sec", 3)));

        // Each label opens a picker dialog that stores the choice at once and rewrites the label.
        baudRateValue.setOnClickListener(v -> showBaudRateDialog());
        dataBitsValue.setOnClickListener(v -> showDataBitsDialog());
        parityValue.setOnClickListener(v -> showParityDialog());
        stopBitsValue.setOnClickListener(v -> showStopBitsDialog());
        breakDurationValue.setOnClickListener(v -> showBreakDurationDialog());

        // These four switches store their key on every change, and saveAllSettings does not repeat
        // these keys.
        dtrSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("serial_dtr", isChecked).apply();
        });

        rtsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("serial_rts", isChecked).apply();
        });
        filterBleNameSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("filter_ble_name", isChecked).apply();
        });
        autoSelectBleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("auto_select_ble", isChecked).apply();
        });
    }

    /**
     * Loads the miscellaneous page: forwarding and receive-text options, logging switches, BLE
     * command timing and the log directory. The two BLE command fields are stored only by
     * saveAllSettings, where empty input falls back to the defaults from Constants.
     */
    private void setupMiscSettings(View view) {
        forwardOnlySwitch = view.findViewById(R.id.forward_only_switch);
        receiveTextSwitch = view.findViewById(R.id.receive_text_switch);
        saveLogSwitch = view.findViewById(R.id.save_log_switch);
        recordRawDataWithTagSwitch = view.findViewById(R.id.record_raw_data_with_tag_switch);
        log4jFileSwitch = view.findViewById(R.id.log4j_file_switch);
        showToolbarStatusSwitch = view.findViewById(R.id.show_toolbar_status_switch);
        skyHeadingUpSwitch = view.findViewById(R.id.sky_heading_up_switch);
        bleCmdDelayEdit = view.findViewById(R.id.ble_cmd_delay_value);
        bleCmdRetryEdit = view.findViewById(R.id.ble_cmd_retry_value);
        savePathText = view.findViewById(R.id.save_path_text);

        forwardOnlySwitch.setChecked(prefs.getBoolean("forward_only", false));
        receiveTextSwitch.setChecked(prefs.getBoolean("receive_text_show", false));
        saveLogSwitch.setChecked(prefs.getBoolean("save_log", true));
        recordRawDataWithTagSwitch.setChecked(prefs.getBoolean("record_raw_data_with_tag", false));
        log4jFileSwitch.setChecked(prefs.getBoolean("log4j_file_enabled", true));
        showToolbarStatusSwitch.setChecked(prefs.getBoolean("show_toolbar_status", false));
        skyHeadingUpSwitch.setChecked(prefs.getBoolean("sky_heading_up", false));
        bleCmdDelayEdit.setText(String.valueOf(prefs.getInt("ble_cmd_delay_ms", Constants.DEFAULT_BLE_CMD_DELAY_MS)));
        bleCmdRetryEdit.setText(String.valueOf(prefs.getInt("ble_cmd_retry_count", Constants.DEFAULT_BLE_CMD_RETRY_COUNT)));

        // A stored path ending in one of the data subfolder names is cut back to its parent, and
        // the corrected value is written back, so ".../media/app/raw" is shown and stored as
        // ".../media/app". When nothing was stored, the default path is shown and is written only
        // if normalizing changed it.
        String storedPath = prefs.getString("save_log_path", getDefaultSavePath());
        String savedPath = normalizeStorageRootPath(storedPath);
        savePathText.setText(savedPath);
        if (!savedPath.equals(storedPath)) {
            prefs.edit().putString("save_log_path", savedPath).apply();
        }

        newlineValue = view.findViewById(R.id.newline_value);

        // Setup switch listener
        receiveTextSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            receiveTextSwitch.setChecked(isChecked);
            prefs.edit().putBoolean("receive_text_show", isChecked).apply();
        });

        // The path shown in the label is stored together with the flag, so turning logging on or
        // off also records which directory is displayed.
        saveLogSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("save_log", isChecked);
            editor.putString("save_log_path", savePathText.getText().toString());
            editor.apply();
        });

        recordRawDataWithTagSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean("record_raw_data_with_tag", isChecked).apply());

        log4jFileSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean("log4j_file_enabled", isChecked).apply());

        showToolbarStatusSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean("show_toolbar_status", isChecked).apply());
        skyHeadingUpSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean("sky_heading_up", isChecked).apply());

        // The branch depends on the release. Every branch ends with the label and save_log_path
        // updated; the first two get there through onActivityResult.
        savePathText.setOnClickListener(v -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Android 11+ 目录选择，使用 ACTION_OPEN_DOCUMENT_TREE
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // From Android 11 the request includes the persistable grant flag, so
                // onActivityResult can keep access to the chosen tree across restarts.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10目录选择，使用 ACTION_OPEN_DOCUMENT_TREE
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Android 10 uses the same picker without extra flags. onActivityResult still asks
                // for a persistable grant, and if that throws, its catch stores the private
                // fallback path.
                startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
            } else {
                // 检查并请求权限
                if (!checkStoragePermission()) return;

                // Android 5-9 目录选择
                String path = findWritableLogDirectory();
                // Below Android 10 no picker is shown; findWritableLogDirectory picks the first
                // writable media directory. This branch continues only when the permission is
                // already held; otherwise onRequestPermissionsResult does the same after a grant.
                savePathText.setText(path);
                // saveStorageSettings also stores the current save_log and log4j switch states
                // alongside the path.
                saveStorageSettings(path);
            }
        });
    }

    // 检查存储权限
    private boolean checkStoragePermission() {
        // Android 10以下需要检查 WRITE_EXTERNAL_STORAGE 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android 6 storage permission is granted at install time, so only newer
            // releases check at run time. A missing grant starts requestStoragePermission and
            // makes the caller stop.
            int writeResult = requireContext().checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            );

            if (writeResult != PackageManager.PERMISSION_GRANTED) {
                // 权限未被授予，检查是否需要显示权限说明
                requestStoragePermission();
                return false;
            }
        }

        return true;
    }

    // 请求存储权限
    private void requestStoragePermission() {
        // 检查是否需要显示权限说明
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 显示权限说明对话框，说明为什么需要此权限
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.storage_permission_title)
                    .setMessage(R.string.storage_permission_rationale)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.continue_label, (dialog, which) -> {
                        // 用户点击继续，请求权限
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                },
                                REQUEST_CODE_PERMISSION
                        );
                    })
                    .show();
        } else
            // 直接请求权限
            requestPermissions(
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    REQUEST_CODE_PERMISSION
            );
    }

    // 显示设置权限对话框
    private void showStoragePermissionSettingsDialog() {
        // Used after a denial for which the system will no longer show a rationale. The positive
        // button opens this app's details page in system settings, addressed by a "package:" URI
        // built from the app's package name.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.storage_permission_title)
                .setMessage(R.string.storage_permission_settings_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings, (dialog, which) -> {
                    // 跳转到应用设置页面
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + requireContext().getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                })
                .show();
    }

    // 处理目录选择结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful folder pick is handled; a cancelled picker or another request code
        // goes straight to the superclass call. The picked path is stored when the grant is taken,
        // the path maps to something non-empty and the test write succeeds. An unwritable path or
        // any exception stores the private fallback instead.
        if (requestCode == REQUEST_CODE_STORAGE_ACCESS &&
                resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    try {
                        // 获取 URI 的持久化权限
                        requireContext().getContentResolver().takePersistableUriPermission(
                                treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );

                        // 保存目录路径
                        String path = getPathFromUri(treeUri);
                        // An empty path means the URI could not be mapped at all; the label and
                        // preferences then stay unchanged.
                        if (!path.isEmpty()) {
                            // 创建目录
                            File dir = new File(path);
                            // The result of mkdirs is not checked here, because the test write
                            // below decides whether the directory is usable.
                            if (!dir.exists()) dir.mkdirs();

                            // 验证目录是否可写
                            String testFile = path + "/test.txt";
                            // writeTesttoFile creates, writes and removes the probe file; false
                            // means logs cannot be written to this path.
                            if (!writeTesttoFile(testFile)) {
                                // 如果不可写，使用应用私有目录作为备用路径
                                path = getPrivateStoragePath();
                                // 更新UI
                                savePathText.setText(path);
                                saveStorageSettings(path);
                                Toast.makeText(requireContext(),
                                        R.string.storage_path_fallback_private,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // 更新UI
                                savePathText.setText(path);
                                saveStorageSettings(path);
                                Toast.makeText(requireContext(),
                                        getString(R.string.storage_path_selected, path),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.e(TAG, "Error handling directory selection: " + e.getMessage());

                        // 使用应用私有目录作为备用路径
                        String privatePath = getPrivateStoragePath();
                        savePathText.setText(privatePath);
                        saveStorageSettings(privatePath);
                        Toast.makeText(requireContext(),
                                R.string.storage_path_default_used,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 处理权限请求结果，根据返回结果决定是否继续逻辑处理
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled. A grant runs the same probe as the pre-Android 10
        // click branch. A denial shows a toast and, when the system will no longer show a
        // rationale, offers the settings page.
        if (requestCode == REQUEST_CODE_PERMISSION)
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                // 权限已授予，设置目录
            ) {
                String path = findWritableLogDirectory();
                savePathText.setText(path);
                saveStorageSettings(path);
            } else {
                // 权限被拒绝
                Toast.makeText(requireContext(), R.string.storage_permission_denied, Toast.LENGTH_SHORT).show();

                // 检查是否永久拒绝
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    // 永久拒绝，显示设置对话框
                    showStoragePermissionSettingsDialog();
            }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 从 URI 获取实际路径
    private String getPathFromUri(Uri uri) {
        // Turns a document tree URI into a file system path. On Android 11 and later
        // "/tree/primary:Documents/RTK" splits at the colon into "/tree/primary" and
        // "Documents/RTK", and the volume id "primary" maps to the external storage root, so the
        // result is that root plus "/Documents/RTK". Unknown volumes, non-directories, unmatched
        // shapes and any exception all give the private storage path.
        if (uri == null) return "";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用 DocumentFile 处理
                DocumentFile dir = DocumentFile.fromTreeUri(requireContext(), uri);
                // Only a tree that resolves to a directory is mapped; anything else falls through
                // to the private path at the end.
                if (dir != null && dir.isDirectory()) {
                    // 获取真实路径
                    String path = uri.getPath();
                    // 处理 URI 格式
                    if (path != null && path.contains(":")) {
                        // 提取路径部分，构建完整路径
                        String[] parts = path.split(":");
                        String relativePath = parts[1];
                        // The volume id is the text between the last slash and the colon,
                        // "primary" in the example above.
                        String volumeId = parts[0].substring(parts[0].lastIndexOf('/') + 1);
                        File volumeRoot = getVolumeRoot(requireContext(), volumeId);
                        if (volumeRoot == null) return getPrivateStoragePath();
                        return new File(volumeRoot, relativePath).getAbsolutePath();
                    }
                    // A path without a colon is returned unchanged.
                    return path != null ? path : "";
                }
            } else {
                // Android 10 及以下使用不同的方法
                String path = uri.getPath();
                // Before Android 11 the "/tree/" prefix is removed and the rest is read as
                // "<volume>:<relative path>".
                if (path != null && path.startsWith("/tree/")) {
                    path = path.replace("/tree/", "");
                    // Only the primary volume maps onto external storage here.
                    if (path.contains(":") && !path.regionMatches(true, 0, "primary:", 0, 8)) {
                        return getPrivateStoragePath();
                    }
                    // 移除可能的前缀
                    String relativePath = path.contains(":") ? path.split(":")[1] : path;
                    // 构建完整路径
                    return new File(Environment.getExternalStorageDirectory(),
                            relativePath).getAbsolutePath();
                }
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Error parsing URI: " + e.getMessage());

            // 返回应用私有目录作为备用
            return getPrivateStoragePath();
        }

        // 如果无法获取路径，使用应用私有目录
        return getPrivateStoragePath();
    }

    // Returns the root directory of the storage volume with the given id, or null if not found.
    static File getVolumeRoot(Context context, String volumeId) {
        // "primary", in any letter case, is the shared external storage. Other ids are compared,
        // ignoring case, with each volume's UUID, which needs Android 11 for
        // StorageVolume.getDirectory; earlier releases and unmatched ids give null.
        if ("primary".equalsIgnoreCase(volumeId)) return Environment.getExternalStorageDirectory();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager == null) return null;
        for (StorageVolume volume : storageManager.getStorageVolumes())
            if (volumeId.equalsIgnoreCase(volume.getUuid())) return volume.getDirectory();
        return null;
    }

    // Maps "<...>/<volume id>:<relative path>" under the root of that volume, or gives null when
    // the volume is not found. The path must contain a colon.
    static File resolveVolumePath(Context context, String path) {
        // Example: "/tree/primary:Logs/gnss" has its colon at index 13 and the last slash before
        // it at index 5. The volume id is therefore "primary", and the result is the external
        // storage root plus "Logs/gnss". With no slash before the colon, lastIndexOf gives -1 and
        // the id starts at index 0.
        int colon = path.indexOf(':');
        File volumeRoot = getVolumeRoot(context, path.substring(path.lastIndexOf('/', colon) + 1, colon));
        return volumeRoot != null ? new File(volumeRoot, path.substring(colon + 1)) : null;
    }

    // 保存存储设置
    private void saveStorageSettings(String path) {
        // Stores the normalized path together with the current logging switches, so a directory
        // change also saves save_log and, when that switch exists, log4j_file_enabled.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("save_log_path", normalizeStorageRootPath(path));
        editor.putBoolean("save_log", saveLogSwitch.isChecked());
        if (log4jFileSwitch != null) {
            editor.putBoolean("log4j_file_enabled", log4jFileSwitch.isChecked());
        }
        editor.apply();
    }

    // find writable log directory
    private String findWritableLogDirectory() {
        // Probes each external media directory by writing "raw/test.txt" beneath it and returns
        // the first root that accepts the write. The "raw" folder created by the probe is kept.
        // When no root accepts, the private path is returned, which is the first non-null media
        // directory even though its probe failed.
        AppLogger.d(TAG, "findWritableLogDirectory()");
        File[] mediaDirs = requireContext().getExternalMediaDirs();
        if (mediaDirs != null) {
            for (File dir : mediaDirs) {
                if (dir == null) continue;
                String rootPath = dir.getAbsolutePath();
                AppLogger.d(TAG, "Storage root path: " + rootPath);

                final String testFile = rootPath + "/raw/test.txt";  // 使用记录记录模块需要写入log文件
                if (writeTesttoFile(testFile)) {
                    AppLogger.d(TAG, "success to write test file");
                    return rootPath;
                } else
                    AppLogger.e(TAG, "failed to write test file on media path");
            }
        }

        return getPrivateStoragePath();
    }

    // 获取应用私有存储路径
    private String getPrivateStoragePath() {
        // Same lookup as getDefaultSavePath: the first non-null media directory, then the external
        // files directory, then an empty string.
        File[] mediaDirs = requireContext().getExternalMediaDirs();
        if (mediaDirs != null)
            for (File dir : mediaDirs)
                if (dir != null)
                    return dir.getAbsolutePath();

        File externalDir = requireContext().getExternalFilesDir(null);
        return externalDir != null ? externalDir.getAbsolutePath() : "";
    }

    private String normalizeStorageRootPath(String path) {
        // Null or blank input gives the default save path. Otherwise the trimmed path loses one
        // trailing folder named RTKData, raw, log or trace, ignoring case, so ".../app/Raw"
        // becomes ".../app". Only one level is removed, so ".../raw/log" becomes ".../raw", and a
        // name with no parent is kept as it is.
        if (path == null || path.trim().isEmpty()) return getDefaultSavePath();

        java.io.File dir = new java.io.File(path.trim());
        String name = dir.getName();
        if ("RTKData".equalsIgnoreCase(name) || "raw".equalsIgnoreCase(name)
                || "log".equalsIgnoreCase(name) || "trace".equalsIgnoreCase(name)) {
            java.io.File parent = dir.getParentFile();
            if (parent != null) return parent.getAbsolutePath();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns true only if the file could be created, written and flushed. Missing parent folders
     * are created and kept. The test file is deleted whenever this method created it, including
     * after failures; an existing file of that name is left untouched and a temporary file beside
     * it is probed instead.
     * A failure to close or delete is logged and does not change the result. Null or empty input
     * returns false.
     */
    private boolean writeTesttoFile(String filePathName) {
        AppLogger.d(TAG, "writeTesttoFile()");
        // 参数校验
        if (filePathName == null || filePathName.isEmpty()) {
            AppLogger.e(TAG, "filePathName is null or empty");
            return false;
        }

        File testFile = null;
        boolean created = false;
        BufferedWriter bw = null;
        FileWriter fw = null;

        try {
            // 创建目标文件
            testFile = new File(filePathName);
            // 自动创建父目录（如果不存在）
            File parentDir = testFile.getParentFile();
            // A parent that cannot be created ends the probe with false before anything exists
            // that would need cleaning up.
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    AppLogger.e(TAG, "create parent directory failed");
                    return false;
                }
            }

            // 检查父目录是否可写
            if (parentDir != null && !parentDir.canWrite()) {
                AppLogger.e(TAG, "directory is not writable");
                return false;
            }

            // 创建文件（如果不存在）
            if (testFile.exists()) {
                testFile = File.createTempFile("test", ".txt", parentDir);
            } else if (!testFile.createNewFile()) {
                AppLogger.e(TAG, "create file failed");
                return false;
            }
            // From here on the finally block deletes testFile, which now points at whichever file
            // this method created.
            created = true;
            // 记录文件路径
            AppLogger.d(TAG, "writeTesttoFile(): file created, file path: " + filePathName);

            // 使用FileWriter（追加模式）
            fw = new FileWriter(testFile, true);
            bw = new BufferedWriter(fw);

            // 写入测试内容
            bw.write("test");
            bw.newLine(); // 使用平台相关的换行符
            bw.flush(); // 确保写入磁盘

            // The finally block still runs after this return, closing the writers and deleting the
            // probe file.
            return true;

        } catch (IOException e) {
            AppLogger.e(TAG, "write file failed: " + e.getMessage());
            return false;
        } finally { // 关闭IO流
            try {
                // Closing the BufferedWriter also closes the FileWriter beneath it, so the second
                // close finds it already closed.
                if (bw != null) bw.close();
                if (fw != null) fw.close();
            } catch (IOException e) {
                AppLogger.e(TAG, "close file stream failed: " + e.getMessage());
            } // 删除测试文件
            if (created && testFile.exists())
                if (!testFile.delete())
                    AppLogger.w(TAG, "delete test file failed");
                else
                    AppLogger.d(TAG, "test file deleted");

        }
    }

    /**
     * Loads the GNSS page. When nothing is stored, the debug stream field defaults to the hint
     * string. Whether the field can be edited follows both the debug switch and the connection
     * state, through updateGnssDebugControls.
     */
    private void setupGnssSettings(View view) {
        mockLocationSwitch = view.findViewById(R.id.mock_location_switch);
        gnssAutoConfigSwitch = view.findViewById(R.id.gnss_auto_config_switch);
        gnssDebugModeSwitch = view.findViewById(R.id.gnss_debug_mode_switch);
        gnssDebugStreamEdit = view.findViewById(R.id.gnss_debug_stream_edit);

        mockLocationSwitch.setChecked(prefs.getBoolean("mock_location", false));
        gnssAutoConfigSwitch.setChecked(prefs.getBoolean("gnss_auto_config", false));
        gnssDebugModeSwitch.setChecked(prefs.getBoolean("gnss_debug_mode", false));
        gnssDebugStreamEdit.setText(prefs.getString("gnss_debug_stream", getString(R.string.gnss_debug_stream_hint)));
        updateGnssDebugControls();

        mockLocationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("mock_location", isChecked).apply();
            // When bound, the service applies the new preference at once and its result is shown
            // as a toast; when unbound, only the preference is stored.
            if (serialService != null) {
                showMockLocationPreferenceResult(serialService.refreshMockLocationPreference());
            }
        });

        gnssAutoConfigSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("gnss_auto_config", isChecked).apply();
        });
        gnssDebugModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("gnss_debug_mode", isChecked).apply();
            updateGnssDebugControls();
        });
        // Each edit stores the trimmed text at once; saveAllSettings stores the same trimmed value
        // again.
        gnssDebugStreamEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                prefs.edit().putString("gnss_debug_stream", s.toString().trim()).apply();
            }
        });
    }

    private void updateGnssDebugControls() {
        // Guards calls made before the GNSS page has been set up.
        if (gnssDebugModeSwitch == null || gnssDebugStreamEdit == null) return;
        // The field can be edited only when debug mode is on and no device is connected; otherwise
        // it is dimmed to half opacity and cannot take focus.
        boolean enabled = gnssDebugModeSwitch.isChecked() && !isDeviceConnected();
        gnssDebugStreamEdit.setEnabled(enabled);
        gnssDebugStreamEdit.setFocusable(enabled);
        gnssDebugStreamEdit.setFocusableInTouchMode(enabled);
        gnssDebugStreamEdit.setClickable(enabled);
        gnssDebugStreamEdit.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Loads the PPP page. Missing option defaults are filled in first, then the mode, trace level
     * and model option labels are set. It ends with updatePppControlsState so the connection lock
     * applies at once.
     */
    private void setupPppSettings(View view) {
        pppSettingsView = view;

        pppOptionIonooptValue = view.findViewById(R.id.ppp_option_ionoopt_value);

        // Initialize PPP option views
        pppOptionTropoptValue = view.findViewById(R.id.ppp_option_tropopt_value);

        pppOptionEphoptValue = view.findViewById(R.id.ppp_option_ephopt_value);
        pppPmodeValue = view.findViewById(R.id.ppp_pmode_value);
        pppTraceLevelValue = view.findViewById(R.id.ppp_trace_level_value);

        pppEnableCheckbox = view.findViewById(R.id.ppp_enable_checkbox);
        pppSupportMa10pCheckbox = view.findViewById(R.id.ppp_support_ma10p_checkbox);
        pppSupportMa10pRow = view.findViewById(R.id.ppp_support_ma10p_row);

        // Register PPP default preferences
        boolean modelOptionsStored = prefs.contains("ppp_option_ionoopt")
                && prefs.contains("ppp_option_tropopt") && prefs.contains("ppp_option_ephopt");
        // Only missing keys get a default. apply updates the in-memory preferences at once, so the
        // reads below already see these values.
        SharedPreferences.Editor defaultsEditor = prefs.edit();
        if (!prefs.contains("ppp_option_ionoopt")) {
            defaultsEditor.putInt("ppp_option_ionoopt", 4);   //ionoopt=4
        }
        if (!prefs.contains("ppp_option_tropopt")) {
            defaultsEditor.putInt("ppp_option_tropopt", 3);   //tropopt=3
        }
        if (!prefs.contains("ppp_option_ephopt")) {
            defaultsEditor.putInt("ppp_option_ephopt", 0);    //ephopt=0
        }
        if (!prefs.contains("ppp_trace_level")) {
            defaultsEditor.putInt("ppp_trace_level", 1);      //trace=1
        }
        defaultsEditor.apply();

        if (pppSupportMa10pCheckbox != null) {
            // The checkbox writes support_ma10p and dual_serial_enabled together with the same
            // value. saveAllSettings does the same, so the two keys stay equal.
            boolean ma10pSupported = prefs.getBoolean("support_ma10p", false);
            pppSupportMa10pCheckbox.setChecked(ma10pSupported);
            pppSupportMa10pCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                    prefs.edit()
                            .putBoolean("support_ma10p", isChecked)
                            .putBoolean("dual_serial_enabled", isChecked)
                            .apply());
        }

        boolean pppEnabled = prefs.getBoolean("ppp_enabled", false);
        pppEnableCheckbox.setChecked(pppEnabled);
        // Enabled here unconditionally; the updatePppControlsState call at the end disables it
        // again while a device is connected.
        pppEnableCheckbox.setEnabled(true);
        setAllPppOptionsEnabled(view, pppEnabled);

        pppEnableCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The refresh re-reads ppp_enabled, which apply has already updated in memory. It then
            // shows or hides the MA10P row and enables or disables the options.
            prefs.edit().putBoolean("ppp_enabled", isChecked).apply();
            updatePppControlsState();
        });

        // Setup PPP-Mode spinner
        int pmode = prefs.getInt("ppp_pmode", Constants.DEFAULT_PPP_PMODE);
        selectedPppModeValue = pmode;
        // When any of ppp_option_ionoopt, ppp_option_tropopt and ppp_option_ephopt was not yet
        // stored, they are set from the mode's presets; otherwise values picked earlier in the
        // option dialogs are kept. The labels below are read after this.
        if (!modelOptionsStored) syncPppModelOptionsWithMode(pmode);
        // An unknown stored mode maps to the first list entry for display only; the stored value
        // is not changed.
        int pmodeIndex = getPmodeIndex(pmode);
        pppPmodeValue.setText(getArrayValue(R.array.ppp_pmode_list, pmodeIndex));
        pppPmodeValue.setOnClickListener(v -> showPmodeSigDialog(pppPmodeValue));

        // Setup Trace level spinner
        pppTraceLevelValue.setText(getArrayValue(R.array.ppp_trace_levels, prefs.getInt("ppp_trace_level", 1)));
        pppTraceLevelValue.setOnClickListener(v ->
            showPppSigDialog(R.array.ppp_trace_levels, "ppp_trace_level", pppTraceLevelValue));

        // ionoopt is stored as an rtklib value rather than a position, so it goes through
        // toIonoOptionIndex. The troposphere and ephemeris options are stored as positions.
        pppOptionIonooptValue.setText(getArrayValue(R.array.ppp_option_ionoopt,
                toIonoOptionIndex(prefs.getInt("ppp_option_ionoopt", 4))));
        pppOptionTropoptValue.setText(getArrayValue(R.array.ppp_option_tropopt, prefs.getInt("ppp_option_tropopt", 3)));
        pppOptionEphoptValue.setText(getArrayValue(R.array.ppp_option_ephopt, prefs.getInt("ppp_option_ephopt", 0)));

        pppOptionIonooptValue.setOnClickListener(v -> showIonoOptionDialog(pppOptionIonooptValue));
        pppOptionTropoptValue.setOnClickListener(v ->
            showPppSigDialog(R.array.ppp_option_tropopt, "ppp_option_tropopt", pppOptionTropoptValue));
        pppOptionEphoptValue.setOnClickListener(v ->
            showPppSigDialog(R.array.ppp_option_ephopt, "ppp_option_ephopt", pppOptionEphoptValue));
        updatePppControlsState();
    }

    /**
     * ppp_pmode_val and ppp_pmode_list are parallel arrays, so the position found here for a
     * stored value is also the position of its label.
     */
    private int getPmodeIndex(int pmodeValue) {
        int[] pmodeValues = getResources().getIntArray(R.array.ppp_pmode_val);
        for (int i = 0; i < pmodeValues.length; i++)
            if (pmodeValues[i] == pmodeValue) return i;

        return 0; // Default to first option
    }

    private int getPmodeValue(int index) {
        int[] pmodeValues = getResources().getIntArray(R.array.ppp_pmode_val);
        return pmodeValues[index];
    }

    /**
     * Opens the mode picker at the stored mode's position. A choice stores the mode value, not its
     * position, and updates selectedPppModeValue for the batch save. It then calls
     * syncPppModelOptionsWithMode, which replaces any earlier ionosphere, troposphere and
     * ephemeris choices with the mode's presets.
     */
    private void showPmodeSigDialog(TextView targetTextView) {
        String[] options = getResources().getStringArray(R.array.ppp_pmode_list);
        int[] pmodeValues = getResources().getIntArray(R.array.ppp_pmode_val);
        int savedPmode = prefs.getInt("ppp_pmode", Constants.DEFAULT_PPP_PMODE);
        int currentIndex = getPmodeIndex(savedPmode);

        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
            requireContext(),
            getString(R.string.select_option),
            options,
            currentIndex,
            false,
            new CustomSpinnerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String selectedValue) {
                    int pmodeValue = pmodeValues[position];
                    selectedPppModeValue = pmodeValue;
                        prefs.edit().putInt("ppp_pmode", pmodeValue).apply();
                        syncPppModelOptionsWithMode(pmodeValue);
                        targetTextView.setText(selectedValue);
                    }

                    @Override
                    public void onCustomValueSelected(String customValue) {
                    }
                }
        );
        dialog.show();
    }

    /** Rewrites the k= and x= entries of the runtime rtk.ini, adding them at the top when missing. */
    private void applyClasConfigToRuntimeIni(String ssrFileName, int corrMaskGps, boolean hasMa10p) {
        File runtimeIni = new File(requireContext().getFilesDir(), "rtk.ini");
        if (!runtimeIni.exists()) {
            if (hasMa10p) {
                Toast.makeText(requireContext(), "rtk.ini not found in files directory", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        List<String> lines = new ArrayList<>();
        boolean ssrReplaced = false;
        boolean maskReplaced = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(runtimeIni))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (!ssrReplaced && trimmed.startsWith("k=")) {
                    lines.add("k=" + ssrFileName);
                    ssrReplaced = true;
                } else if (!maskReplaced && trimmed.startsWith("x=")) {
                    lines.add("x=" + corrMaskGps);
                    maskReplaced = true;
                } else {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to read runtime rtk.ini", e);
            if (hasMa10p) {
                Toast.makeText(requireContext(), "Failed to read rtk.ini", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (!ssrReplaced) lines.add(0, "k=" + ssrFileName);
        if (!maskReplaced) lines.add(0, "x=" + corrMaskGps);

        File tempFile = new File(runtimeIni.getParentFile(), runtimeIni.getName() + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile, false))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
            writer.flush();
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to write runtime rtk.ini temp file", e);
            if (tempFile.exists()) tempFile.delete();
            if (hasMa10p) {
                Toast.makeText(requireContext(), "Failed to update rtk.ini", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (runtimeIni.exists() && !runtimeIni.delete()) {
            AppLogger.w(TAG, "Failed to replace runtime rtk.ini");
        }
        if (!tempFile.renameTo(runtimeIni)) {
            AppLogger.e(TAG, "Failed to finalize runtime rtk.ini update");
            if (hasMa10p) {
                Toast.makeText(requireContext(), "Failed to finalize rtk.ini update", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // When both this and onPause run, two batch saves are posted, and both read the same
        // widget fields.
        saveAllSettings();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * 在 onDestroyView() 和 onPause() 中批量保存
     */
    private void saveAllSettings() {
        // Check if fragment is attached before accessing UI components; a page being removed
        // from the drawer is no longer added but still attached, and its fields are saved.
        if (getActivity() == null) {
            AppLogger.w(TAG, "saveAllSettings: Fragment not attached, skipping save");
            return;
        }
        
        // The save is posted, not run inline, so it executes after onPause or onDestroyView has
        // returned. The fields still hold the old views, so the last values shown on screen are
        // written even while the view hierarchy is being torn down. The attach check above is
        // made when posting, not when the runnable runs.
        mainHandler.post(() -> { // Ensure we're on the main thread
            try {
                // All values go into one editor that is applied at the end. If parseInt throws,
                // for example on BLE timeout text that is not an integer, apply is never reached
                // and nothing from this batch is stored. Keys already written by listeners are not
                // affected.
                SharedPreferences.Editor editor = prefs.edit();

                // The baud label holds the last stored or chosen number, so it is parsed back
                // rather than read from preferences.
                int baudRate = Integer.parseInt(baudRateValue.getText().toString());
                editor.putInt("baud_rate", baudRate);

                editor.putBoolean("forward_only", forwardOnlySwitch.isChecked());
                editor.putBoolean("receive_text_show", receiveTextSwitch.isChecked());
                editor.putBoolean("save_log", saveLogSwitch.isChecked());
                if (recordRawDataWithTagSwitch != null) {
                    editor.putBoolean("record_raw_data_with_tag", recordRawDataWithTagSwitch.isChecked());
                }
                if (log4jFileSwitch != null) {
                    editor.putBoolean("log4j_file_enabled", log4jFileSwitch.isChecked());
                }
                String bleTimeoutText = bleConnectTimeoutEdit.getText().toString().trim();
                // Empty input gives 3 seconds, and anything else is raised to at least 1, so "0"
                // is stored as 1.
                int bleTimeoutSec = bleTimeoutText.isEmpty() ? 3 : Math.max(1, Integer.parseInt(bleTimeoutText));
                editor.putInt("ble_connect_timeout_sec", bleTimeoutSec);
                int bleCmdDelay = Constants.DEFAULT_BLE_CMD_DELAY_MS;
                if (bleCmdDelayEdit != null) {
                    String delayText = bleCmdDelayEdit.getText().toString().trim();
                    // Empty input gives the default delay, and values below 100 ms are raised to
                    // 100, so "40" is stored as 100.
                    bleCmdDelay = delayText.isEmpty() ? Constants.DEFAULT_BLE_CMD_DELAY_MS : Math.max(100, Integer.parseInt(delayText));
                }
                int bleCmdRetry = Constants.DEFAULT_BLE_CMD_RETRY_COUNT;
                if (bleCmdRetryEdit != null) {
                    String retryText = bleCmdRetryEdit.getText().toString().trim();
                    // Empty input gives the default retry count, and negative counts become 0.
                    bleCmdRetry = retryText.isEmpty() ? Constants.DEFAULT_BLE_CMD_RETRY_COUNT : Math.max(0, Integer.parseInt(retryText));
                }
                editor.putInt("ble_cmd_delay_ms", bleCmdDelay);
                editor.putInt("ble_cmd_retry_count", bleCmdRetry);
                // These readers catch their own parse errors and fall back to defaults or stored
                // values, so they cannot abort the batch.
                editor.putFloat("map_startup_zoom", readMapStartupZoom());
                editor.putInt("qgis_average_min_samples", readQgisAverageMinSamples());
                editor.putString("map_base_layer", readMapBaseLayerValue());
                editor.putString("google_map_type", readGoogleMapTypeValue());
                // The path is taken from the label as shown, without the normalization that
                // saveStorageSettings applies.
                editor.putString("save_log_path", savePathText.getText().toString());

                // 保存PPP设置
                editor.putBoolean("ppp_enabled", pppEnableCheckbox.isChecked());
                // The mode comes from the field, because the label only holds the mode's display
                // name.
                editor.putInt("ppp_pmode", selectedPppModeValue);
                if (pppSupportMa10pCheckbox != null) {
                    boolean ma10pEnabled = pppSupportMa10pCheckbox.isChecked();
                    editor.putBoolean("support_ma10p", ma10pEnabled);
                    editor.putBoolean("dual_serial_enabled", ma10pEnabled);
                }

                editor.putBoolean("mock_location", mockLocationSwitch.isChecked());

                editor.putBoolean("gnss_auto_config", gnssAutoConfigSwitch.isChecked());
                editor.putBoolean("gnss_debug_mode", gnssDebugModeSwitch.isChecked());
                editor.putString("gnss_debug_stream", gnssDebugStreamEdit.getText().toString().trim());

                editor.apply();

            } catch (NumberFormatException e) {
                AppLogger.e(TAG, "saveAllSettings(): " + e.getMessage());
            }
        });
    }

    /**
     * Empty or unparsable text gives the default zoom. Parsed values are clamped to 0–29, so "35"
     * becomes 29 and "-2" becomes 0.
     */
    private float readMapStartupZoom() {
        if (mapStartupZoomEdit == null) return Constants.DEFAULT_MAP_STARTUP_ZOOM;
        String value = mapStartupZoomEdit.getText().toString().trim();
        if (value.isEmpty()) return Constants.DEFAULT_MAP_STARTUP_ZOOM;
        try {
            float zoom = Float.parseFloat(value);
            if (zoom < 0f) return 0f;
            if (zoom > 29f) return 29f;
            return zoom;
        } catch (NumberFormatException ignored) {
            return Constants.DEFAULT_MAP_STARTUP_ZOOM;
        }
    }

    /**
     * Positions 0 to 2 map to OSM, GRID and GOOGLE, in the same order as setupMapBaseLayerSpinner.
     * A position outside that range, such as -1 when nothing is selected, keeps the stored value.
     */
    private String readMapBaseLayerValue() {
        String[] values = new String[]{"OSM", "GRID", "GOOGLE"};
        if (mapBaseLayerSpinner == null) return values[0];
        int position = mapBaseLayerSpinner.getSelectedItemPosition();
        if (position >= 0 && position < values.length) return values[position];
        return prefs.getString("map_base_layer", "OSM");
    }

    /**
     * Wires the maps page. The geoid manager must exist before setupGeoidModelSpinner runs,
     * because that method returns early without it. The zoom and sample-count fields are stored
     * only by the batch save, while the spinners and the position card switch store on change.
     */
    private void setupMapsSettings(View view) {
        mapStartupZoomEdit = view.findViewById(R.id.map_startup_zoom_value);
        mapBaseLayerSpinner = view.findViewById(R.id.map_base_layer_spinner);
        googleMapTypeSpinner = view.findViewById(R.id.google_map_type_spinner);
        mapHeightReferenceSpinner = view.findViewById(R.id.map_height_reference_spinner);
        unitLengthSpinner = view.findViewById(R.id.unit_length_spinner);
        unitAreaSpinner = view.findViewById(R.id.unit_area_spinner);
        unitElevationSpinner = view.findViewById(R.id.unit_elevation_spinner);
        unitCoordinateSpinner = view.findViewById(R.id.unit_coordinate_spinner);
        unitSpeedSpinner = view.findViewById(R.id.unit_speed_spinner);
        googleMapTypeRow = view.findViewById(R.id.google_map_type_row);
        qgisAverageMinSamplesEdit = view.findViewById(R.id.qgis_average_min_samples_value);
        geoidModelSpinner = view.findViewById(R.id.geoid_model_spinner);
        Button geoidImportButton = view.findViewById(R.id.geoid_import_button);
        mapShowPositionCardSwitch = view.findViewById(R.id.map_show_position_card_switch);

        mapStartupZoomEdit.setText(formatZoomValue(prefs.getFloat("map_startup_zoom", Constants.DEFAULT_MAP_STARTUP_ZOOM)));
        qgisAverageMinSamplesEdit.setText(
                String.valueOf(prefs.getInt("qgis_average_min_samples", Constants.DEFAULT_QGIS_AVERAGE_MIN_SAMPLES)));
        setupMapBaseLayerSpinner();
        setupGoogleMapTypeSpinner();
        setupMapHeightReferenceSpinner();
        setupUnitSpinners();
        geoidModelManager = new com.dravenix.rtk.bridge.project.GeoidModelManager(requireContext());
        setupGeoidModelSpinner();
        geoidImportButton.setOnClickListener(v ->
                geoidImportLauncher.launch(new String[]{"*/*"}));

        mapShowPositionCardSwitch.setChecked(prefs.getBoolean("map_show_position_card", true));
        mapShowPositionCardSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean("map_show_position_card", isChecked).apply());
    }

    private EditText mapStartupZoomEdit;
    private Spinner mapBaseLayerSpinner;
    private Spinner googleMapTypeSpinner;
    private Spinner mapHeightReferenceSpinner;
    private Spinner unitLengthSpinner;
    private Spinner unitAreaSpinner;
    private Spinner unitElevationSpinner;
    private Spinner unitCoordinateSpinner;
    private Spinner unitSpeedSpinner;
    private LinearLayout googleMapTypeRow;
    private EditText qgisAverageMinSamplesEdit;
    private Switch mapShowPositionCardSwitch;
    private com.dravenix.rtk.bridge.project.GeoidModelManager geoidModelManager;
    private Spinner geoidModelSpinner;
    /**
     * Registered as a field initializer, so the registration exists before the fragment is
     * created, as registerForActivityResult needs. A cancelled pick delivers null.
     */
    private final ActivityResultLauncher<String[]> geoidImportLauncher =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.OpenDocument(),
                    this::handleGeoidFilePicked);

    /**
     * Rebuilds the spinner from the manager's list of available grids. A stored selection that is
     * missing from the list shows the first grid. Choosing an item stores its name through the
     * manager. It is called again after an import so the new grid appears.
     */
    private void setupGeoidModelSpinner() {
        if (geoidModelSpinner == null || geoidModelManager == null) return;
        java.util.List<String> grids = geoidModelManager.listAvailableGrids();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, grids);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        geoidModelSpinner.setAdapter(adapter);

        String selected = geoidModelManager.getSelectedGridName();
        int selectedIndex = grids.indexOf(selected);
        geoidModelSpinner.setSelection(selectedIndex < 0 ? 0 : selectedIndex, false);
        geoidModelSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View v, int pos, long id) {
                if (pos >= 0 && pos < grids.size()) {
                    geoidModelManager.setSelectedGridName(grids.get(pos));
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /**
     * The import is named after the document's display name, or "imported_<millis>.gtx" when none
     * is available, and the manager copies it. A null result means the import failed. On success
     * the new grid becomes the selection and the spinner is rebuilt to include it.
     */
    private void handleGeoidFilePicked(Uri uri) {
        if (uri == null || geoidModelManager == null) return;
        String displayName = queryDisplayName(uri);
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = "imported_" + System.currentTimeMillis() + ".gtx";
        }
        String resolvedName = geoidModelManager.importGrid(uri, displayName);
        if (resolvedName == null) {
            Toast.makeText(requireContext(), R.string.geoid_import_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        geoidModelManager.setSelectedGridName(resolvedName);
        setupGeoidModelSpinner();
        Toast.makeText(requireContext(), getString(R.string.geoid_import_success, resolvedName),
                Toast.LENGTH_SHORT).show();
    }

    private String queryDisplayName(Uri uri) {
        // Reads OpenableColumns.DISPLAY_NAME from the first row of the provider's result. A
        // missing cursor, an empty result, a missing column or any exception yields null, and
        // try-with-resources closes the cursor.
        try (android.database.Cursor cursor = requireContext().getContentResolver().query(
                uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "Failed to query display name for " + uri, e);
        }
        return null;
    }
    /**
     * Empty or unparsable text gives the default. Parsed counts are clamped to 1–100, so "0"
     * becomes 1 and "250" becomes 100.
     */
    private int readQgisAverageMinSamples() {
        if (qgisAverageMinSamplesEdit == null) {
            return Constants.DEFAULT_QGIS_AVERAGE_MIN_SAMPLES;
        }
        String value = qgisAverageMinSamplesEdit.getText().toString().trim();
        if (value.isEmpty()) {
            return Constants.DEFAULT_QGIS_AVERAGE_MIN_SAMPLES;
        }
        try {
            int samples = Integer.parseInt(value);
            return Math.max(1, Math.min(100, samples));
        } catch (NumberFormatException ignored) {
            return Constants.DEFAULT_QGIS_AVERAGE_MIN_SAMPLES;
        }
    }

    /**
     * The stored string is matched against OSM, GRID and GOOGLE to choose the position, and
     * unknown values show OSM. The Google map type row is shown or hidden here and again on each
     * selection.
     */
    private void setupMapBaseLayerSpinner() {
        if (mapBaseLayerSpinner == null) return;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.map_base_layer_options,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapBaseLayerSpinner.setAdapter(adapter);

        String[] baseLayerValues = new String[]{"OSM", "GRID", "GOOGLE"};
        String saved = prefs.getString("map_base_layer", "OSM");
        int selected = 0;
        for (int i = 0; i < baseLayerValues.length; i++) {
            if (baseLayerValues[i].equals(saved)) {
                selected = i;
                break;
            }
        }
        mapBaseLayerSpinner.setSelection(selected, false);

        mapBaseLayerSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= 0 && pos < baseLayerValues.length) {
                    prefs.edit().putString("map_base_layer", baseLayerValues[pos]).apply();
                    updateGoogleMapTypeVisibility(baseLayerValues[pos]);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        updateGoogleMapTypeVisibility(baseLayerValues[selected]);
    }

    /**
     * Same scheme as readMapBaseLayerValue, with DEFAULT and SATELLITE at positions 0 and 1.
     */
    private String readGoogleMapTypeValue() {
        String[] values = new String[]{"DEFAULT", "SATELLITE"};
        if (googleMapTypeSpinner == null) return values[0];
        int position = googleMapTypeSpinner.getSelectedItemPosition();
        if (position >= 0 && position < values.length) return values[position];
        return prefs.getString("google_map_type", values[0]);
    }

    private void setupGoogleMapTypeSpinner() {
        if (googleMapTypeSpinner == null) return;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.google_map_type_options,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        googleMapTypeSpinner.setAdapter(adapter);

        String[] values = new String[]{"DEFAULT", "SATELLITE"};
        String saved = prefs.getString("google_map_type", values[0]);
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(saved)) {
                selected = i;
                break;
            }
        }
        googleMapTypeSpinner.setSelection(selected, false);
        googleMapTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= 0 && pos < values.length) {
                    prefs.edit().putString("google_map_type", values[pos]).apply();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only the exact string "ORTHOMETRIC" selects the second entry; any other stored value shows
     * ELLIPSOIDAL.
     */
    private void setupMapHeightReferenceSpinner() {
        if (mapHeightReferenceSpinner == null) return;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.map_height_reference_options,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapHeightReferenceSpinner.setAdapter(adapter);

        String[] values = new String[]{"ELLIPSOIDAL", "ORTHOMETRIC"};
        String saved = prefs.getString("map_height_reference", "ELLIPSOIDAL");
        int selected = "ORTHOMETRIC".equals(saved) ? 1 : 0;
        mapHeightReferenceSpinner.setSelection(selected, false);
        mapHeightReferenceSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= 0 && pos < values.length) {
                    prefs.edit().putString("map_height_reference", values[pos]).apply();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    private void setupUnitSpinners() {
        // Each values array must follow the order of the entries in its resource array, because
        // spinner positions index into it to pick the stored string.
        setupPreferenceSpinner(unitLengthSpinner, R.array.unit_length_options,
                "unit_length",
                new String[]{"METRIC", "IMPERIAL"},
                "METRIC");
        setupPreferenceSpinner(unitAreaSpinner, R.array.unit_area_options,
                "unit_area",
                new String[]{"SQUARE_METERS",
                        "SQUARE_KILOMETERS",
                        "HECTARES",
                        "SQUARE_FEET",
                        "ACRES"},
                "SQUARE_METERS");
        setupPreferenceSpinner(unitElevationSpinner, R.array.unit_elevation_options,
                "unit_elevation",
                new String[]{"METERS", "FEET"},
                "METERS");
        setupPreferenceSpinner(unitCoordinateSpinner, R.array.unit_coordinate_options,
                "unit_coordinates",
                new String[]{"DECIMAL_DEGREES", "DMS"},
                "DECIMAL_DEGREES");
        setupPreferenceSpinner(unitSpeedSpinner, R.array.unit_speed_options,
                "unit_speed",
                new String[]{"MPS", "KPH", "KNOTS", "MPH"},
                "MPS");
    }

    /**
     * Selects the position of the stored string, or 0 when it is not among values. A selection
     * stores values[pos] under key.
     */
    private void setupPreferenceSpinner(Spinner spinner,
                                        int arrayResId,
                                        String key,
                                        String[] values,
                                        String defaultValue) {
        if (spinner == null) return;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(), arrayResId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        String saved = prefs.getString(key, defaultValue);
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(saved)) {
                selected = i;
                break;
            }
        }
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= 0 && pos < values.length) {
                    prefs.edit().putString(key, values[pos]).apply();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    private void updateGoogleMapTypeVisibility(String baseLayer) {
        // The Google map type only applies to the GOOGLE base layer, so its row is hidden for
        // every other layer.
        if (googleMapTypeRow == null) return;
        googleMapTypeRow.setVisibility(
                "GOOGLE".equals(baseLayer)
                        ? View.VISIBLE : View.GONE);
    }

    /**
     * Whole zooms drop the decimal part, so 15.0 shows "15" while 15.5 shows "15.5".
     */
    private String formatZoomValue(float zoom) {
        int rounded = (int) zoom;
        if (zoom == rounded) {
            return String.valueOf(rounded);
        }
        return String.valueOf(zoom);
    }

    /**
     * The stored rate is matched against the presets by its text, and a custom rate that is not in
     * the list gives index -1. Custom entry is allowed; non-numeric custom text only shows a toast
     * and leaves the stored rate unchanged.
     */
    private void showBaudRateDialog() {
        String[] baudRates = getResources().getStringArray(R.array.baud_rates);
        int currentBaudRate = prefs.getInt("baud_rate", UsbDeviceBaudRateStore.DEFAULT_SYSTEM_BAUD_RATE);
        int currentIndex = -1;
        for (int i = 0; i < baudRates.length; i++) {
            if (baudRates[i].equals(String.valueOf(currentBaudRate))) {
                currentIndex = i;
                break;
            }
        }

        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
                requireContext(),
                getString(R.string.baud_rate),
                baudRates,
                currentIndex,
                true, // 允许自定义波特率
                new CustomSpinnerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String selectedValue) {
                        // Preset entries come from R.array.baud_rates and are parsed as integers
                        // before being stored.
                        int baudRate = Integer.parseInt(selectedValue);
                        prefs.edit().putInt("baud_rate", baudRate).apply();
                        baudRateValue.setText(selectedValue);
                    }

                    @Override
                    public void onCustomValueSelected(String customValue) {
                        try {
                            int baudRate = Integer.parseInt(customValue);
                            prefs.edit().putInt("baud_rate", baudRate).apply();
                            baudRateValue.setText(customValue);
                        } catch (NumberFormatException e) {
                            Toast.makeText(requireContext(), getString(R.string.invalid_value), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        dialog.show();
    }

    /**
     * The dialog opens at the stored position and stores the chosen position, not the number of
     * bits.
     */
    private void showDataBitsDialog() {
        String[] dataBitsOptions = getResources().getStringArray(R.array.data_bits);
        int currentIndex = prefs.getInt("data_bits", 3);

        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
                requireContext(),
                getString(R.string.data_bits),
                dataBitsOptions,
                currentIndex,
                false,
                new CustomSpinnerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String selectedValue) {
                        prefs.edit().putInt("data_bits", position).apply();
                        dataBitsValue.setText(selectedValue);
                    }

                    @Override
                    public void onCustomValueSelected(String customValue) {
                        // Not used for data bits
                    }
                }
        );
        dialog.show();
    }

    /**
     * Parity is stored as a position in R.array.parity, with the first entry as the default.
     */
    private void showParityDialog() {
        String[] parityOptions = getResources().getStringArray(R.array.parity);
        int currentIndex = prefs.getInt("parity", 0);

        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
                requireContext(),
                getString(R.string.parity),
                parityOptions,
                currentIndex,
                false,
                new CustomSpinnerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String selectedValue) {
                        prefs.edit().putInt("parity", position).apply();
                        parityValue.setText(selectedValue);
                    }

                    @Override
                    public void onCustomValueSelected(String customValue) {
                        // Not used for parity
                    }
                }
        );
        dialog.show();
    }

    /**
     * Stop bits are stored the same way, as a position in R.array.stop_bits.
     */
    private void showStopBitsDialog() {
        String[] stopBitsOptions = getResources().getStringArray(R.array.stop_bits);
        int currentIndex = prefs.getInt("stop_bits", 0);

        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
                requireContext(),
                getString(R.string.stop_bits),
                stopBitsOptions,
                currentIndex,
                false,
                new CustomSpinnerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String selectedValue) {
                        prefs.edit().putInt("stop_bits", position).apply();
                        stopBitsValue.setText(selectedValue);
                    }

                    @Override
                    public void onCustomValueSelected(String customValue) {
                        // Not used for stop bits
                    }
                }
        );
        dialog.show();
    }

    /**
     * Works like the baud dialog: the stored duration is matched by text, custom values are
     * allowed, and non-numeric input shows a toast without storing anything.
     */
    private void showBreakDurationDialog() {
        String[] breakDurationOptions = getResources().getStringArray(R.array.break_duration_ms);
        int currentDuration = prefs.getInt("break_duration", Constants.DEFAULT_BREAK_DURATION);
        int currentIndex = -1;
        for (int i = 0; i < breakDurationOptions.length; i++) {
            if (breakDurationOptions[i].equals(String.valueOf(currentDuration))) {
                currentIndex = i;
                break;
            }
        }

        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
                requireContext(),
                getString(R.string.break_duration),
                breakDurationOptions,
                currentIndex,
                true, // 允许自定义值
                new CustomSpinnerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String selectedValue) {
                        int duration = Integer.parseInt(selectedValue);
                        prefs.edit().putInt("break_duration", duration).apply();
                        breakDurationValue.setText(selectedValue);
                    }

                    @Override
                    public void onCustomValueSelected(String customValue) {
                        try {
                            int duration = Integer.parseInt(customValue);
                            prefs.edit().putInt("break_duration", duration).apply();
                            breakDurationValue.setText(customValue);
                        } catch (NumberFormatException e) {
                            Toast.makeText(requireContext(), getString(R.string.invalid_value), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        dialog.show();
    }

    private void updateNewlineDisplay() {
        String[] newlineNames = getResources().getStringArray(R.array.newline_names);
        if (newlineIndex >= 0)
            newlineValue.setText(newlineNames[newlineIndex]);
        else // handle idx out of array
            newlineValue.setText(newlineNames[0]);
    }

    private void showNewlineDialog() {
        String[] newlineNames = getResources().getStringArray(R.array.newline_names);
        String[] newlineValues = getResources().getStringArray(R.array.newline_values);
        int currentIndex = prefs.getInt("newline_index", 0);
        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
                requireContext(),
                getString(R.string.newline),
                newlineNames,
                currentIndex,
                false,
                new CustomSpinnerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String selectedValue) {
                        newlineIndex = position;
                        newline = newlineValues[position];
                        prefs.edit().putString("newline", newline).apply();
                        prefs.edit().putInt("newline_index", newlineIndex).apply();
                        updateNewlineDisplay();
                    }

                    @Override
                    public void onCustomValueSelected(String customValue) {
                        // Not used for newline
                    }
                }
        );
        dialog.show();
    }

    /**
     * 更新保存日志开关的状态
     */
    public void updateSaveLogSwitch(boolean isChecked) {
        // Lets other code change the save log switch. setChecked fires the switch's listener only
        // when the state actually changes, and that listener then stores save_log together with
        // the path shown.
        if (saveLogSwitch != null)
            saveLogSwitch.setChecked(isChecked);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.title_settings);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The save is posted, so the log line below reads preferences before this batch is
        // applied. The PPP values it prints are the ones the dialogs have already stored.
        saveAllSettings();

        AppLogger.i(TAG, String.format(
            "PPP settings: PPP-mode=%d IONO=%d TROP=%d EPH=%d",
            prefs.getInt("ppp_pmode", Constants.DEFAULT_PPP_PMODE),
            prefs.getInt("ppp_option_ionoopt", 4),
            prefs.getInt("ppp_option_tropopt", 3),
            prefs.getInt("ppp_option_ephopt", 0)));
    }

    private void updatePppControlsState() {
        // Does nothing until setupPppSettings has found the PPP checkbox.
        if (pppEnableCheckbox == null) return;

        boolean pppLocked = serialService != null && serialService.isConnected();
        pppLockedByConnection = pppLocked;

        boolean pppEnabled = prefs.getBoolean("ppp_enabled", false);
        // The checkbox is reset from the stored value. When this runs from the checkbox's own
        // listener the value already matches, so setChecked changes nothing and the listener does
        // not fire again.
        pppEnableCheckbox.setChecked(pppEnabled);
        // While connected, the checkbox is locked and dimmed. The options are enabled only when
        // PPP is on and no device is connected.
        pppEnableCheckbox.setEnabled(!pppLocked);
        pppEnableCheckbox.setAlpha(pppLocked ? 0.5f : 1.0f);
        updatePppSupportMa10pVisibility(pppEnabled);

        if (pppSettingsView != null) {
            setAllPppOptionsEnabled(pppSettingsView, pppEnabled && !pppLocked);
        }
    }

    private boolean isDeviceConnected() {
        return serialService != null && serialService.isConnected();
    }

    /**
     * Every control is looked up by id on each call. An id that a page lacks returns null, which
     * setViewInteractive ignores.
     */
    private void updateSettingsControlsState() {
        boolean connected = isDeviceConnected();
        boolean enabled = !connected;

        if (serialSettingsView != null) {
            setViewInteractive(serialSettingsView.findViewById(R.id.baud_rate_value), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.data_bits_value), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.parity_value), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.stop_bits_value), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.break_duration_value), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.dtr_switch), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.rts_switch), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.filter_ble_name_switch), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.auto_select_ble_switch), enabled);
            setViewInteractive(serialSettingsView.findViewById(R.id.ble_connect_timeout_value), enabled);
        }

        if (miscSettingsView != null) {
            setViewInteractive(miscSettingsView.findViewById(R.id.forward_only_switch), enabled);
            setViewInteractive(miscSettingsView.findViewById(R.id.save_log_switch), enabled);
            setViewInteractive(miscSettingsView.findViewById(R.id.record_raw_data_with_tag_switch), enabled);
            setViewInteractive(miscSettingsView.findViewById(R.id.map_startup_zoom_value), enabled);
            setViewInteractive(miscSettingsView.findViewById(R.id.map_base_layer_spinner), enabled);
            setViewInteractive(miscSettingsView.findViewById(R.id.ble_cmd_delay_value), enabled);
            setViewInteractive(miscSettingsView.findViewById(R.id.ble_cmd_retry_value), enabled);
            setViewInteractive(miscSettingsView.findViewById(R.id.save_path_text), enabled);
        }

        if (gnssSettingsView != null) {
            // Mock location stays interactive regardless of the connection state
            setViewInteractive(gnssSettingsView.findViewById(R.id.mock_location_switch), true);
            setViewInteractive(gnssSettingsView.findViewById(R.id.auto_ntrip_switch), enabled);
            setViewInteractive(gnssSettingsView.findViewById(R.id.gnss_auto_config_switch), enabled);
            setViewInteractive(gnssSettingsView.findViewById(R.id.gnss_debug_mode_switch), enabled);
            // While connected the debug field is locked outright; otherwise
            // updateGnssDebugControls decides from the debug switch.
            if (!enabled) {
                setViewInteractive(gnssSettingsView.findViewById(R.id.gnss_debug_stream_edit), false);
            } else {
                updateGnssDebugControls();
            }
        }
    }

    private void setViewInteractive(View view, boolean enabled) {
        // Disabled views are dimmed to half opacity. Only EditText fields also lose focusability,
        // so their text cannot be edited. Null views are skipped.
        if (view == null) return;
        view.setEnabled(enabled);
        view.setClickable(enabled);
        view.setAlpha(enabled ? 1.0f : 0.5f);
        if (view instanceof EditText) {
            view.setFocusable(enabled);
            view.setFocusableInTouchMode(enabled);
        }
    }

    private void updatePppSupportMa10pVisibility(boolean pppEnabled) {
        // The whole row is hidden when the layout has one; otherwise only the checkbox is hidden.
        if (pppSupportMa10pRow != null) {
            pppSupportMa10pRow.setVisibility(pppEnabled ? View.VISIBLE : View.GONE);
        } else if (pppSupportMa10pCheckbox != null) {
            pppSupportMa10pCheckbox.setVisibility(pppEnabled ? View.VISIBLE : View.GONE);
        }
    }

    private void showMockLocationPreferenceResult(SerialService.MockLocationPreferenceResult result) {
        // requireContext throws when the fragment is not added, so the toast is skipped in that
        // case.
        if (!isAdded()) return;
        int message;
        // Each known result has its own message, and any other value gets the start-failed
        // message.
        switch (result) {
            case DISABLED:
                message = R.string.mock_location_status_disabled;
                break;
            case DEFERRED_UNTIL_CONNECT:
                message = R.string.mock_location_status_waiting_for_connection;
                break;
            case ENABLED:
                message = R.string.mock_location_status_enabled;
                break;
            case WAITING_FOR_VALID_FIX:
                message = R.string.mock_location_status_waiting_for_fix;
                break;
            default:
                message = R.string.mock_location_status_start_failed;
                break;
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    // 控制所有PPP选项的启用/禁用状态
    private void setAllPppOptionsEnabled(View view, boolean enabled) {
        // Get all PPP option TextViews
        TextView[] optionTextViews = {
            view.findViewById(R.id.ppp_pmode_value),
            view.findViewById(R.id.ppp_trace_level_value),
            view.findViewById(R.id.ppp_option_ionoopt_value),
            view.findViewById(R.id.ppp_option_tropopt_value),
            view.findViewById(R.id.ppp_option_ephopt_value)
        };

        // The five option labels are looked up in the given page, and disabled labels are also
        // dimmed. Both loops skip labels the layout lacks.
        for (TextView textView : optionTextViews)
            if (textView != null) {
                textView.setEnabled(enabled);
            }

        for (TextView textView : optionTextViews)
            if (textView != null) {
                textView.setAlpha(enabled ? 1.0f : 0.5f);
            }
    }

    /**
     * An index at or past the end of the array falls back to the first entry, so a stored position
     * beyond the list still shows a label.
     */
    private String getArrayValue(int arrayResId, int index) {
        String[] values = getResources().getStringArray(arrayResId);
        return index < values.length ? values[index] : values[0];
    }

    /** Maps an rtklib ionoopt value to its spinner index; values 7 and 8 share the last entry. */
    private int toIonoOptionIndex(int ionoopt) {
        // Values outside 0–8 are clamped into 0–6, so -1 shows entry 0 and 9 shows entry 6.
        if (ionoopt == 8 || ionoopt == 7) {
            return 7;
        }
        return Math.max(0, Math.min(6, ionoopt));
    }

    /**
     * The inverse of toIonoOptionIndex. The last entry, index 7, is stored as 8, so a stored 7
     * becomes 8 once that entry is chosen again; indexes 0 to 6 are stored unchanged.
     */
    private int toIonoOptionValue(int selectedIndex) {
        if (selectedIndex >= 7) {
            return 8;
        }
        return Math.max(0, Math.min(6, selectedIndex));
    }

    /**
     * Opens at the entry for the stored ionoopt value, which defaults to 4, and stores the chosen
     * entry's rtklib value rather than its position.
     */
    private void showIonoOptionDialog(TextView targetTextView) {
        String[] options = getResources().getStringArray(R.array.ppp_option_ionoopt);
        int savedIonoopt = prefs.getInt("ppp_option_ionoopt", 4);
        int currentIndex = toIonoOptionIndex(savedIonoopt);
        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
            requireContext(),
            getString(R.string.select_option),
            options,
            currentIndex,
            false,
            new CustomSpinnerDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position, String selectedValue) {
                    int ionooptValue = toIonoOptionValue(position);
                    prefs.edit().putInt("ppp_option_ionoopt", ionooptValue).apply();
                    targetTextView.setText(selectedValue);
                }

                @Override
                public void onCustomValueSelected(String customValue) { }
            }
        );
        dialog.show();
    }

    /**
     * Writes the model option presets for a mode and updates their labels. Modes 6, 7 and 8 get
     * ionoopt 4, tropopt 3 and ephopt 3. Modes 5 and below get 1, 1 and 0, and any higher mode
     * keeps 4, 3 and 0. For example, mode 7 stores 4, 3 and 3.
     */
    private void syncPppModelOptionsWithMode(int pmodeValue) {
        int ionoopt = 4;
        int tropopt = 3;
        int ephopt = 0;

        if (pmodeValue == 6 || pmodeValue == 7 || pmodeValue == 8) {
            ephopt = 3;
        } else if (pmodeValue <= 5) {
            ionoopt = 1;
            tropopt = 1;
        }

        prefs.edit()
                .putInt("ppp_option_ionoopt", ionoopt)
                .putInt("ppp_option_tropopt", tropopt)
                .putInt("ppp_option_ephopt", ephopt)
                .apply();

        if (pppOptionIonooptValue != null) {
            pppOptionIonooptValue.setText(
                    getArrayValue(R.array.ppp_option_ionoopt, toIonoOptionIndex(ionoopt)));
        }
        if (pppOptionTropoptValue != null) {
            pppOptionTropoptValue.setText(getArrayValue(R.array.ppp_option_tropopt, tropopt));
        }
        if (pppOptionEphoptValue != null) {
            pppOptionEphoptValue.setText(getArrayValue(R.array.ppp_option_ephopt, ephopt));
        }
    }

    // 显示PPP选项对话框，选中项写入prefKey并显示在targetTextView中
    private void showPppSigDialog(int arrayResId, String prefKey, TextView targetTextView) {
        // The stored value is used directly as the dialog's starting position, and the chosen
        // position is stored. These keys therefore hold array positions, with 0 as the default.
        String[] options = getResources().getStringArray(arrayResId);
        int savedValue = prefs.getInt(prefKey, 0);
        CustomSpinnerDialog dialog = new CustomSpinnerDialog(
            requireContext(),
            getString(R.string.select_option),
            options,
            savedValue,
            false,
            new CustomSpinnerDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position, String selectedValue) {
                    prefs.edit().putInt(prefKey, position).apply();
                    targetTextView.setText(selectedValue);
                }

                @Override
                public void onCustomValueSelected(String customValue) {
                    // Not used for spinner options
                }
            }
        );
        dialog.show();
    }

    private boolean isClasMode(int pmodeValue) {
        return pmodeValue == Constants.PPP_MODE_CLAS;
    }

    /**
     * RecyclerView.Adapter 实现
     */
    private static class SettingsPagerAdapter extends RecyclerView.Adapter<SettingsPagerAdapter.ViewHolder> {
        /**
         * Parallel lists: a page and its tab title share the same position.
         */
        private final List<View> views = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public void addView(View view, String title) {
            views.add(view);
            titles.add(title);
        }

        public String getTitle(int position) {
            return titles.get(position);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType equals the position, as getItemViewType returns it, so each holder wraps
            // the one pre-inflated page for that position.
            return new ViewHolder(views.get(viewType));
        }

        /**
         * The pages were inflated without a parent, so they get full-size layout parameters here.
         * Nothing else is bound, because each page keeps its own widgets.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // No binding needed as views are pre-inflated
            // 设置适应屏幕的布局参数
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        @Override
        public int getItemCount() {
            return views.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A distinct view type per position stops the RecyclerView from reusing one page's
            // holder at another position, which would show the wrong page there.
            return position;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
