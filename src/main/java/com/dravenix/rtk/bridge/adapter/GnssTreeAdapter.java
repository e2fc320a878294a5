/*
 * Shows a two-level tree of group rows and leaf rows in a RecyclerView by keeping a flat list of
 * only the rows currently visible. setData replaces the labels and shows collapsed group rows
 * only. Tapping a group inserts or removes its leaf rows directly after it, and tapping a leaf
 * makes it the only selected row and reports its group and leaf indices to the listener. The
 * L-shaped connector lines come from a separate decoration that reads the same flat list, so they
 * appear only after attachLinesToRecyclerView is called.
 */
package com.dravenix.rtk.bridge.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenix.rtk.bridge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手风琴树形适配器（原生 RecyclerView 实现，不依赖三方库）。
 *
 * <ul>
 *   <li>多组展开：可同时展开多个分类</li>
 *   <li>单选：一旦选中一个子节点，取消所有其它子节点的选中</li>
 *   <li>展开/折叠图标：展开时显示 '−'，折叠时显示 '+'</li>
 *   <li>树形连接线：间距 16dp</li>
 * </ul>
 */
public class GnssTreeAdapter extends RecyclerView.Adapter<GnssTreeAdapter.NodeViewHolder> {

    /** 叶子被选中时回调 */
    public interface OnLeafSelectedListener {
        void onLeafSelected(int groupIndex, int leafIndex);
    }

    // ------------------------------------------------------------------
    // 数据结构
    // ------------------------------------------------------------------

    /** 树形行：分类行或叶子行 */
    static class TreeRow {
        /**
         * Group rows carry leafIndex -1 and false sibling flags; leaf rows store their index in
         * the group's label list, which is what the listener receives.
         */
        final boolean isGroup;
        final int groupIndex;
        final int leafIndex;         // -1 表示是分类行
        final String label;
        final boolean lastSibling;   // 是否为同级最后一个子节点（决定竖线是否延伸到行底部）
        final boolean parentIsLast;  // 父级分类是否为最后一个
        boolean expanded;            // 仅当分类行有意义
        /**
         * Only selectLeaf sets this; collapsing discards leaf rows and expanding builds new ones,
         * so a selection does not survive collapsing its group.
         */
        boolean selected;            // 仅当叶子行有意义

        TreeRow(String label, int groupIndex) {
            this.label = label;
            this.isGroup = true;
            this.groupIndex = groupIndex;
            this.leafIndex = -1;
            this.lastSibling = false;
            this.parentIsLast = false;
        }

        TreeRow(String label, int groupIndex, int leafIndex, boolean lastSibling, boolean parentIsLast) {
            this.label = label;
            this.isGroup = false;
            this.groupIndex = groupIndex;
            this.leafIndex = leafIndex;
            this.lastSibling = lastSibling;
            this.parentIsLast = parentIsLast;
        }
    }

    // ------------------------------------------------------------------
    // 字段
    // ------------------------------------------------------------------

    private OnLeafSelectedListener listener;

    /** 当前展示的扁平列表 */
    final List<TreeRow> displayList = new ArrayList<>();

    /** 分类数据（外部注入） */
    private final List<String> groupLabels = new ArrayList<>();
    /**
     * Indexed in parallel with groupLabels: expanding group i reads leafLabels.get(i), so leaves
     * needs at least as many entries as groups.
     */
    private final List<List<String>> leafLabels = new ArrayList<>();

    // ------------------------------------------------------------------
    // 公共 API
    // ------------------------------------------------------------------

    public void setListener(OnLeafSelectedListener listener) {
        this.listener = listener;
    }

    /** 设置树形数据并刷新（所有分类初始为收起状态）。 */
    public void setData(List<String> groups, List<List<String>> leaves) {
        // The caller's outer lists are copied element by element, and the rebuild plus
        // notifyDataSetChanged drops any expansion and selection.
        groupLabels.clear();
        leafLabels.clear();
        groupLabels.addAll(groups);
        leafLabels.addAll(leaves);
        rebuildDisplayList();
        notifyDataSetChanged();
    }

    /** 为 RecyclerView 附加树形连接线装饰器 */
    public void attachLinesToRecyclerView(RecyclerView recyclerView) {
        // The decoration reads this adapter's displayList, so it only draws correctly on the
        // RecyclerView this adapter feeds.
        recyclerView.addItemDecoration(new TreeLineDecoration());
    }

    // ------------------------------------------------------------------
    // RecyclerView.Adapter 覆写
    // ------------------------------------------------------------------

