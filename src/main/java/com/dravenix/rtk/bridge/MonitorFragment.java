/*
 * Shows live serial and receiver output in a scrolling list with one text buffer per display
 * filter, and can also send typed text, stored macros and checksummed PCTL sentences. Data-feed
 * callbacks only append to per-stream pending builders under pendingLock, so they can run off the
 * main thread. scheduleFlush posts one delayed flush, and flushPendingUpdates moves each batch
 * into its LineBuffer on the main thread. appendToBuffer then either adds the new rows to the
 * adapter or rebuilds the list after a trim. onResume and attach register the fragment with the
 * SerialService; onPause stops intake, drops pending text and unregisters.
 */
package com.dravenix.rtk.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.utils.MacroUtils;
import com.hoho.android.usbserial.driver.SerialTimeoutException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Monitor fragment with RecyclerView-backed line rendering and list trimming for stable long-running output.
 */
public class MonitorFragment extends Fragment implements SerialListener, SerialService.DataFeedListener {
    private static final String TAG = "MonitorFragment";

    /**
     * onSaveInstanceState stores the ordinal and onCreate indexes values() with it, so reordering
     * these constants changes what a saved state restores to.
     */
    private enum Connected { False, Pending, True }
    /**
     * Each constant selects one LineBuffer in buffers and one spinner entry. The ordinal is saved
     * as STATE_FILTER, so order matters here too. PPP_RTK and CLAS are offered only when
     * isPppMonitorAvailable returns true.
     */
    private enum DisplayFilter { ASCII, RTCM, DGS, HEX, PPP_RTK, CLAS }
    /**
     * Read by updateSendBtn: Idle enables the button at full opacity, Busy dims and disables it,
     * and Disabled also swaps in the block icon.
     */
    private enum SendButtonState { Idle, Busy, Disabled }

    private static final String STATE_CONNECTED = "connected";
    private static final String STATE_FILTER = "filter_mode";
    /**
     * Character cap per LineBuffer. Once completed lines exceed 131072 chars, trimToWindow drops
     * oldest lines until at most 32768 remain. Trimming therefore happens in large steps rather
     * than on every append.
     */
    private static final int MAX_TEXT_LENGTH = 128 * 1024;
    private static final int TRIM_LENGTH = 32 * 1024;
    /**
     * Line cap per LineBuffer. Above 2000 lines, trimToLineWindow drops oldest lines down to 800.
     */
    private static final int MAX_TEXT_LINES = 2000;
    private static final int TRIM_TEXT_LINES = 800;
    /**
     * Delay between the first queued data-feed item and the flush. Everything arriving within that
     * window is applied in one flush.
     */
    private static final int UI_REFRESH_INTERVAL_MS = 300;
    /**
     * Spinner entry text that switches the PCTL editor to custom mode, where the user types the
     * whole sentence body instead of only parameters.
     */
    private static final String PCTL_CUSTOM_ID = "Custom";

    private RecyclerView receiveList;
    private MonitorLineAdapter lineAdapter;
    private EditText sendText;
    private ImageButton sendBtn;
    /**
     * Created only when isCommandInputEnabled is true, as are sendText and sendBtn; otherwise
     * these fields stay null.
     */
    private TextUtil.HexWatcher hexWatcher;
    private Spinner filterSpinner;

    // PCTL Interface
    private Spinner pctlIdSpinner;
    private EditText pctlParamsEdit;
    private TextView pctlChecksumLabel;
    private TextView pctlPreviewText;
    private TextView pctlHintText;
    private TextView pctlPrefixLabel;
    private TextView pctlSuffixComma;
    private ImageButton pctlSendBtn;
    /**
     * Indexed by PCTL spinner position, so the hint array and the id array are matched by index.
     */
    private String[] pctlHints;

    private MenuItem startPauseMenuItem;

    /**
     * Current hex mode of the send box; sendCommand may switch it for one command, and send
     * restores it from originalHexMode.
     */
    private boolean hexEnabled = false;
    private boolean originalHexMode = false;
    /**
     * Appended to every sent command. In hex mode it is added as bytes after the parsed hex.
     */
    private String newline = "\r\n";

    private SerialService service;
    private Connected connected = Connected.False;
    private DisplayFilter displayFilter = DisplayFilter.ASCII;
    /**
     * Set just before a new filter listener is installed, so the first onItemSelected call after
     * that is ignored rather than taken as a user choice.
     */
    private boolean filterInitializing = false;

    /**
     * Maps spinner positions to filters; rebuilt each time setupFilterSpinner runs.
     */
    private final List<DisplayFilter> filterOptions = new ArrayList<>();
    /**
     * Entries are created lazily by appendToBuffer. A filter with no data yet has no entry, which
     * refreshDisplayedBuffer shows as an empty list. Buffers outlive the view, so recreated views
     * show earlier output.
     */
    private final EnumMap<DisplayFilter, LineBuffer> buffers = new EnumMap<>(DisplayFilter.class);

    /**
     * Guards against registering the same data-feed listener twice; reset when unregistering in
     * onPause or when switching services.
     */
    private boolean dataFeedRegistered = false;
    /**
     * Incremented on each adapter update; read only through getUiMutationCountForTest.
     */
    private int uiMutationCount = 0;
    /**
     * True only between onResume and onPause. It is volatile because the data-feed callbacks read
     * it outside the lock before queuing anything.
     */
    private volatile boolean acceptingDataFeed = false;
    /**
     * One pending builder per stream, all guarded by pendingLock. Raw chunks and ACK/NAK lines
     * share this one and end up in the ASCII filter.
     */
    private final StringBuilder pendingNmeaBuffer = new StringBuilder();
    private final StringBuilder pendingRtcmBuffer = new StringBuilder();
    private final StringBuilder pendingDgsBuffer = new StringBuilder();
    private final StringBuilder pendingHexBuffer = new StringBuilder();
    private final StringBuilder pendingPppBuffer = new StringBuilder();
    private final StringBuilder pendingClasBuffer = new StringBuilder();
    private final Object pendingLock = new Object();
    private volatile boolean hasPendingUpdates = false;
    /**
     * Guarded by pendingLock. While true, a flushRunnable is already queued, so scheduleFlush
     * posts no second one.
     */
    private boolean flushScheduled = false;
    /**
     * Single runnable instances, so mainHandler.removeCallbacks can cancel exactly the queued
     * flush or scroll.
     */
    private final Runnable flushRunnable = this::flushPendingUpdates;
    private final Runnable scrollRunnable = this::scrollToBottomNow;

