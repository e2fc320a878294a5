/*
 * Presents a two-level tree of GNSS receiver commands and, for the selected node, a column of
 * editable fields, sending commands through a bound SerialService. buildNodeRegistry fills
 * parallel lists of group names and node lists, setupTree gives their display names to the
 * adapter, and a click maps the group and child indexes back to a GnssNode and rebuilds the field
 * views. Set runs the node's encoder over the current field text, and Poll sends the node's stored
 * bytes and lets its decoder write the reply into the fields. The service reference and the
 * selected node are shared state, and updateButtonsEnabled re-derives both buttons whenever either
 * changes.
 */
package com.dravenix.rtk.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenix.rtk.bridge.adapter.GnssTreeAdapter;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * GNSS configuration utility fragment.
 *
 * Tree panel : groups (cfg / MON) with their nodes.
 *              Clicking a leaf node populates the field panel.
 * Field panel: shows Key+Value EditText rows for the selected node.
 * Buttons    : "Set" encodes field values via ALS and sends;
 *              "Poll" sends ALS poll command and decodes response.
 */
public class GnssConfigFragment extends Fragment {

    private static final String TAG = "GnssConfigFragment";
    /**
     * Passed to pollAls as the wait for a matching reply and echoed in the timeout status text, so
     * the log and the status show the same value.
     */
    private static final long POLL_TIMEOUT_MS = 3000L;

    // ── Tree data ──────────────────────────────────────────────────────────────
    private final List<String>  groupNames = new ArrayList<>();
    /**
     * Kept parallel to groupNames: index g here holds the nodes shown under groupNames.get(g), and
     * the tree click listener relies on that alignment to resolve its (group, child) indexes.
     */
    private final List<List<GnssNode>> nodeGroups = new ArrayList<>();

    // ── UI ─────────────────────────────────────────────────────────────────────
    private LinearLayout fieldsContainer;
    private Button setButton;
    private Button pollButton;
    private TextView statusText;   // shows Set/Poll feedback
    /**
     * Null until a leaf is clicked and reset on every registry rebuild; both click handlers and
     * updateButtonsEnabled check it before use.
     */
    private GnssNode selectedNode;

