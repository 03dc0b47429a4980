/*
 * Shows users as a list of avatar images. setOutUsers replaces the whole list and rebinds every
 * row. Each row loads that user's thumbnail through GlideUtil, passing the same default icon
 * drawable in both fallback slots.
 */
package com.valletix.wangxiao_plugin.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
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

public class KnockoutOutAdapter extends RecyclerView.Adapter<KnockoutOutAdapter.KnockoutViewHolder> {

    /**
     * The adapter owns this list; setOutUsers copies the caller's users into it. Later edits to
     * the caller's list do not appear until setOutUsers is called again.
     */
    private List<Races.User> showUsers = new ArrayList<>();

    /**
     * Clearing before addAll replaces the list instead of appending to it. No finer diff is
     * computed, so notifyDataSetChanged rebinds all rows. A null argument would throw in addAll
     * after the old users were already cleared.
     */
    public void setOutUsers(List<Races.User> outUsers) {
        showUsers.clear();
        showUsers.addAll(outUsers);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public KnockoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_knockout_out, parent, false);
        return new KnockoutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KnockoutViewHolder holder, int position) {
        // position is bounded by getItemCount, which is the list size, so it always indexes an
        // existing user.
        GlideUtil.loadImage(holder.itemView.getContext(), showUsers.get(position).thumbnail,
                R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, holder.iv_out);
    }

    @Override
    public int getItemCount() {
        return showUsers.size();
    }

    static class KnockoutViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_out;
        KnockoutViewHolder(View itemView) {
            super(itemView);
            iv_out = itemView.findViewById(R.id.iv_knockout_out);
        }
    }
}
