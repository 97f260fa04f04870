/*
 * Keeps two parallel lists, texts and actions: add appends to both and clear empties both, so
 * index i of each belongs to row i. Neither method notifies, so callers call notifyDataSetChanged
 * after a batch, as the catalogue screens do. Each row binds its title, second text and a click
 * that runs the row's action.
 */
package org.valneno.tang300;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the catalogues: a title, a second text and what a tap does. Groups (types, authors,
 * tags, grades) and poems use the same row.
 */
public class CatelogAdapter extends RecyclerView.Adapter<CatelogAdapter.VH> {
    /**
     * Each entry is {title, second text}, in row order.
     */
    private final List<String[]> texts = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    public void clear() {
        texts.clear();
        actions.clear();
    }

    public void add(String title, String sub, Runnable action) {
        texts.add(new String[]{title, sub});
        actions.add(action);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_more, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH vh, int position) {
        vh.tvTitle.setText(texts.get(position)[0]);
        vh.tvType.setText(texts.get(position)[1]);
        // The position is read when the row is tapped, not when it is bound, so the action belongs
        // to the row's current place.
        vh.itemView.setOnClickListener(v -> actions.get(vh.getAdapterPosition()).run());
    }

    @Override
    public int getItemCount() {
        return texts.size();
    }

    /**
     * Holds the two text views of list_item_more, so binding does not look them up again.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvType;

        VH(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvType = itemView.findViewById(R.id.tv_type);
        }
    }
}