    /**
     * Both handled actions only write a log line; no state changes here.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.dravenix.rtk.bridge.GRANT_USB":
                    AppLogger.d(TAG, "USB Permission granted");
                    break;
                case "com.dravenix.rtk.bridge.Disconnect":
                    AppLogger.d(TAG, "USB Disconnected");
                    break;
            }
        }
    };

    /**
     * While true, data-feed callbacks drop incoming data instead of queuing it, and flushes return
     * early.
     */
    private boolean isPaused = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reports whether a trim happened, which forces a full list rebuild. It also carries the
     * completed lines added by this append, for incremental display.
     */
    private static final class BufferAppendResult {
        final boolean trimmed;
        final List<String> appendedLines;

        BufferAppendResult(boolean trimmed, List<String> appendedLines) {
            this.trimmed = trimmed;
            this.appendedLines = appendedLines;
        }
    }

    /**
     * Holds completed lines plus one unfinished partial line. totalChars and totalLines count only
     * completed lines, so the partial line is neither trimmed nor shown until its newline arrives.
     */
    private static final class LineBuffer {
        private final ArrayDeque<String> lines = new ArrayDeque<>();
        private final StringBuilder partialLine = new StringBuilder();
        private int totalChars = 0;
        private int totalLines = 0;

        /**
         * Splits only on '\n' and carries the text after the last newline into the next call.
         * Example: appending "ab\r\ncd" adds "ab" (normalizeLine strips the '\r') and holds "cd".
         * A later "e\n" then completes "cde". Empty input returns no lines and no trim.
         */
        BufferAppendResult append(CharSequence sequence) {
            String text = sequence.toString();
            if (text.isEmpty()) {
                return new BufferAppendResult(false, new ArrayList<>());
            }
            ArrayList<String> appendedLines = new ArrayList<>();

            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    // Prepends any remainder held from earlier chunks to the line being finished.
                    partialLine.append(text, start, i);
                    String finishedLine = normalizeLine(partialLine.toString());
                    partialLine.setLength(0);
                    addLine(finishedLine);
                    appendedLines.add(finishedLine);
                    start = i + 1;
                }
            }
            if (start < text.length()) {
                partialLine.append(text, start, text.length());
            }
            boolean trimmed = trimToWindow();
            // The non-short-circuit |= makes the line-count trim run even when the character trim
            // already ran.
            trimmed |= trimToLineWindow();
            return new BufferAppendResult(trimmed, appendedLines);
        }

        /**
         * Returns a copy, so the adapter's list is not changed by later appends or trims.
         */
        List<String> snapshotLines() {
            return new ArrayList<>(lines);
        }

        /**
         * Does nothing until totalChars passes MAX_TEXT_LENGTH, then removes oldest lines down to
         * TRIM_LENGTH while keeping at least one. If that last line alone exceeds 32768 chars,
         * only its final 32768 chars are kept. Returns true whenever the cap was passed.
         */
        private boolean trimToWindow() {
            if (totalChars <= MAX_TEXT_LENGTH) {
                return false;
            }

            while (totalChars > TRIM_LENGTH && lines.size() > 1) {
                removeFirstLine();
            }

            if (totalChars > TRIM_LENGTH && !lines.isEmpty()) {
                String lastLine = lines.removeLast();
                int startIndex = Math.max(0, lastLine.length() - TRIM_LENGTH);
                String trimmedLast = lastLine.substring(startIndex);
                lines.addLast(trimmedLast);
                recalculateTotals();
            }
            return true;
        }

        /**
         * Same scheme by line count: past 2000 lines, drop the oldest down to 800, keeping at
         * least one. Returns true whenever the cap was passed.
         */
        private boolean trimToLineWindow() {
            if (totalLines <= MAX_TEXT_LINES) {
                return false;
            }

            while (totalLines > TRIM_TEXT_LINES && lines.size() > 1) {
                removeFirstLine();
            }

            if (totalLines > TRIM_TEXT_LINES && !lines.isEmpty()) {
                String lastLine = lines.removeLast();
                lines.addLast(keepLastLines(lastLine, TRIM_TEXT_LINES));
                recalculateTotals();
            }
            return true;
        }

        /**
         * addLine and removeFirstLine keep totalChars and totalLines in step with the deque, so
         * the trim checks need no rescan.
         */
        private void addLine(String line) {
            lines.addLast(line);
            totalChars += line.length();
            totalLines += 1;
        }

        private void removeFirstLine() {
            String removed = lines.removeFirst();
            totalChars -= removed.length();
            totalLines -= 1;
        }

        /**
         * Full recount, used after the last line was replaced by a shorter string.
         */
        private void recalculateTotals() {
            totalChars = 0;
            totalLines = 0;
            for (String line : lines) {
                totalChars += line.length();
                totalLines += 1;
            }
        }

        /**
         * Scans backwards counting '\n'. Once it reaches maxLines breaks, it returns the text
         * after that break. Example: "a\nb\nc" with maxLines 2 meets breaks at index 3 and 1 and
         * returns "b\nc". With fewer breaks, or a break as the final char, the whole text is
         * returned. Empty text or maxLines <= 0 gives "".
         */
        private static String keepLastLines(String text, int maxLines) {
            if (maxLines <= 0 || text.isEmpty()) {
                return "";
            }
            int lineBreakCount = 0;
            for (int i = text.length() - 1; i >= 0; i--) {
                if (text.charAt(i) == '\n') {
                    lineBreakCount++;
                    if (lineBreakCount >= maxLines) {
                        int from = i + 1;
                        if (from < text.length()) {
                            return text.substring(from);
                        }
                        break;
                    }
                }
            }
            return text;
        }

        /**
         * Strips one trailing '\r', so CRLF input shows as plain lines.
         */
        private static String normalizeLine(String line) {
            if (!line.isEmpty() && line.charAt(line.length() - 1) == '\r') {
                return line.substring(0, line.length() - 1);
            }
            return line;
        }
    }

    /**
     * Keeps its own list of displayed rows, one TextView per line. replaceLines rebuilds
     * everything, and appendLines adds rows at the end.
     */
    private static final class MonitorLineAdapter extends RecyclerView.Adapter<MonitorLineAdapter.LineViewHolder> {
        private final ArrayList<String> lines = new ArrayList<>();

        @NonNull
        @Override
        public LineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monitor_line, parent, false);
            return new LineViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull LineViewHolder holder, int position) {
            holder.bind(lines.get(position));
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        void replaceLines(List<String> newLines) {
            lines.clear();
            lines.addAll(newLines);
            // A full-change notification is needed because every row may differ after a replace.
            notifyDataSetChanged();
        }

        void appendLines(List<String> newLines) {
            if (newLines.isEmpty()) {
                return;
            }
            int insertStart = lines.size();
            lines.addAll(newLines);
            // Notifies only the inserted range, so existing rows are not rebound on each append.
            notifyItemRangeInserted(insertStart, newLines.size());
        }

        /**
         * Joins rows with '\n' and no trailing newline; an empty list gives "".
         */
        String buildJoinedText() {
            if (lines.isEmpty()) {
                return "";
            }
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    joined.append('\n');
                }
                joined.append(lines.get(i));
            }
            return joined.toString();
        }

        static final class LineViewHolder extends RecyclerView.ViewHolder {
            private final TextView lineText;

            LineViewHolder(@NonNull View itemView) {
                super(itemView);
                lineText = itemView.findViewById(R.id.monitor_line_text);
            }

            void bind(String text) {
                lineText.setText(text);
            }
        }
    }

    /*
     * Lifecycle
     */

    protected boolean isCommandInputEnabled() {
        // Subclasses return true to get the send box, macro buttons, PCTL editor and hex menu
        // item. With false those views are never looked up and their fields stay null.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            connected = Connected.values()[savedInstanceState.getInt(STATE_CONNECTED, Connected.False.ordinal())];
            int filterOrdinal = savedInstanceState.getInt(STATE_FILTER, DisplayFilter.ASCII.ordinal());
            // The range check keeps the ASCII default when the saved ordinal is out of range.
            if (filterOrdinal >= 0 && filterOrdinal < DisplayFilter.values().length) {
                displayFilter = DisplayFilter.values()[filterOrdinal];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout comes from the overridable getLayoutResource, so subclasses can supply a layout
        // with the command views.
        View view = inflater.inflate(getLayoutResource(), container, false);
        receiveList = view.findViewById(R.id.receive_list);
        filterSpinner = view.findViewById(R.id.monitor_filter_spinner);

        lineAdapter = new MonitorLineAdapter();
        receiveList.setLayoutManager(new LinearLayoutManager(requireContext()));
        receiveList.setAdapter(lineAdapter);

        // Runs before refreshDisplayedBuffer because it may reset displayFilter to ASCII when the
        // saved filter is not offered.
        setupFilterSpinner();
        refreshDisplayedBuffer();

        if (isCommandInputEnabled()) {
            sendText = view.findViewById(R.id.send_text);
            sendBtn = view.findViewById(R.id.send_btn);
            hexWatcher = new TextUtil.HexWatcher(sendText);
            hexWatcher.enable(hexEnabled);
            sendText.addTextChangedListener(hexWatcher);
            sendText.setHint(hexEnabled ? "HEX mode" : "");
            sendBtn.setOnClickListener(v -> {
                String command = sendText.getText().toString();
                send(command);
            });
            setupMacroButtons(view);
            setupPctlInterface(view);
        }
        
        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulling these makes appendToBuffer, refreshDisplayedBuffer and scrolling skip UI work
        // after the view is gone; the buffers themselves keep collecting.
        receiveList = null;
        lineAdapter = null;
        super.onDestroyView();
    }

    private void setupPctlInterface(View view) {
        pctlIdSpinner = view.findViewById(R.id.pctl_id_spinner);
        pctlParamsEdit = view.findViewById(R.id.pctl_params_edit);
        pctlChecksumLabel = view.findViewById(R.id.pctl_checksum_label);
        pctlPreviewText = view.findViewById(R.id.pctl_preview_text);
        pctlHintText = view.findViewById(R.id.pctl_hint_text);
        pctlPrefixLabel = view.findViewById(R.id.pctl_prefix_label);
        pctlSuffixComma = view.findViewById(R.id.pctl_suffix_comma);
        pctlSendBtn = view.findViewById(R.id.pctl_send_btn);
        pctlHints = getResources().getStringArray(R.array.pctl_hints);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.pctl_ids, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pctlIdSpinner.setAdapter(adapter);

        pctlIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Bounds check in case the hint array is shorter than the id array; the text is
                // then left unchanged.
                if (position >= 0 && position < pctlHints.length) {
                    pctlHintText.setText("Hint:\n" + pctlHints[position]);
                }
                // Mode UI is updated first because the checksum and preview both depend on whether
                // custom mode is selected.
                updatePctlModeUi();
                updatePctlChecksum();
                updatePctlPreview();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        pctlParamsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePctlChecksum();
                updatePctlPreview();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // An empty command, such as a blank custom body, is never sent.
        pctlSendBtn.setOnClickListener(v -> {
            String full = buildPctlFullCommand();
            if (!full.isEmpty()) {
                send(full);
            }
        });

        updatePctlModeUi();
        updatePctlChecksum();
        updatePctlPreview();
    }

    /**
     * Shows "*" plus the checksum of the same body buildPctlFullCommand sends. An empty custom
     * body shows "*00" because nothing would be sent.
     */
    private void updatePctlChecksum() {
        if (pctlIdSpinner == null || pctlParamsEdit == null) return;

        if (isCustomPctlMode()) {
            String cmdBody = normalizeCustomPctlBody(pctlParamsEdit.getText().toString());
            if (cmdBody.isEmpty()) {
                pctlChecksumLabel.setText("*00");
            } else {
                pctlChecksumLabel.setText("*" + calculatePctlChecksum(cmdBody));
            }
            return;
        }

        String pctlId = pctlIdSpinner.getSelectedItem().toString();
        String params = getTrimmedPctlParams();
        // Example: id "X" with params "1,2" gives body "PCTL,X,1,2"; empty params give "PCTL,X"
        // with no trailing comma.
        String cmdBody = "PCTL," + pctlId + (params.isEmpty() ? "" : "," + params);
        String checksum = calculatePctlChecksum(cmdBody);
        pctlChecksumLabel.setText("*" + checksum);
    }

    private void updatePctlPreview() {
        if (pctlPreviewText == null) return;
        String full = buildPctlFullCommand();
        pctlPreviewText.setText("Pending:\n" + full);
    }

    /**
     * Produces "$" + body + "*" + checksum. Returns "" when the editor is missing, nothing is
     * selected, or the custom body is empty.
     */
    private String buildPctlFullCommand() {
        if (pctlParamsEdit == null) return "";
        if (isCustomPctlMode()) {
            String cmdBody = normalizeCustomPctlBody(pctlParamsEdit.getText().toString());
            if (cmdBody.isEmpty()) return "";
            String checksum = calculatePctlChecksum(cmdBody);
            return "$" + cmdBody + "*" + checksum;
        }

        if (pctlIdSpinner == null || pctlIdSpinner.getSelectedItem() == null) return "";
        String pctlId = pctlIdSpinner.getSelectedItem().toString();
        String params = getTrimmedPctlParams();
        String cmdBody = "PCTL," + pctlId + (params.isEmpty() ? "" : "," + params);
        String checksum = calculatePctlChecksum(cmdBody);
        return "$" + cmdBody + "*" + checksum;
    }

    private String getTrimmedPctlParams() {
        if (pctlParamsEdit == null || pctlParamsEdit.getText() == null) {
            return "";
        }
        return pctlParamsEdit.getText().toString().trim();
    }

    /**
     * Accepts both full sentences and bare bodies. "$PCTL,ABC*1F" becomes "PCTL,ABC", so any typed
     * checksum is discarded and recomputed later. "abc" becomes "PCTL,abc".
     */
    private String normalizeCustomPctlBody(String rawInput) {
        if (rawInput == null) return "";
        String cmd = rawInput.trim();
        if (cmd.isEmpty()) return "";

        // Accept both "$...*CS" and plain "PCTL,..." style custom command input.
        if (cmd.startsWith("$")) {
            cmd = cmd.substring(1);
        }
        int asteriskIndex = cmd.indexOf('*');
        if (asteriskIndex >= 0) {
            cmd = cmd.substring(0, asteriskIndex);
        }
        cmd = cmd.trim();
        if (cmd.isEmpty()) return "";

        // Matches the prefix ignoring case, so "pctl,abc" is kept as typed.
        if (!cmd.regionMatches(true, 0, "PCTL,", 0, 5)) {
            cmd = "PCTL," + cmd;
        }
        return cmd;
    }

    private boolean isCustomPctlMode() {
        return pctlIdSpinner != null
                && pctlIdSpinner.getSelectedItem() != null
                && PCTL_CUSTOM_ID.equals(pctlIdSpinner.getSelectedItem().toString());
    }

    /**
     * Custom mode hides the fixed prefix and trailing comma labels, since the user types the whole
     * body.
     */
    private void updatePctlModeUi() {
        boolean customMode = isCustomPctlMode();

        if (pctlPrefixLabel != null) {
            pctlPrefixLabel.setVisibility(customMode ? View.GONE : View.VISIBLE);
        }
        if (pctlSuffixComma != null) {
            pctlSuffixComma.setVisibility(customMode ? View.GONE : View.VISIBLE);
        }
        if (pctlParamsEdit != null) {
            pctlParamsEdit.setHint(customMode ? "cmd body" : "params");
        }
    }

    /**
     * XORs every char of the body and prints it as uppercase hex with at least two digits.
     * Example: "AB" gives 0x41 ^ 0x42 = 0x03, printed as "03". The '$' and '*' are not part of the
     * input.
     */
    private String calculatePctlChecksum(String body) {
        int chk = 0;
        for (int i = 0; i < body.length(); i++) {
            chk ^= body.charAt(i);
        }
        return String.format("%02X", chk);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CONNECTED, connected.ordinal());
        outState.putInt(STATE_FILTER, displayFilter.ordinal());
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires six fixed buttons. Labels come from the loaded macros in order; buttons beyond the
     * macro count keep their layout text. Long press opens the editor, and click runs the macro at
     * that index.
     */
    private void setupMacroButtons(View view) {
        int[] buttonIds = {
            R.id.button_c1, R.id.button_c2, R.id.button_c3,
            R.id.button_c4, R.id.button_c5, R.id.button_c6
        };
        List<MacroUtils.MacroCommand> macros = MacroUtils.loadMacros(requireContext());

        for (int i = 0; i < buttonIds.length; i++) {
            Button button = view.findViewById(buttonIds[i]);
            if (i < macros.size()) {
                button.setText(macros.get(i).getName());
            }
            final int index = i;
            // Returning true consumes the long press, so no click follows it.
            button.setOnLongClickListener(v -> {
                showMacroEditDialog(index);
            return true; 
            });    

        button.setOnClickListener(v -> {
            try {
                // executeMacro declares IOException, which the click lambda rethrows unchecked.
                executeMacro(index);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        }
    }

    /**
     * An index with no stored macro does nothing. Otherwise the edit fragment replaces the
     * R.id.fragment container and is added to the back stack, so Back returns here.
     */
    private void showMacroEditDialog(int index) {
        List<MacroUtils.MacroCommand> macros = MacroUtils.loadMacros(requireContext());
        if (index < 0 || index >= macros.size()) return;

        MacroUtils.MacroCommand macro = macros.get(index);
        MacroEditFragment macroEditFragment = MacroEditFragment.newInstance(index);

        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment, macroEditFragment).addToBackStack(null).commit();
        MacroUtils.updateMacro(requireContext(), index, macro);
    }

    /**
     * Saves the current hex mode into originalHexMode first, so send restores it after sendCommand
     * switches modes for this macro. Macros whose isSend is false do nothing.
     */
    private void executeMacro(int index) throws IOException {
        List<MacroUtils.MacroCommand> macros = MacroUtils.loadMacros(requireContext());
        if (index < 0 || index >= macros.size()) return;

        MacroUtils.MacroCommand macro = macros.get(index);
        originalHexMode = hexEnabled;
        if (macro.isSend()) {
            sendCommand(macro.getCmd(), macro.isHex());
        }
    }

    /**
     * Needs the command input views, since it sets the watcher and hint before sending.
     */
    public void sendCommand(String command, boolean hexMode) throws IOException {

        hexEnabled = hexMode;
        hexWatcher.enable(hexEnabled);
        sendText.setHint(hexEnabled ? "HEX mode" : "");
        send(command);
    }

    protected int getLayoutResource() {
        return R.layout.fragment_monitor;
    }

    protected int getTitleResource() {
        return R.string.title_monitor;
    }

    /**
     * Intake is enabled before registering, so the first callbacks are accepted. The filter
     * spinner is rebuilt because PPP availability depends on a preference and on service state.
     */
    @Override
    public void onResume() {
        super.onResume();
        acceptingDataFeed = true;
        requireActivity().setTitle(getTitleResource());
        setupFilterSpinner();
        if (service != null) {
            service.attach(this);
            if (service.isConnected()) connected = Connected.True;
            ensureDataFeedRegistered();
        }
        requireActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.dravenix.rtk.bridge.GRANT_USB"));
        requireActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.dravenix.rtk.bridge.Disconnect"));
    }

    @Override
    public void onPause() {
        // Intake stops first so racing callbacks return early. Queued flush and scroll runnables
        // are then cancelled and pending text is discarded under the lock. It is never copied into
        // the buffers.
        acceptingDataFeed = false;
        mainHandler.removeCallbacks(flushRunnable);
        mainHandler.removeCallbacks(scrollRunnable);
        synchronized (pendingLock) {
            pendingNmeaBuffer.setLength(0);
            pendingRtcmBuffer.setLength(0);
            pendingDgsBuffer.setLength(0);
            pendingHexBuffer.setLength(0);
            pendingPppBuffer.setLength(0);
            pendingClasBuffer.setLength(0);
            hasPendingUpdates = false;
            flushScheduled = false;
        }
        // Explicitly unregister to prevent late callbacks from touching destroyed fragment UI state.
        if (service != null) {
            if (dataFeedRegistered) {
                service.unregisterDataFeedListener(this);
                dataFeedRegistered = false;
            }
            service.detach(this);
        }
        requireActivity().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /**
     * Re-attaching the same service only ensures registration. Switching services unregisters from
     * the old one first. A null service just clears the field.
     */
    void attach(SerialService service) {
        if (this.service == service) {
            ensureDataFeedRegistered();
            return;
        }
        if (this.service != null && dataFeedRegistered) {
            this.service.unregisterDataFeedListener(this);
            dataFeedRegistered = false;
        }
        this.service = service;
        // Only attach dispatcher callbacks once this fragment is active and backed by a serial service.
        if (this.service != null && isResumed()) {
            // When not resumed, onResume performs this attach and registration later.
            this.service.attach(this);
            ensureDataFeedRegistered();
        }
    }

    /*
     * Serial + UI
     */

    private void send(String str) {
        // Does nothing without a service. In hex mode, str is parsed as hex, the newline bytes are
        // appended as hex, and that hex string is echoed and parsed back to bytes. Otherwise text
        // plus newline is encoded with the platform default charset. The echo enters the ASCII
        // buffer before the write, and hex mode then returns to originalHexMode. Exceptions go to
        // onSerialIoError.
        if (service == null) {
            return;
        }
        try {
            byte[] data;
            if(hexEnabled) {
                StringBuilder sb = new StringBuilder();
                TextUtil.toHexString(sb, TextUtil.fromHexString(str));
                TextUtil.toHexString(sb, newline.getBytes());
                str = sb.toString();
                data = TextUtil.fromHexString(str);
            } else {
                data = (str + newline).getBytes();
            }
            // The echo gets a '\n' so it forms its own line in the ASCII buffer.
            CharSequence echo = TextUtil.toCaretString(str + "\n", !newline.isEmpty());
            appendToBuffer(DisplayFilter.ASCII, echo, true);
            if (service != null) {
                service.write(data);
            }
            hexEnabled = originalHexMode;
            hexWatcher.enable(hexEnabled);
            sendText.setHint(originalHexMode ? "HEX mode" : "");
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Variant that requires connected to be True. On a write timeout it posts sendAgain with the
     * number of bytes already written, instead of reporting an error.
     */
    private void send1(String str) {
        if(connected != Connected.True) {
            return;
        }
        byte[] data;
        if(hexEnabled) {
            StringBuilder sb = new StringBuilder();
            TextUtil.toHexString(sb, TextUtil.fromHexString(str));
            TextUtil.toHexString(sb, newline.getBytes());
            str = sb.toString();
            data = TextUtil.fromHexString(str);
        } else {
            data = (str + newline).getBytes();
        }
        try {
            CharSequence echo = TextUtil.toCaretString(str + "\n", !newline.isEmpty());
            appendToBuffer(DisplayFilter.ASCII, echo, true);
            if (service != null) {
                service.write(data);
            }
        } catch (SerialTimeoutException e) {
            // Retry the remaining bytes on the main looper.
            mainHandler.post(() -> sendAgain(data, e.bytesTransferred));
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Removing before posting coalesces scroll requests: many appends before the next main-loop
     * turn cause one scroll.
     */
    private void scrollToBottom() {
        if (receiveList == null || lineAdapter == null || lineAdapter.getItemCount() == 0) {
            return;
        }
        // Clear any pending runnable to avoid multiple queued scrolls
        mainHandler.removeCallbacks(scrollRunnable);
        mainHandler.post(scrollRunnable);
    }

    private void scrollToBottomNow() {
        if (receiveList == null || lineAdapter == null) {
            return;
        }
        try {
            int count = lineAdapter.getItemCount();
            if (count > 0) {
                // Jumps to the last row without animation.
                receiveList.scrollToPosition(count - 1);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Error scrolling to bottom: " + e.getMessage());
        }
    }

    void status(String message) {
    }

    /**
     * Rebuilds the options and a fresh adapter, then re-selects the current filter. If that filter
     * is no longer offered, for example PPP_RTK after PPP was turned off, it falls back to ASCII.
     */
    private void setupFilterSpinner() {
        if (filterSpinner == null) {
            return;
        }

        rebuildFilterOptions();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                buildFilterLabels());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(adapter);

        filterInitializing = true;
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (filterInitializing) {
                    filterInitializing = false;
                    return;
                }
                if (position < 0 || position >= filterOptions.size()) {
                    return;
                }
                DisplayFilter selected = filterOptions.get(position);
                if (displayFilter != selected) {
                    displayFilter = selected;
                    refreshDisplayedBuffer();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        int selectedIndex = filterOptions.indexOf(displayFilter);
        if (selectedIndex < 0) {
            displayFilter = DisplayFilter.ASCII;
            selectedIndex = filterOptions.indexOf(displayFilter);
        }
        // Math.max guards against a -1 index reaching setSelection.
        filterSpinner.setSelection(Math.max(selectedIndex, 0));
    }

    /**
     * Insertion order defines spinner positions; the PPP pair is always appended last.
     */
    private void rebuildFilterOptions() {
        filterOptions.clear();
        filterOptions.add(DisplayFilter.ASCII);
        filterOptions.add(DisplayFilter.RTCM);
        filterOptions.add(DisplayFilter.DGS);
        filterOptions.add(DisplayFilter.HEX);
        if (isPppMonitorAvailable()) {
            filterOptions.add(DisplayFilter.PPP_RTK);
            filterOptions.add(DisplayFilter.CLAS);
        }
    }

    private List<String> buildFilterLabels() {
        List<String> labels = new ArrayList<>(filterOptions.size());
        for (DisplayFilter option : filterOptions) {
            labels.add(getFilterLabel(option));
        }
        return labels;
    }

    private String getFilterLabel(DisplayFilter filter) {
        switch (filter) {
            case RTCM:
                return getString(R.string.monitor_filter_rtcm);
            case DGS:
                return getString(R.string.monitor_filter_dgs);
            case HEX:
                return getString(R.string.monitor_filter_hex);
            case PPP_RTK:
                return getString(R.string.monitor_filter_ppp_rtk);
            case CLAS:
                return getString(R.string.monitor_filter_clas);
            case ASCII:
            default:
                return getString(R.string.monitor_filter_ascii);
        }
    }

    /**
     * Returns false when the fragment is not added, because requireContext would throw then.
     * Otherwise PPP filters are available if the "ppp_enabled" preference is set or the service
     * reports PPP active.
     */
    private boolean isPppMonitorAvailable() {
        if (!isAdded()) {
            return false;
        }
        boolean pppEnabled = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("ppp_enabled", false);
        if (pppEnabled) {
            return true;
        }
        return service != null && service.isPppActive();
    }

    /**
     * Always stores the chunk in its filter's buffer, even when another filter is displayed. UI
     * changes happen only for the displayed filter with a live adapter. A trim rebuilds the whole
     * list; otherwise completed lines are appended when updateUiIfActive is true. Returns whether
     * the buffer trimmed.
     */
    private boolean appendToBuffer(DisplayFilter filter, CharSequence chunk, boolean updateUiIfActive) {
        if (chunk == null || chunk.length() == 0) {
            return false;
        }

        // Creates the buffer on first data for that filter.
        LineBuffer buffer = buffers.computeIfAbsent(filter, ignored -> new LineBuffer());
        BufferAppendResult appendResult = buffer.append(chunk);
        if (displayFilter == filter && lineAdapter != null) {
            if (appendResult.trimmed) {
                refreshDisplayedBuffer();
            } else if (updateUiIfActive && !appendResult.appendedLines.isEmpty()) {
                lineAdapter.appendLines(appendResult.appendedLines);
                uiMutationCount++;
                scrollToBottom();
            }
        }
        return appendResult.trimmed;
    }

    private void refreshDisplayedBuffer() {
        if (lineAdapter == null) {
            return;
        }
        // A filter that never received data shows an empty list.
        LineBuffer activeBuffer = buffers.get(displayFilter);
        lineAdapter.replaceLines(activeBuffer != null ? activeBuffer.snapshotLines() : new ArrayList<>());
        uiMutationCount++;
        scrollToBottom();
    }

    /**
     * Idempotent. A new registration also refreshes the list so it shows what the buffers already
     * hold.
     */
    private void ensureDataFeedRegistered() {
        if (service == null || dataFeedRegistered) {
            return;
        }
        service.registerDataFeedListener(this);
        dataFeedRegistered = true;
        refreshDisplayedBuffer();
    }

    /**
     * Writes the frame as hex followed by '\n', so each frame becomes exactly one line in the
     * chosen filter.
     */
    private void appendBinaryFrame(DisplayFilter filter, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        TextUtil.toHexString(sb, data);
        sb.append('\n');
        appendToBuffer(filter, sb, true);
    }

    /**
     * Skips the bytes already written and writes the rest. Example: 10 bytes with 4 transferred
     * leaves 6 to write. Requires connected to be True.
     */
    private void sendAgain(byte[] data, int transferedBytes) {
        updateSendBtn(SendButtonState.Disabled);
        if (connected != Connected.True)
            return;
        if (transferedBytes != 0) {
            byte[] remainingData = new byte[data.length-transferedBytes];
            System.arraycopy( data, transferedBytes, remainingData, 0, remainingData.length );
            data = remainingData;
        }
        try {
            service.write(data);
        } catch (SerialTimeoutException e) {
            // On another timeout the shortened array is retried, with bytesTransferred counted
            // from its start.
            final byte[] pendingData = data;
            mainHandler.post(() -> sendAgain(pendingData, e.bytesTransferred));
            return;
        } catch (Exception e) {
            onSerialIoError(e);
        }
        updateSendBtn(SendButtonState.Disabled);
    }

    /**
     * Requires sendBtn, which exists only when command input is enabled. Only Idle leaves the
     * button clickable at full alpha 255; other states use alpha 64.
     */
    void updateSendBtn(SendButtonState sendBtnState) {
        sendBtn.setEnabled(sendBtnState == SendButtonState.Idle);
        sendBtn.setImageAlpha(sendBtnState == SendButtonState.Idle ? 255 : 64);
        sendBtn.setImageResource(sendBtnState == SendButtonState.Disabled ? R.drawable.ic_block_white_24dp : R.drawable.ic_send_white_24dp);
    }

    /*
     * SerialListener / SerialService.DataFeedListener
     */
    @Override
    public void onSerialConnect(boolean connected) {
        AppLogger.d(TAG, "Serial Connected");
        // Menu changes are posted to mainHandler so they run on the main thread, whichever thread
        // reports the event.
        mainHandler.post(() -> updateStartPauseMenuVisibility());
    }

    @Override
    public void onSerialConnectError(Exception e) {
        AppLogger.e(TAG, "Serial Connect Error: " + e.getMessage());
        mainHandler.post(() -> updateStartPauseMenuVisibility());
    }

    @Override
    public void onSerialRead(String msg) {
    }

    @Override
    public void onSerialRead(byte[] data) {
        // Returns without displaying; incoming data reaches the monitor through the data-feed
        // methods below.
        if (data == null || data.length == 0) {
            return;
        }
        // Incoming data is shown through the data feed callbacks instead.
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
    }

    @Override
    public void onRtcmFrame(byte[] data) {
    }

    @Override
    public void onSerialIoError(Exception e) {
        AppLogger.e(TAG, "Serial IO Error: " + e.getMessage());
        mainHandler.post(() -> updateStartPauseMenuVisibility());
    }

    @Override
    public void onNtripConnect() {
        AppLogger.d(TAG, "NTRIP Connected");
    }

    @Override
    public void onNtripDisconnect() {
        AppLogger.d(TAG, "NTRIP Disconnected");
    }

    @Override
    public void onNtripError(Exception e) {
        AppLogger.e(TAG, "NTRIP Error: " + e.getMessage());
    }

    @Override
    public boolean dispatchDataFeedOnMainThread() {
        return false;
    }

    /*
     * Menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_monitor, menu);
        MenuItem showHex = menu.findItem(R.id.hex);
        // The hex toggle appears only when command input is enabled, since it drives sendText and
        // hexWatcher.
        showHex.setVisible(isCommandInputEnabled());
        showHex.setChecked(hexEnabled);

        startPauseMenuItem = menu.findItem(R.id.start_pause);
        updateStartPauseMenuVisibility();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateStartPauseMenuVisibility();
    }

    /**
     * The start/pause item is visible only while the service reports a connection. Its icon and
     * title show the action a tap will perform.
     */
    private void updateStartPauseMenuVisibility() {
        if (startPauseMenuItem != null) {
            boolean visible = service != null && service.isConnected();
            startPauseMenuItem.setVisible(visible);
            startPauseMenuItem.setIcon(isPaused ? R.drawable.ic_start_36dp : R.drawable.ic_pause_36dp);
            startPauseMenuItem.setTitle(isPaused ? "Start" : "Pause");
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Empties the visible list and drops every filter's buffer, including hidden ones. Pending
        // builders are untouched, so the next flush still appends.
        if (id == R.id.clear) {
            if (lineAdapter != null) {
                lineAdapter.replaceLines(new ArrayList<>());
            }
            buffers.clear();
            uiMutationCount++;
            return true;
        } else if (id == R.id.hex) {
            // Also the mode send() returns to after each send, so the menu's choice persists.
            originalHexMode = hexEnabled = !hexEnabled;
            // Clears the box before the watcher changes mode, so text entered in the old mode is
            // not carried over.
            sendText.setText("");
            hexWatcher.enable(hexEnabled);
            sendText.setHint(hexEnabled ? "HEX mode" : "");
            item.setChecked(hexEnabled);
            return true;
        } else if (id == R.id.start_pause) {
            // Pausing only gates intake and flushing; buffered lines stay visible.
            isPaused = !isPaused;
            updateStartPauseMenuVisibility();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * DataFeedListener implementation
     */

    @Override
    public void onRawDataChunk(byte[] data) {
        if (isPaused || !acceptingDataFeed) return;
        // Batch on background thread to reduce per-message overhead on the UI thread.
        // Convert bytes to string first, then append to buffer
        String chunk = TextUtil.toAsciiDotString(data, 0, data.length);
        // Raw bytes become text through toAsciiDotString and feed the ASCII filter's pending
        // builder.
        synchronized (pendingLock) {
            pendingNmeaBuffer.append(chunk);
            hasPendingUpdates = true;
        }
        scheduleFlush();
    }

    @Override
    public void onNmeaMessage(String message) {
        // NMEA is already included in raw chunk; avoid duplicate echo to keep the monitor readable.
    }

    @Override
    public void onRtcmMessage(String rtcmMessage) {
        if (isPaused || !acceptingDataFeed) return;
        
        // Batch RTCM messages
        synchronized (pendingLock) {
            // Each message gets a '\n', so it becomes its own line after flushing.
            pendingRtcmBuffer.append(rtcmMessage).append('\n');
            hasPendingUpdates = true;
        }
        scheduleFlush();
    }

    @Override
    public void onAlsFrame(byte[] frame) {
        if (isPaused || !acceptingDataFeed) return;
        
        // Batch ALS frames
        StringBuilder sb = new StringBuilder();
        // Frames become one hex line each in the HEX filter.
        TextUtil.toHexString(sb, frame);
        sb.append('\n');
        synchronized (pendingLock) {
            pendingHexBuffer.append(sb);
            hasPendingUpdates = true;
        }
        scheduleFlush();
    }

    @Override
    public void onDgsMessage(String dgsMessage) {
        if (isPaused || !acceptingDataFeed) return;
        
        // Batch DGS messages
        synchronized (pendingLock) {
            pendingDgsBuffer.append(dgsMessage).append('\n');
            hasPendingUpdates = true;
        }
        scheduleFlush();
    }

    @Override
    public void onAckNak(boolean isAck, int groupId, int subId) {
        if (isPaused || !acceptingDataFeed) return;
        
        // For example, an ACK for group 0x05 sub 0x01 becomes "[ACK] Command 0x05:0x01". It
        // goes to the ASCII filter with the raw text.
        String msg = String.format("[%s] Command 0x%02X:0x%02X\n", isAck ? "ACK" : "NAK", groupId, subId);
        synchronized (pendingLock) {
            pendingNmeaBuffer.append(msg);
            hasPendingUpdates = true;
        }
        scheduleFlush();
    }

    @Override
    public void onPppSolution(String pppMessage) {
        if (isPaused || !acceptingDataFeed) return;

        // Batch PPP solutions
        synchronized (pendingLock) {
            pendingPppBuffer.append(pppMessage).append('\n');
            hasPendingUpdates = true;
        }
        scheduleFlush();
    }

    @Override
    public void onClasStatus(String clasMessage) {
        if (isPaused || !acceptingDataFeed) return;

        // Batch CLAS status updates
        synchronized (pendingLock) {
            pendingClasBuffer.append(clasMessage).append('\n');
            hasPendingUpdates = true;
        }
        scheduleFlush();
    }

    /**
     * Checking and setting flushScheduled under the lock ensures that concurrent callbacks post at
     * most one flush. Posting happens outside the lock. After onPause nothing is scheduled.
     */
    private void scheduleFlush() {
        boolean shouldSchedule = false;
        synchronized (pendingLock) {
            if (acceptingDataFeed && !flushScheduled) {
                shouldSchedule = true;
                flushScheduled = true;
            }
        }
        if (shouldSchedule) {
            mainHandler.postDelayed(flushRunnable, UI_REFRESH_INTERVAL_MS);
        }
    }

    /**
     * Runs on the main thread. flushScheduled is cleared first, so data arriving during this flush
     * schedules another. All pending text is taken under the lock and appended outside it. When
     * paused, it returns early and leaves pending text in place.
     */
    private void flushPendingUpdates() {
        String nmeaChunk;
        String rtcmChunk;
        String dgsChunk;
        String hexChunk;
        String pppChunk;
        String clasChunk;
        synchronized (pendingLock) {
            flushScheduled = false;
            if (!hasPendingUpdates || isPaused || !acceptingDataFeed) return;
            nmeaChunk = takePending(pendingNmeaBuffer);
            rtcmChunk = takePending(pendingRtcmBuffer);
            dgsChunk = takePending(pendingDgsBuffer);
            hexChunk = takePending(pendingHexBuffer);
            pppChunk = takePending(pendingPppBuffer);
            clasChunk = takePending(pendingClasBuffer);
            hasPendingUpdates = false;
        }
        // Append batched data to respective buffers
        appendToBuffer(DisplayFilter.ASCII, nmeaChunk, true);
        appendToBuffer(DisplayFilter.RTCM, rtcmChunk, true);
        appendToBuffer(DisplayFilter.DGS, dgsChunk, true);
        appendToBuffer(DisplayFilter.HEX, hexChunk, true);
        appendToBuffer(DisplayFilter.PPP_RTK, pppChunk, true);
        appendToBuffer(DisplayFilter.CLAS, clasChunk, true);
    }

    /**
     * Copies and empties the builder. An empty builder gives "", which appendToBuffer ignores.
     */
    private static String takePending(StringBuilder buffer) {
        if (buffer.length() == 0) {
            return "";
        }
        String snapshot = buffer.toString();
        buffer.setLength(0);
        return snapshot;
    }    

    int getUiMutationCountForTest() {
        return uiMutationCount;
    }

    /**
     * Returns the displayed rows joined by '\n', or "" when no view exists.
     */
    String getDisplayedTextForTest() {
        return lineAdapter == null ? "" : lineAdapter.buildJoinedText();
    }

}
