/*
 * Shows output profiles as cards with a name, type label and summary, and tracks one selected row
 * by index. Tapping a card selects it and reports that profile to the listener, while the edit and
 * delete buttons pass their profile to the same listener. Callers replace the whole list through
 * updateConnections and can dim and disable every row with setEnabled, and both redraw all rows.
 * The selected index is not reset when the list is replaced.
 */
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

/**
 * Adapter for the output profile list.
 */
public final class OutputConnectionAdapter extends RecyclerView.Adapter<OutputConnectionAdapter.ViewHolder> {

    private final List<OutputProfileConfig> connections = new ArrayList<>();
    /**
     * Index into connections, or NO_POSITION when nothing is selected; after the list shrinks it
     * can point past the end, which getSelectedConnection guards against.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnConnectionClickListener listener;
    private boolean enabled = true;

    public interface OnConnectionClickListener {
        void onConnectionSelected(OutputProfileConfig config);
        void onEditClick(OutputProfileConfig config);
        void onDeleteClick(OutputProfileConfig config);
    }

    public void setOnConnectionClickListener(OnConnectionClickListener listener) {
        this.listener = listener;
    }

    public List<OutputProfileConfig> getConnections() {
        // Hands out a copy, so callers cannot change the backing list without the adapter being
        // notified.
        return new ArrayList<>(this.connections);
    }

    public OutputProfileConfig getSelectedConnection() {
        // With a selection of 3 and a list of 2 profiles this returns null instead of throwing.
        if (selectedPosition >= 0 && selectedPosition < connections.size()) {
            return connections.get(selectedPosition);
        }
        return null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Redraws both the old and the new row so the old card loses its highlight and the new one
     * gains it; passing NO_POSITION clears the selection and redraws only the old row.
     */
    public void setSelectedPosition(int position) {
        int previousSelected = selectedPosition;
        selectedPosition = position;
        if (previousSelected != RecyclerView.NO_POSITION) {
            notifyItemChanged(previousSelected);
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * The selected index is kept as is, so the same row number stays highlighted even if a
     * different profile now sits there.
     */
    public void updateConnections(List<OutputProfileConfig> newConnections) {
        connections.clear();
        connections.addAll(newConnections);
        notifyDataSetChanged();
    }

    /**
     * Rows read the enabled flag only while binding, so every row must be redrawn for a change to
     * show.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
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
        final OutputProfileConfig connection = connections.get(position);
        holder.nameText.setText(connection.getProfileName());
        holder.typeText.setText(connection.getTypeLabel());
        holder.detailsText.setText(connection.getSummary());

        // The card cast below requires the layout root to be a MaterialCardView; the selected row
        // gets the highlight colour.
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        ((MaterialCardView) holder.itemView).setCardBackgroundColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                selected ? R.color.list_item_selected : R.color.settings_card_bg));
        // The position and profile are captured at bind time; selection is updated before the
        // listener runs, so the highlight is already moved when the callback fires.
        holder.itemView.setOnClickListener(v -> {
            setSelectedPosition(position);
            // With no listener set, a tap only changes the selection.
            if (listener != null) {
                listener.onConnectionSelected(connection);
            }
        });
        holder.editButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEditClick(connection);
            }
        });
        holder.deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteClick(connection);
            }
        });
        // Disabled rows drop to half opacity and stop taking clicks on the card and both buttons.
        holder.itemView.setEnabled(enabled);
        holder.itemView.setAlpha(enabled ? 1f : 0.5f);
        holder.editButton.setEnabled(enabled);
        holder.deleteButton.setEnabled(enabled);
        holder.editButton.setAlpha(enabled ? 1f : 0.5f);
        holder.deleteButton.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    /**
     * Holds the row's child views, looked up once per inflated row, so binding does not search the
     * view tree again.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView typeText;
        final TextView detailsText;
        final ImageButton editButton;
        final ImageButton deleteButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_ntrip_host);
            typeText = itemView.findViewById(R.id.tv_connection_type);
            detailsText = itemView.findViewById(R.id.tv_ntrip_details);
            editButton = itemView.findViewById(R.id.btn_edit);
            deleteButton = itemView.findViewById(R.id.btn_delete);
        }
    }
}