    // ── Service ────────────────────────────────────────────────────────────────
    private SerialService service;
    /**
     * Records whether bindService succeeded, so onDetach only unbinds a binding that was actually
     * made.
     */
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The connection arrives asynchronously after onAttach, so the buttons stay disabled
            // until this runs and re-enables them.
            service = ((SerialService.SerialBinder) binder).getService();
            updateButtonsEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes Set and Poll report "Not connected" and disables both
            // buttons.
            service = null;
            updateButtonsEnabled();
        }
    };

    // ── Fragment lifecycle ─────────────────────────────────────────────────────

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Intent i = new Intent(context, SerialService.class);
        // Starting the service as well as binding keeps it running after onDetach unbinds, because
        // a started service outlives its last binding.
        context.startService(i);
        serviceBound = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        if (serviceBound) {
            try {
                Context context = getContext();
                // getContext() may already be null at this point; an IllegalArgumentException for
                // an unregistered connection is swallowed so detach always completes and the flag
                // is reset.
                if (context != null) context.unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {}
            serviceBound = false;
        }
        service = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gnss_config, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(R.string.title_gnss_config);

        RecyclerView treeRecycler = view.findViewById(R.id.gnss_tree_view);
        fieldsContainer = view.findViewById(R.id.gnss_fields_container);
        statusText = view.findViewById(R.id.gnss_status_text);
        setButton = view.findViewById(R.id.btn_set);
        pollButton = view.findViewById(R.id.btn_poll);

        // Order matters: the registry must exist before setupTree reads it, and
        // updateButtonsEnabled needs the buttons looked up above; with no node selected yet, both
        // buttons start disabled.
        buildNodeRegistry();
        setupTree(treeRecycler);
        updateButtonsEnabled();

        setButton.setOnClickListener(v -> onSetClicked());
        pollButton.setOnClickListener(v -> onPollClicked());
    }

    // ── Node registry ──────────────────────────────────────────────────────────

    private void buildNodeRegistry() {
        // Clearing first keeps the two parallel lists aligned if the view is created again, and
        // dropping selectedNode avoids holding a node from the discarded registry.
        groupNames.clear(); nodeGroups.clear();
        selectedNode = null;

        // ── cfg group ──────────────────────────────────────────────────────────
        groupNames.add("cfg");
        List<GnssNode> cfg = new ArrayList<>();
        nodeGroups.add(cfg);

        // cfg-rate: CfgRate(1000, 1, 1)
        GnssNode cfgRate = new GnssNode("cfg-rate", "cfg-rate");
        // The returned field handles are captured by the encoder and decoder lambdas below, so
        // both read and write the same EditTexts the user sees.
        ConfigField fMeasRate = cfgRate.addField("Meas Rate", "ms", "1000");
        ConfigField fNavRate  = cfgRate.addField("Nav Rate", "cycles", "1");
        ConfigField fTimeRef  = cfgRate.addField("Time Ref", "0=UTC 1=GPS", "1");
        // Encoding happens at click time from the current text; unparsable input falls back to the
        // default, e.g. "abc" in Meas Rate is sent as 1000.
        cfgRate.setEncoder = () -> ALS.setCfgRate(
                parseIntSafe(fMeasRate.getValue(), 1000),
                parseIntSafe(fNavRate.getValue(), 1),
                parseIntSafe(fTimeRef.getValue(), 1));
        cfgRate.pollCmd = ALS.pollCfgRate();
        // Accepted reply ids passed to pollAls; the poll log prints each one as four hex digits.
        cfgRate.pollAcceptIds = new int[]{0x0608};
        cfgRate.pollDecoder = p -> {
            // Shorter payloads are ignored so the fields keep their text; otherwise three unsigned
            // 16-bit values at offsets 0, 2 and 4 fill the three fields in order.
            if (p.length >= 6) {
                fMeasRate.setValue(String.valueOf(ALS.getU2(p, 0)));
                fNavRate.setValue(String.valueOf(ALS.getU2(p, 2)));
                fTimeRef.setValue(String.valueOf(ALS.getU2(p, 4)));
            }
        };
        cfg.add(cfgRate);

        // cfg-fixedllax: CfgFixedLlax(lat, lon, hgt)
        GnssNode cfgFixed = new GnssNode("cfg-fixedllax", "cfg-fixedllax");
        ConfigField fLat = cfgFixed.addField("Latitude",  "°", "0.0");
        ConfigField fLon = cfgFixed.addField("Longitude", "°", "0.0");
        ConfigField fAlt = cfgFixed.addField("Altitude",  "m", "0.0");
        // Each coordinate that fails to parse is sent as 0.
        cfgFixed.setEncoder = () -> ALS.setFixedLLHX(
                parseDoubleSafe(fLat.getValue(), 0),
                parseDoubleSafe(fLon.getValue(), 0),
                parseDoubleSafe(fAlt.getValue(), 0));
        cfgFixed.pollCmd = ALS.pollFixedLLHX();
        cfgFixed.pollAcceptIds = new int[]{0x0623, 0x0613};
        cfgFixed.pollDecoder = p -> {
            // Needs 24 bytes for three 8-byte little-endian doubles at offsets 0, 8 and 16;
            // Locale.US forces a '.' decimal point so the text parses back with Double.parseDouble
            // on the next Set.
            if (p.length >= 24) {
                fLat.setValue(String.format(Locale.US, "%.9f", getDoubleLE(p, 0)));
                fLon.setValue(String.format(Locale.US, "%.9f", getDoubleLE(p, 8)));
                fAlt.setValue(String.format(Locale.US, "%.4f", getDoubleLE(p, 16)));
            }
        };
        cfg.add(cfgFixed);

        // cfg-prt: CfgPortBaud(baudRate)
        GnssNode cfgPort = new GnssNode("cfg-prt", "cfg-prt");
        ConfigField fBaud = cfgPort.addField("Baud Rate", "bps", "115200");
        cfgPort.setEncoder = () -> ALS.setCfgPortBaud(parseIntSafe(fBaud.getValue(), 115200));
        cfgPort.pollCmd = ALS.pollCfgPortBaud();
        cfgPort.pollAcceptIds = new int[]{0x0600};
        cfgPort.pollDecoder = p -> {
            // A payload of 8 or more bytes takes the baud as an unsigned 32-bit value at offset 4,
            // a 4 to 7 byte payload reads it at offset 0, and anything shorter leaves the field
            // unchanged.
            if (p.length >= 8)      fBaud.setValue(String.valueOf(ALS.getU4(p, 4)));
            else if (p.length >= 4) fBaud.setValue(String.valueOf(ALS.getU4(p, 0)));
        };
        cfg.add(cfgPort);

        // cfg-cfg: save all configuration
        GnssNode cfgCfg = new GnssNode("cfg-cfg", "cfg-cfg");
        // This node has an encoder but no fields and no pollCmd, so Set is enabled and Poll stays
        // disabled.
        cfgCfg.setEncoder = ALS::setup_cfg_save_all;
        cfg.add(cfgCfg);

        // cfg-simpletest: HotStart()
        GnssNode cfgSimpletest = new GnssNode("cfg-simpletest", "cfg-simpletest");
        ConfigField fCmd = cfgSimpletest.addField("Command", "", "Hot Start");
        // The field only labels the action: it shows as a disabled EditText, and hotStart takes no
        // field values.
        fCmd.readOnly = true;
        cfgSimpletest.setEncoder = ALS::hotStart;
        cfg.add(cfgSimpletest);

        // ── MON group ──────────────────────────────────────────────────────────
        groupNames.add("MON");
        List<GnssNode> mon = new ArrayList<>();
        nodeGroups.add(mon);

        // No setEncoder is assigned, so this node supports Poll only.
        GnssNode monVer = new GnssNode("mon-ver", "mon-ver");
        ConfigField fSw  = monVer.addField("SW Version", "", "");
        ConfigField fHw  = monVer.addField("HW Version", "", "");
        fSw.readOnly = true; fHw.readOnly = true;
        monVer.pollCmd = ALS.pollVersionInfo();
        monVer.pollAcceptIds = new int[]{0x0A04};
        monVer.pollDecoder = p -> {
            // NUL bytes become line breaks so zero-padded strings split apart, and the "\n+"
            // pattern collapses runs of them into one separator.
            String text = new String(p, StandardCharsets.US_ASCII).replace('\0', '\n');
            String[] parts = text.split("\n+");
            String sw = "", hw = "";
            for (String part : parts) {
                String line = part.trim();
                if (line.isEmpty()) continue;
                // The first line starting with ROM or EXT becomes HW and the first other non-empty
                // line becomes SW; later lines are ignored. Example: "A\0\0ROM B\0C" gives sw "A"
                // and hw "ROM B".
                if (line.startsWith("ROM") || line.startsWith("EXT")) {
                    if (hw.isEmpty()) hw = line;
                } else if (sw.isEmpty()) {
                    sw = line;
                }
            }
            // Both fields are always written, so a reply with no matching line clears them to
            // empty.
            fSw.setValue(sw); fHw.setValue(hw);
        };
        mon.add(monVer);
    }

    // ── Tree setup ─────────────────────────────────────────────────────────────

    private void setupTree(RecyclerView recycler) {
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The adapter only receives display-name strings; the listener below maps its indexes back
        // to nodes.
        List<List<String>> childNames = new ArrayList<>();
        for (List<GnssNode> children : nodeGroups) {
            List<String> names = new ArrayList<>();
            for (GnssNode node : children) names.add(node.displayName);
            childNames.add(names);
        }

        GnssTreeAdapter adapter = new GnssTreeAdapter();
        adapter.setData(groupNames, childNames);
        adapter.setListener((gIdx, cIdx) -> {
            // The indexes follow the order in which buildNodeRegistry added groups and nodes.
            selectedNode = nodeGroups.get(gIdx).get(cIdx);
            populateFields(selectedNode);
        });
        recycler.setAdapter(adapter);
        adapter.attachLinesToRecyclerView(recycler);
    }

    // ── Field population ───────────────────────────────────────────────────────

    private void populateFields(GnssNode node) {
        // Each selection rebuilds the panel from scratch, so values restart at defaultValue rather
        // than at earlier edits or polled text.
        fieldsContainer.removeAllViews();
        setStatus("");
        for (ConfigField field : node.fields) {
            // Key label row
            TextView keyLabel = new TextView(requireContext());
            String label = field.label;
            if (!field.unit.isEmpty()) label += "  (" + field.unit + ")";
            keyLabel.setText(label);
            keyLabel.setPadding(0, 12, 0, 2);
            fieldsContainer.addView(keyLabel);

            // Value EditText row
            EditText et = new EditText(requireContext());
            et.setText(field.defaultValue);
            et.setEnabled(!field.readOnly);
            et.setSingleLine(true);
            // Attaching the view makes getValue and setValue operate on it; before a node is first
            // shown they fall back to defaultValue or do nothing.
            field.editText = et;
            fieldsContainer.addView(et);
        }
        updateButtonsEnabled();
    }

    // ── Set ────────────────────────────────────────────────────────────────────

    private void onSetClicked() {
        // The same conditions as updateButtonsEnabled are checked again, since the service's
        // connection state can change without the buttons being refreshed.
        if (selectedNode == null || selectedNode.setEncoder == null) {
            setStatus("No Set command for this node");
            return;
        }
        if (service == null || !service.isConnected()) {
            setStatus("Not connected");
            return;
        }
        byte[] cmd;
        // Any exception thrown while encoding is shown as an input error and nothing is sent.
        try { cmd = selectedNode.setEncoder.encode(); }
        catch (Exception ex) {
            setStatus("Input error: " + ex.getMessage());
            return;
        }
        setStatus("Sending…");
        // The callbacks only update the status text; the class and id arguments are not used.
        service.sendSingleCmd(cmd, new SerialService.CommandCallback() {
            @Override public void onAck(int cls, int id) { setStatus("ACK — Set OK"); }
            @Override public void onNak(int cls, int id) { setStatus("NAK — Set rejected"); }
            @Override public void onTimeout(int cls, int id) { setStatus("Timeout — no response"); }
        });
    }

    // ── Poll ───────────────────────────────────────────────────────────────────

    private void onPollClicked() {
        if (selectedNode == null || selectedNode.pollCmd == null) {
            setStatus("No Poll command for this node");
            return;
        }
        if (service == null || !service.isConnected()) {
            setStatus("Not connected");
            return;
        }
        // Copied to a local so the reply is decoded into the node that was polled even if another
        // node is selected before it arrives.
        GnssNode node = selectedNode;
        setStatus("Polling…\nHEX: " + bytesToHex(node.pollCmd));
        AppLogger.d(TAG, "Poll click: node=" + node.id
                + ", cmdHex=" + bytesToHex(node.pollCmd)
                + ", timeoutMs=" + POLL_TIMEOUT_MS);
        // A null accept list is passed as an empty array, never as null.
        int[] acceptedIds = node.pollAcceptIds != null ? node.pollAcceptIds : new int[0];
        StringBuilder acceptHex = new StringBuilder();
        for (int i = 0; i < acceptedIds.length; i++) {
            if (i > 0) acceptHex.append(',');
            // Masking to 16 bits keeps the output at four digits; a negative int would otherwise
            // print as eight.
            acceptHex.append(String.format(Locale.US, "0x%04X", acceptedIds[i] & 0xFFFF));
        }
        AppLogger.d(TAG, "Poll accepts: node=" + node.id + ", ids=[" + acceptHex + "]");
        service.pollAls(node.pollCmd, acceptedIds, POLL_TIMEOUT_MS, new SerialService.PollCallback() {
            @Override public void onPollResponse(int cls, int id, byte[] payload) {
                // The decoder runs before the status update, and nodes without a decoder still
                // report the byte count.
                if (node.pollDecoder != null) node.pollDecoder.decode(payload);
                // cls and id are masked to single bytes, e.g. cls 0x0A and id 0x04 print as
                // "resp=0x0A04".
                setStatus(String.format(Locale.US, "Poll OK — %d bytes (resp=0x%02X%02X)",
                        payload.length, cls & 0xFF, id & 0xFF));
            }
            @Override public void onPollTimeout(int cmdCls, int cmdId) {
                setStatus(String.format(Locale.US, "Poll timeout (req=0x%02X%02X, %d ms)",
                        cmdCls & 0xFF, cmdId & 0xFF, POLL_TIMEOUT_MS));
            }
        });
    }

    // ── Status ─────────────────────────────────────────────────────────────────

    private void setStatus(String msg) {
        // Status can be set from callbacks after the view is gone; the null and isAdded checks
        // turn such late updates into no-ops.
        if (statusText != null && isAdded()) statusText.setText(msg);
    }

    private void updateButtonsEnabled() {
        // Service callbacks can run before onViewCreated looks up the buttons, so this returns
        // early until both exist.
        if (setButton == null || pollButton == null) return;
        boolean connected = service != null && service.isConnected();
        setButton.setEnabled(connected && selectedNode != null && selectedNode.setEncoder != null);
        pollButton.setEnabled(connected && selectedNode != null && selectedNode.pollCmd != null);
    }

    // ── Internal types ─────────────────────────────────────────────────────────

    static class GnssNode {
        /**
         * id appears only in log lines; displayName is the text shown in the tree.
         */
        final String id;
        final String displayName;
        final List<ConfigField> fields = new ArrayList<>();
        /**
         * A null setEncoder disables Set and a null pollCmd disables Poll for this node;
         * pollAcceptIds and pollDecoder are optional.
         */
        SetEncoder setEncoder;
        byte[] pollCmd;
        int[] pollAcceptIds;
        PollDecoder pollDecoder;

        GnssNode(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        /**
         * Fields are shown in insertion order; callers keep the returned field to read and write
         * it from lambdas.
         */
        ConfigField addField(String label, String unit, String defaultValue) {
            ConfigField f = new ConfigField(label, unit, defaultValue);
            fields.add(f);
            return f;
        }

        interface SetEncoder { byte[] encode(); }
        interface PollDecoder { void decode(byte[] payload); }
    }

    static class ConfigField {
        final String label;
        final String unit;
        final String defaultValue;
        boolean readOnly;
        /**
         * Null until populateFields creates a view for this field, and replaced each time the node
         * is selected again.
         */
        EditText editText;

        ConfigField(String label, String unit, String defaultValue) {
            this.label = label;
            this.unit = unit;
            this.defaultValue = defaultValue;
        }

        String getValue() {
            // Trimmed so surrounding spaces do not make the parse helpers fall back to their
            // defaults.
            return editText != null ? editText.getText().toString().trim() : defaultValue;
        }

        void setValue(String v) {
            // With no view the value is dropped rather than stored, because defaultValue is final.
            if (editText != null) editText.setText(v);
        }
    }

    // ── Parse helpers ──────────────────────────────────────────────────────────

    private static int parseIntSafe(String s, int def) {
        // Any failure, including empty text or digits beyond int range such as "3000000000",
        // returns def.
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static double parseDoubleSafe(String s, double def) {
        // Accepts every form Double.parseDouble does, such as "1e3"; failures return def.
        try { return Double.parseDouble(s); } catch (Exception e) { return def; }
    }

    /** Little-endian double read. */
    private static double getDoubleLE(byte[] b, int i) {
        // Byte i is the least significant, and each byte is masked before widening so sign
        // extension cannot set high bits; the caller must guarantee that i + 7 is inside the
        // array.
        long bits = (long)(b[i]   & 0xFF)
                  | (long)(b[i+1] & 0xFF) << 8
                  | (long)(b[i+2] & 0xFF) << 16
                  | (long)(b[i+3] & 0xFF) << 24
                  | (long)(b[i+4] & 0xFF) << 32
                  | (long)(b[i+5] & 0xFF) << 40
                  | (long)(b[i+6] & 0xFF) << 48
                  | (long)(b[i+7] & 0xFF) << 56;
        return Double.longBitsToDouble(bits);
    }

    private static String bytesToHex(byte[] bytes) {
        // Produces uppercase byte pairs separated by single spaces, e.g. {0x0A, 0xFF} gives "0A
        // FF"; an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int v = b & 0xFF;
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", v));
        }
        return sb.toString();
    }
}
