package com.dravenix.rtk.bridge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView Adapter for NTRIP connections list
 */
public class NtripConnectionAdapter extends RecyclerView.Adapter<NtripConnectionAdapter.ViewHolder> {
    private static final String TAG = "NtripConnectionAdapter";
    private List<NtripConnectManager.NtripConfig> connections = new ArrayList<>();
    private OnConnectionClickListener listener;
    private OnConnectionClickListener selectedListener;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean enabled = true;


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView hostText;
        public TextView typeText;
        public TextView detailsText;
        public ImageButton deleteButton;
        public ImageButton editButton;

        public ViewHolder(View itemView) {
            super(itemView);
            hostText = itemView.findViewById(R.id.tv_ntrip_host);
            typeText = itemView.findViewById(R.id.tv_connection_type);
            detailsText = itemView.findViewById(R.id.tv_ntrip_details);
            deleteButton = itemView.findViewById(R.id.btn_delete);
            editButton = itemView.findViewById(R.id.btn_edit);
        }
    }

    /**
     * Get current list of connections
     * @return List of connection configurations
     */
    public List<NtripConnectManager.NtripConfig> getConnections() {
        // Returns the live backing list. Changes made through it reach no notify call, so the view
        // refreshes only on the next notify.
        return connections;
    }

    /**
     * Get number of connections in the list
     * @return Total connection count
     */
    public int getConnectionCount() {
        return connections.size();
    }

    /**
     * Get connection configuration by position
     * @param position Adapter position
     * @return NtripConfig or null if position invalid
     */
    public NtripConnectManager.NtripConfig getConnection(int position) {
        // Out-of-range positions, including NO_POSITION (-1), give null instead of throwing.
        return (position >= 0 && position < connections.size()) ?
                connections.get(position) : null;
    }

    /**
     * Set listener for connection selection events
     * @param listener Callback interface implementation
     */
    public void setOnConnectionSelectedListener(OnConnectionClickListener listener) {
        this.selectedListener = listener;
    }

    /**
     * Get currently selected position
     * @return Adapter position or RecyclerView.NO_POSITION
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Set selected position and update UI
     * @param position Adapter position to select
     */
    public void setSelectedPosition(int position) {
        // Both the old and new rows are rebound so the old one loses its highlight. If they are
        // the same row, it is notified twice.
        int previousSelected = selectedPosition;
        selectedPosition = position;
        // Refresh changed items
        if (previousSelected != RecyclerView.NO_POSITION) {
            notifyItemChanged(previousSelected);
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Get currently selected connection
     * @return NtripConfig or null if none selected
     */
    public NtripConnectManager.NtripConfig getSelectedConnection() {
        // Bounds are checked so that a selectedPosition outside the list, such as one set through
        // setSelectedPosition, returns null.
        return (selectedPosition >= 0 && selectedPosition < connections.size()) ?
                connections.get(selectedPosition) : null;
    }

    /**
     * Set listener for connection actions
     * @param listener Callback implementation
     */
    public void setOnConnectionClickListener(OnConnectionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callback interface for connection item actions
     */
    public interface OnConnectionClickListener {
        void onConnectionSelected(NtripConnectManager.NtripConfig config);
        void onEditClick(NtripConnectManager.NtripConfig config);
        void onDeleteClick(NtripConnectManager.NtripConfig config);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_ntrip_connection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Holders are recycled, so every view property and listener below is reset on each bind
        // rather than set once in the ViewHolder.
        NtripConnectManager.NtripConfig config = connections.get(position);

        // Set display text
        holder.hostText.setText(config.getProfileName());
        holder.typeText.setText(config.getType() == NtripConnectManager.CorrectionProfileType.TCP ? "TCP" : "NTRIP");

        if (config.getType() == NtripConnectManager.CorrectionProfileType.TCP) {
            // Locale.US keeps port digits ASCII. Example: TCP shows "host:2101", NTRIP shows
            // "host:2101 - MP".
            holder.detailsText.setText(String.format(Locale.US, "%s:%d",
                    config.getHost(),
                    config.getPort()));
        } else {
            holder.detailsText.setText(String.format(Locale.US, "%s:%d - %s",
                    config.getHost(),
                    config.getPort(),
                    config.getMountpoint()));
        }

        // Update selection state
        boolean isSelected = position == selectedPosition;
        // The layout root must be a MaterialCardView or the cast throws ClassCastException.
        holder.itemView.setSelected(isSelected);
        ((MaterialCardView) holder.itemView).setCardBackgroundColor(
                ContextCompat.getColor(holder.itemView.getContext(),
                        isSelected ? R.color.list_item_selected : R.color.settings_card_bg)
        );

        // Item click listener
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures the position and config from this bind, not a position looked up
            // at click time.
            setSelectedPosition(position);
            if (listener != null) {
                listener.onConnectionSelected(config);
            }
            if (selectedListener != null) {
                selectedListener.onConnectionSelected(config);
            }
        });

        // Delete button
        holder.deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteClick(config);
            }
        });

        // Edit button
        holder.editButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEditClick(config);
            }
        });

        // Applied last so disabled rows also block clicks on the row and buttons. Alpha 0.5 marks
        // them as inactive.
        holder.itemView.setEnabled(enabled);
        holder.itemView.setAlpha(enabled ? 1.0f : 0.5f);
        holder.editButton.setEnabled(enabled);
        holder.deleteButton.setEnabled(enabled);
        holder.editButton.setAlpha(enabled ? 1.0f : 0.5f);
        holder.deleteButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }


    /**
     * Update connection list and refresh view
     * @param newConnections New list of connections
     */
    public void updateConnections(List<NtripConnectManager.NtripConfig> newConnections) {
        // newConnections is read after clear(). Passing the list from getConnections therefore
        // leaves the adapter empty.
        NtripConnectManager.NtripConfig previousSelected = getSelectedConnection();
        connections.clear();
        connections.addAll(newConnections);
        selectedPosition = previousSelected != null ?
                connections.indexOf(previousSelected) : RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // A full rebind is needed because the enabled state is applied per row in
        // onBindViewHolder.
        notifyDataSetChanged();
    }

    // Interface for action callbacks
    public interface OnConnectionActionListener {
        void onEditClick(NtripConnectManager.NtripConfig config);
        void onDeleteClick(NtripConnectManager.NtripConfig config);
    }


}