    @NonNull
    @Override
    public NodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gnss_node, parent, false);
        return new NodeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull NodeViewHolder holder, int position) {
        TreeRow row = displayList.get(position);

        // Each branch sets indent width, expander visibility and typeface, because a recycled
        // holder may last have shown the other kind of row.
        if (row.isGroup) {
            setWidth(holder.indent, 0);
            holder.expand.setVisibility(View.VISIBLE);
            holder.expand.setText(row.expanded ? "\u2212" : "+");
            holder.label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        } else {
            // Leaf indent is 32dp, twice the decoration's 16dp offset, so the connector's
            // horizontal stroke ends where the leaf content begins.
            setWidth(holder.indent, dp(holder.itemView, 32));
            holder.expand.setVisibility(View.GONE);
            holder.label.setTypeface(android.graphics.Typeface.DEFAULT);
        }

        holder.label.setText(row.label);
        holder.itemView.setSelected(row.selected);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, not captured at bind, because expanding or
            // collapsing shifts rows below without rebinding them; NO_POSITION occurs while the
            // holder is being removed.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            TreeRow tapped = displayList.get(pos);
            if (tapped.isGroup) {
                toggleGroup(pos, tapped);
            } else {
                selectLeaf(pos, tapped);
            }
        });
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    // ------------------------------------------------------------------
    // 内部逻辑
    // ------------------------------------------------------------------

    /** 重建显示列表（收起全部子节点） */
    private void rebuildDisplayList() {
        displayList.clear();
        for (int i = 0; i < groupLabels.size(); i++) {
            displayList.add(new TreeRow(groupLabels.get(i), i));
        }
    }

    /** 展开/收起某组 */
    private void toggleGroup(int position, TreeRow group) {
        group.expanded = !group.expanded;
        boolean isLastGroup = group.groupIndex == groupLabels.size() - 1;
        if (!group.expanded) {
            // ── 折叠 ──
            int removed = 0;
            // A group's leaves sit contiguously after it, so removing until the next group row or
            // the list end removes exactly those leaves; collapsing A at 0 in [A, A0, A1, B]
            // removes 2 rows, leaving [A, B].
            while (position + 1 < displayList.size() && !displayList.get(position + 1).isGroup) {
                displayList.remove(position + 1);
                removed++;
            }
            notifyItemRangeRemoved(position + 1, removed);
        } else {
            // ── 展开 ──
            List<String> leaves = leafLabels.get(group.groupIndex);
            for (int i = 0; i < leaves.size(); i++) {
                boolean isLastLeaf = (i == leaves.size() - 1);
                // Expanding A at 0 in [A, B] with two leaves yields [A, A0, A1, B] and notifies
                // two inserts starting at 1; only A1 gets lastSibling true.
                displayList.add(position + 1 + i,
                        new TreeRow(leaves.get(i), group.groupIndex, i, isLastLeaf, isLastGroup));
            }
            notifyItemRangeInserted(position + 1, leaves.size());
        }
        // 刷新组行（切换 +/-）
        notifyItemChanged(position);
    }

    /** 选择某个叶子（全局单选），并触发 UI 更新 + 回调 */
    private void selectLeaf(int position, TreeRow leaf) {
        // Clears every selected leaf in the displayed rows, including rows in other groups, so
        // after the tapped leaf is set exactly one displayed leaf is selected.
        for (int i = 0; i < displayList.size(); i++) {
            TreeRow row = displayList.get(i);
            if (!row.isGroup && row.selected) {
                row.selected = false;
                notifyItemChanged(i);
            }
        }
        leaf.selected = true;
        notifyItemChanged(position);
        // The listener receives group and leaf indices, not display positions, and fires even when
        // the tapped leaf was already selected.
        if (listener != null) {
            listener.onLeafSelected(leaf.groupIndex, leaf.leafIndex);
        }
    }

    /**
     * Skipping setLayoutParams when the width is unchanged avoids a layout request on every bind.
     */
    private static void setWidth(View v, int widthPx) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp.width != widthPx) {
            lp.width = widthPx;
            v.setLayoutParams(lp);
        }
    }

    // ------------------------------------------------------------------
    // 树形连接线装饰器
    // ------------------------------------------------------------------

    static int dp(View view, float dp) {
        // Converts dp to whole pixels with the view's display density; for example, 16dp at
        // density 2.75 gives 44px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                view.getResources().getDisplayMetrics()));
    }

    class TreeLineDecoration extends RecyclerView.ItemDecoration {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        {
            paint.setColor(0xFF888888);
            paint.setStrokeWidth(1.5f);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int pos = parent.getChildAdapterPosition(child);
                // Skips views with no adapter position, such as rows animating out after removal,
                // and positions past the list during changes.
                if (pos < 0 || pos >= displayList.size()) continue;
                TreeRow row = displayList.get(pos);
                if (row.isGroup) continue;

                // At density 2 with child left 0, the vertical line sits at x=32 and the
                // horizontal stroke runs from 32 to 64, where the 64px leaf indent ends.
                int treeIndent = dp(child, 16);
                float left = child.getLeft();
                float top = child.getTop();
                float bottom = child.getBottom();
                float midY = (top + bottom) / 2f;
                float lineX = left + treeIndent;

                // L 形连接线
                // 纵线：延伸到节点中心（最后一个子节点），或到项底部
                float vEnd = row.lastSibling ? midY : bottom;
                // Stopping at midY on the last leaf forms the corner; other leaves run to the
                // bottom so the line joins the next row's.
                c.drawLine(lineX, top, lineX, vEnd, paint);
                // 横线
                c.drawLine(lineX, midY, lineX + treeIndent, midY, paint);
            }
        }
    }

    // ------------------------------------------------------------------
    // ViewHolder
    // ------------------------------------------------------------------

    static class NodeViewHolder extends RecyclerView.ViewHolder {
        final View indent;
        final TextView expand;
        final TextView label;

        NodeViewHolder(@NonNull View itemView) {
            super(itemView);
            indent = itemView.findViewById(R.id.gnss_node_indent);
            expand = itemView.findViewById(R.id.gnss_node_expand);
            label = itemView.findViewById(R.id.gnss_node_label);
        }
    }
}
