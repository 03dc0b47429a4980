/*
 * Tells DiffUtil how two lists of race users differ, pairing positions freely and judging content
 * only by each user's id.
 */
package com.valletix.wangxiao_plugin.adapter;

import android.support.v7.util.DiffUtil;

import com.jalrorix.wangxiao.bean.Races;

import java.util.List;

public class RaceDiffCallback extends DiffUtil.Callback {
    private List<Races.User> oldList;
    private List<Races.User> newList;

    RaceDiffCallback(List<Races.User> oldList, List<Races.User> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Every pair counts as the same item, so an id mismatch is reported as a change rather
        // than a removal plus insertion.
        return true;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Example: old id 5 against new id 7 gives false, so that row is rebound; equal ids leave
        // it untouched.
        final int oldId = oldList.get(oldItemPosition).id;
        final int newId = newList.get(newItemPosition).id;
        return oldId == newId;
    }
}
