/*
 * Shows the installed version with a fixed build time and the current GNSS hardware version, opens
 * the firmware-upgrade and debug screens, and runs an in-app update. checkUpdate fetches a JSON
 * version record and compares its version code with the installed one; if it is newer, a dialog
 * offers downloadUpdate. downloadUpdate streams the package to the cache directory on an OkHttp
 * worker thread, posts progress through runOnUi, and records the file in downloadedApkFile.
 * installUpdate hands that file to the system installer, first sending the user to settings on
 * Android 8.0+ if the app may not request installs. The isDownloading flag is set before the
 * request and cleared inside the UI callbacks of each failure or completion branch, which stops a
 * second download from starting.
 */
package com.dravenix.rtk.bridge;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravenix.rtk.bridge.model.Version;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AboutFragment extends Fragment {
    /**
     * checkUpdate falls back to this address only when the version_check_url preference has no
     * value.
     */
    private static final String VERSION_CHECK_URL = "https://docs.vendor.example/assets/software/rtkbridge/version.json";
    private TextView versionText;
    private TextView gnssVersionText;
    private ProgressBar downloadProgress;
    private TextView downloadStatus;
    private Button installUpdateBtn;
    /**
     * Read and written only in UI-thread code (the dialog click and runOnUi blocks), so a second
     * tap on the dialog's download button while a transfer runs is turned away with a toast.
     */
    private boolean isDownloading = false;
    private View downloadProgressContainer;
    /**
     * Assigned on the network thread only after the whole body has been written; installUpdate
     * refuses to go on while this is null or the file no longer exists, and the manual install
     * button reuses it.
     */
    private File downloadedApkFile;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        versionText = view.findViewById(R.id.version_text);
        gnssVersionText = view.findViewById(R.id.gnss_version_text);
        downloadProgressContainer = view.findViewById(R.id.download_progress_container);
        downloadProgress = view.findViewById(R.id.download_progress);
        downloadStatus = view.findViewById(R.id.download_status);
        installUpdateBtn = view.findViewById(R.id.install_update_btn);

        view.findViewById(R.id.check_update_btn).setOnClickListener(v -> checkUpdate());
        installUpdateBtn.setOnClickListener(v -> installUpdate());
        view.findViewById(R.id.firmware_upgrade_btn).setOnClickListener(v -> openFirmwareUpgradePage());
        view.findViewById(R.id.debug_btn).setOnClickListener(v -> openDebugPage());

        // Only versionName is read from the package; the build time is a fixed epoch-millisecond
        // constant formatted in the device locale.
        try {
            PackageInfo pInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            String version = pInfo.versionName;
            String buildTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(1787101312501L));
            versionText.setText(getString(R.string.version_text, version, buildTime));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GNSS version is read again on each resume, not once at creation, so returning to
        // this screen shows the snapshot's current value.
        refreshGnssVersion();
    }

    private void refreshGnssVersion() {
        // Returns early if onCreateView has not yet bound the view.
        if (gnssVersionText == null) return;
        // An empty version string is displayed as "-".
        String version = DeviceInfoStore.getSnapshot().getGnssHardwareVersion();
        gnssVersionText.setText(getString(
                R.string.gnss_version_text,
                version.isEmpty() ? "-" : version));
    }

    private void openFirmwareUpgradePage() {
        // The isAdded check stops requireActivity from throwing when a click arrives after the
        // fragment has been detached.
        if (!isAdded()) return;
        // Replaces the shared R.id.fragment container and pushes onto the back stack so Back
        // returns to this screen; commitAllowingStateLoss lets the transaction run even after the
        // activity's state has been saved.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, new FirmwareUpgradeFragment(), "firmware_upgrade")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void openDebugPage() {
        if (!isAdded()) return;
        // The debug screen is handed the activity's SerialService when the host is MainActivity
        // and one exists; otherwise it opens with no service attached.
        MonitorFragment fragment = new DebugFragment();
        if (requireActivity() instanceof MainActivity) {
            SerialService service = ((MainActivity) requireActivity()).getSerialService();
            if (service != null) {
                fragment.attach(service);
            }
        }
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, fragment, "monitor")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void checkUpdate() {
        // Returns nothing; every outcome reaches the user as a toast or the update dialog, posted
        // through runOnUi.
        Toast.makeText(getContext(), R.string.checking_update, Toast.LENGTH_SHORT).show();

        // Each check builds a new client with 10-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // The "version_check_url" setting, when present, replaces the built-in address.
        Request request = new Request.Builder()
                .url(PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .getString("version_check_url", VERSION_CHECK_URL))
                .build();

        // OkHttp calls these callbacks on a background thread, so every toast and view change goes
        // through runOnUi.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUi(() -> {
                    Toast.makeText(getContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx status or a missing body counts as an error. The response is closed
                // here because the success path only closes it when it reads the body with
                // string().
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    runOnUi(() -> {
                        Toast.makeText(getContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // string() reads the whole body into memory and closes it.
                String jsonData = response.body().string();
                Gson gson = new Gson();
                Version parsed = null;
                // Malformed JSON is caught and logged. Gson also returns null for empty input, so
                // both cases end in the same error toast below.
                try {
                    parsed = gson.fromJson(jsonData, Version.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                if (parsed == null) {
                    runOnUi(() -> {
                        Toast.makeText(getContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                // Copied into a final local because parsed is reassigned and so can't be captured
                // by the lambda.
                Version version = parsed;

                runOnUi(() -> {
                    try {
                        PackageInfo pInfo = requireContext().getPackageManager()
                                .getPackageInfo(requireContext().getPackageName(), 0);
                        // Integer version codes are compared, not names. For example, a remote
                        // code of 12 against an installed 11 shows the dialog, while 11 or lower
                        // shows "not available".
                        int currentVersionCode = pInfo.versionCode;

                        if (version.getVersionCode() > currentVersionCode) {
                            showUpdateDialog(version);
                        } else {
                            Toast.makeText(getContext(), R.string.update_not_available, Toast.LENGTH_SHORT).show();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showUpdateDialog(Version version) {
        // The message fills update_description with the record's name, release date and
        // description. Confirming passes the record's download URL to downloadUpdate; Cancel only
        // closes the dialog.
        String message = getString(R.string.update_description,
                version.getVersionName(),
                version.getReleaseDate(),
                version.getDescription());

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.update_available)
                .setMessage(message)
                .setPositiveButton(R.string.download_update,
                        (dialog, which) -> downloadUpdate(version.getDownloadUrl()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void installUpdate() {
        // Runs both from the install button and automatically after a download. The existence
        // check matters because the system may clear the cache directory between download and
        // install.
        if (downloadedApkFile == null || !downloadedApkFile.exists()) {
            Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check for install APK permission on Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the per-app "install unknown apps" permission, the user is first sent to its
            // settings page and has to start the install again afterwards, because this branch
            // returns.
            boolean canInstall = requireContext().getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                // Show dialog to navigate to settings
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.install_permission_title)
                        .setMessage(R.string.install_permission_message)
                        .setPositiveButton(R.string.settings, (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            // The package: URI opens the settings page for this app in particular,
                            // not the general list.
                            intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
                            startActivity(intent);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }
        }

        // The read-URI grant lets the installer open the content URI from getUriForFile; NEW_TASK
        // starts the installer in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(downloadedApkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void downloadUpdate(String url) {
        // Must run on the UI thread, because it changes views before enqueueing; only one download
        // may run at a time.
        if (isDownloading) {
            Toast.makeText(getContext(), R.string.download_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

        isDownloading = true;
        downloadProgressContainer.setVisibility(View.VISIBLE);
        // The bar stays indeterminate until the response headers show whether a length is known.
        downloadProgress.setIndeterminate(true);
        downloadStatus.setText(R.string.download_connecting);

        // The 30-second timeouts apply to connecting and to each single read, not to the whole
        // transfer.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // The package is kept in the app's own storage, where no other app can replace it
        // before it is installed.
        File downloadDir = requireContext().getCacheDir();
        // downloadDir is resolved before enqueueing, because calling requireContext on the worker
        // thread would throw if the fragment had been detached by then.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUi(() -> {
                    isDownloading = false;
                    downloadProgressContainer.setVisibility(View.GONE);
                    Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    runOnUi(() -> {
                        isDownloading = false;
                        downloadProgressContainer.setVisibility(View.GONE);
                        Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                ResponseBody body = response.body();
                // contentLength is -1 when the server sends no length; in that case the bar stays
                // indeterminate and only the byte count is shown.
                long contentLength = body.contentLength();

                InputStream inputStream = body.byteStream();
                // Every download overwrites the same fixed file name, so the cache keeps at most
                // one update package.
                File apkFile = new File(downloadDir, "rtkbridge_update.apk");

                try (FileOutputStream outputStream = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[8192];
                    long totalBytesRead = 0;
                    int bytesRead;

                    // Initialize progress bar for determinate progress
                    runOnUi(() -> {
                        // The bar is determinate only for a positive length, and a max of 100
                        // makes progress a percentage.
                        downloadProgress.setIndeterminate(contentLength <= 0);
                        downloadProgress.setMax(100);
                    });

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // The percentage is computed in long arithmetic before the int cast. For
                        // example, 3,145,728 of 10,485,760 bytes gives 314,572,800 / 10,485,760 =
                        // 30. A UI post is queued for every chunk read.
                        int progress = contentLength > 0 ? (int) (totalBytesRead * 100 / contentLength) : 0;
                        String statusText = contentLength > 0
                                ? formatDownloadStatus(totalBytesRead, contentLength)
                                : formatFileSize(totalBytesRead);

                        runOnUi(() -> {
                            downloadProgress.setProgress(progress);
                            downloadStatus.setText(statusText);
                        });
                    }

                    // Store the downloaded file for later installation
                    downloadedApkFile = apkFile;

                    // If install permission is already granted, the installer opens at once;
                    // otherwise the install button appears so the user can install after granting
                    // it. Below Android 8.0 no per-app permission is checked.
                    runOnUi(() -> {
                        isDownloading = false;
                        downloadProgressContainer.setVisibility(View.GONE);
                        // The long toast shows the full cache path of the saved package.
                        Toast.makeText(getContext(),
                                getString(R.string.download_complete, apkFile.getPath()),
                                Toast.LENGTH_LONG).show();

                        // Check permission again after download
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean canInstall = requireContext().getPackageManager().canRequestPackageInstalls();
                            if (canInstall) {
                                installUpdate();
                            } else {
                                // Show install button after download if permission needed
                                installUpdateBtn.setVisibility(View.VISIBLE);
                            }
                        } else {
                            installUpdate();
                        }
                    });

                } catch (IOException e) {
                    // Read or write errors part-way through hide the progress UI;
                    // downloadedApkFile is not updated on this path.
                    runOnUi(() -> {
                        isDownloading = false;
                        downloadProgressContainer.setVisibility(View.GONE);
                        Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                    });
                } finally {
                    // Closing the response in finally releases the body and the connection whether
                    // the copy succeeded or failed.
                    response.close();
                }
            }
        });
    }

    /**
     * Called only when total is positive, so the division never has a zero divisor. For example,
     * 524,288 of 2,097,152 bytes gives "25% (512 KB / 2 MB)".
     */
    private String formatDownloadStatus(long downloaded, long total) {
        String downloadedStr = formatFileSize(downloaded);
        String totalStr = formatFileSize(total);
        int percent = (int) (downloaded * 100 / total);
        return String.format("%d%% (%s / %s)", percent, downloadedStr, totalStr);
    }

    /**
     * The unit switches at 1 MiB and 1 GiB, dividing by powers of 1024 in float and keeping up to
     * two decimals in the default locale's format. For example, 1,536 bytes gives "1.5 KB" and
     * 5,000,000 gives "4.77 MB".
     */
    private String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024.0f * 1024.0f) {
            return df.format(size / 1024.0f) + " KB";
        } else if (size < 1024.0f * 1024.0f * 1024.0f) {
            return df.format(size / (1024.0f * 1024.0f)) + " MB";
        } else {
            return df.format(size / (1024.0f * 1024.0f * 1024.0f)) + " GB";
        }
    }

    /**
     * Posts to the UI thread only while an activity is attached, and checks the context again when
     * the action runs. Network callbacks that arrive after the fragment has left are therefore
     * dropped instead of touching its views.
     */
    private void runOnUi(Runnable action) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (getContext() != null) action.run();
        });
    }

    private Uri getUriForFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = requireContext().getPackageName() + ".provider";
            return FileProvider.getUriForFile(requireContext(), authority, file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
