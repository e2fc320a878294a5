/*
 * Binds device list rows: each DeviceItem becomes a card showing its endpoint's icon, name and
 * details, and the selected row is tinted. Card taps, long presses and the per-row buttons all
 * forward to one ActionListener. Every handler checks the adapter-wide actionsEnabled flag when it
 * runs, as well as when the row is drawn. The two setters change row-wide flags and redraw all
 * rows only when the value actually changes. Because recycled views keep earlier state, getView
 * resets every visibility, enabled state and click handler on each bind.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public final class DeviceItemAdapter extends ArrayAdapter<DeviceItem> {
    /**
     * Callbacks for row actions. onLongPress returns whether the long press was consumed, and edit
     * and delete are only offered for TCP endpoints.
     */
    public interface ActionListener {
        boolean onLongPress(DeviceEndpoint endpoint, View anchor);
        void onPreconfigure(DeviceEndpoint endpoint);
        void onConnectionInfo(DeviceEndpoint endpoint);
        void onSelect(DeviceEndpoint endpoint);
        void onEdit(TcpDeviceEndpoint endpoint);
        void onDelete(TcpDeviceEndpoint endpoint);
    }

    private final ActionListener actionListener;
    private boolean actionsEnabled = true;
    private boolean usbConnectionInfoEnabled;

    public DeviceItemAdapter(Context context, List<DeviceItem> items, ActionListener actionListener) {
        // Resource ID 0 is unused because getView inflates the row layout itself.
        super(context, 0, items);
        this.actionListener = actionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a MaterialCardView, because the view is cast to one below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_item, parent, false);
        }

        DeviceItem item = getItem(position);
        if (item == null) {
            return convertView;
        }

        DeviceEndpoint endpoint = item.getEndpoint();
        MaterialCardView card = (MaterialCardView) convertView;
        card.setCardBackgroundColor(ContextCompat.getColor(getContext(),
            item.isSelected() ? R.color.list_item_selected : R.color.settings_card_bg));
        card.setOnClickListener(v -> {
            if (actionsEnabled && actionListener != null) {
                actionListener.onSelect(endpoint);
            }
        });
        // Returning false while actions are disabled leaves the long press unconsumed.
        card.setOnLongClickListener(v -> actionsEnabled
            && actionListener != null
            && actionListener.onLongPress(endpoint, v));
        // The card itself stays enabled; disabling shows only through clickability and the 0.45
        // alpha.
        card.setEnabled(true);
        card.setClickable(actionsEnabled);
        card.setLongClickable(actionsEnabled);
        card.setAlpha(actionsEnabled ? 1.0f : 0.45f);

        ImageView iconView = convertView.findViewById(R.id.device_item_icon);
        TextView titleView = convertView.findViewById(R.id.device_item_title);
        TextView detailsView = convertView.findViewById(R.id.device_item_subtitle);
        ImageButton connectionInfoView =
            convertView.findViewById(R.id.device_item_connection_info);
        ImageButton preconfigureView =
            convertView.findViewById(R.id.device_item_preconfigure);
        ImageButton editView = convertView.findViewById(R.id.device_item_edit);
        ImageButton deleteView = convertView.findViewById(R.id.device_item_delete);

        iconView.setImageResource(iconFor(endpoint.getTransportType()));
        titleView.setText(endpoint.getDisplayName());
        detailsView.setText(endpoint.getDetails());
        // Non-connectable endpoints still get their handlers but show their text in the disabled
        // style.
        titleView.setEnabled(endpoint.isConnectable());
        detailsView.setEnabled(endpoint.isConnectable());

        // All three conditions must hold: the USB info flag is set, this row is selected, and the
        // endpoint is USB. Otherwise the button is gone and its handler is cleared.
        boolean showConnectionInfo = usbConnectionInfoEnabled
            && item.isSelected()
            && endpoint instanceof UsbDeviceEndpoint;
        connectionInfoView.setVisibility(showConnectionInfo ? View.VISIBLE : View.GONE);
        connectionInfoView.setEnabled(showConnectionInfo);
        connectionInfoView.setOnClickListener(showConnectionInfo && actionListener != null
            ? v -> actionListener.onConnectionInfo(endpoint)
            : null);

        preconfigureView.setVisibility(View.VISIBLE);
        preconfigureView.setEnabled(actionsEnabled);
        preconfigureView.setOnClickListener(v -> {
            if (actionsEnabled && actionListener != null) {
                actionListener.onPreconfigure(endpoint);
            }
        });

        // isEditable already means TCP; the instanceof test also guarantees that the cast below
        // succeeds.
        boolean showActions = item.isEditable() && endpoint instanceof TcpDeviceEndpoint;
        editView.setVisibility(showActions ? View.VISIBLE : View.GONE);
        deleteView.setVisibility(showActions ? View.VISIBLE : View.GONE);
        if (showActions) {
            TcpDeviceEndpoint tcpEndpoint = (TcpDeviceEndpoint) endpoint;
            editView.setEnabled(actionsEnabled);
            deleteView.setEnabled(actionsEnabled);
            editView.setOnClickListener(v -> {
                if (actionsEnabled && actionListener != null) {
                    actionListener.onEdit(tcpEndpoint);
                }
            });
            deleteView.setOnClickListener(v -> {
                if (actionsEnabled && actionListener != null) {
                    actionListener.onDelete(tcpEndpoint);
                }
            });
        } else {
            // Clearing the handlers stops a recycled row that once showed a TCP device from firing
            // edit or delete for this endpoint.
            editView.setOnClickListener(null);
            deleteView.setOnClickListener(null);
        }

        return convertView;
    }

    public void setInteractionsEnabled(boolean enabled) {
        // Skips the redraw when the value is unchanged.
        if (actionsEnabled == enabled) {
            return;
        }
        actionsEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setUsbConnectionInfoEnabled(boolean enabled) {
        if (usbConnectionInfoEnabled == enabled) {
            return;
        }
        usbConnectionInfoEnabled = enabled;
        notifyDataSetChanged();
    }

    private static int iconFor(TransportType transportType) {
        switch (transportType) {
            case INTERNAL:
                return R.drawable.ic_satellite;
            case BLE:
                return R.drawable.ic_settings_ble;
            case TCP:
                return R.drawable.ic_settings_correction;
            // USB and any transport not listed above share the USB icon.
            default:
                return R.drawable.ic_usb_connect;
        }
    }
}
