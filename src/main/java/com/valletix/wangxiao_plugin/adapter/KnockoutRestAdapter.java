/*
 * Shows a fixed row of eight avatar slots. The first slots take the given users' thumbnails, and
 * any slot past the end of the list shows a stock header image. setRestUsers diffs the old and new
 * lists with RaceDiffCallback and dispatches only the changes. Slot 0 gets its own foreground
 * frame when that user is the current user.
 */
package com.valletix.wangxiao_plugin.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valletix.wangxiao_plugin.R;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.wangxiao.bean.Races;

import java.util.ArrayList;
import java.util.List;

public class KnockoutRestAdapter extends RecyclerView.Adapter<KnockoutRestAdapter.RestViewHolder> {

    private List<Races.User> showUsers = new ArrayList<>();

    public KnockoutRestAdapter() {
    }

    /**
     * Passing true lets DiffUtil report moves as well. The diff runs against the old contents of
     * showUsers, so the list is swapped only after dispatch. Binds that run after this call read
     * the new users.
     */
    public void setRestUsers(List<Races.User> restUsers) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new RaceDiffCallback(showUsers, restUsers), true);
        result.dispatchUpdatesTo(this);
        showUsers.clear();
        showUsers.addAll(restUsers);
    }

    @NonNull
    @Override
    public RestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_knockout_rest, parent, false);
        return new RestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RestViewHolder holder, int position) {
        // Slots beyond the list are placeholders. For example, with 3 users, positions 3 to 7 take
        // the else branch and get the stock header.
        if (position < showUsers.size()) {
            GlideUtil.loadImage(holder.itemView.getContext(), showUsers.get(position).thumbnail,
                    R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, holder.iv_rest);
            // Only slot 0 is checked for is_me. A current user at any other position gets the
            // ordinary stroke frame.
            if (position == 0 && showUsers.get(0).is_me) {
                holder.iv_rest_foreground.setImageResource(R.drawable.wx_race_picture_me);
            } else {
                // Every branch sets the foreground. A recycled holder would otherwise keep the
                // frame from its previous binding.
                holder.iv_rest_foreground.setImageResource(R.drawable.wx_fenzu_header_stroke);
            }
        } else {
            GlideUtil.loadImage(holder.itemView.getContext(), R.drawable.wx_race_default_header, holder.iv_rest);
            holder.iv_rest_foreground.setImageResource(R.drawable.wx_fenzu_header_stroke);
        }
    }

    @Override
    public int getItemCount() {
        // Always eight slots, whatever the list size, so users past index 7 are never shown.
        return 8;
    }

    static class RestViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_rest;
        ImageView iv_rest_foreground;

        RestViewHolder(View itemView) {
            super(itemView);
            iv_rest = itemView.findViewById(R.id.iv_knockout_rest);
            iv_rest_foreground = itemView.findViewById(R.id.iv_knockout_rest_foreground);
        }
    }

}
