/*
 * Binds a list of per-user results to rows that show an avatar, a name, the time taken in seconds
 * and a result icon. setUserResultInfos replaces the whole list and redraws every row, and the row
 * layout is chosen by the activity's useOldVersion flag.
 */
package com.valletix.wangxiao_plugin;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.tools.GlideUtil;
import com.jalrorix.wangxiao.BaseActivity;
import com.jalrorix.wangxiao.bean.UserResultInfo;

import java.text.DecimalFormat;
import java.util.List;

public class UserResultAdapter extends RecyclerView.Adapter<UserResultAdapter.UserResultViewHolder> {
    private BaseActivity activity;
    private List<UserResultInfo> userResultInfos;


    public UserResultAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public void setUserResultInfos(List<UserResultInfo> userResultInfos) {
        this.userResultInfos = userResultInfos;
        this.notifyDataSetChanged();
    }


    @NonNull
    @Override
    public UserResultViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // The old layout is used only when the activity is present and has the flag set. Both
        // layouts must contain the four view ids the view holder looks up.
        int layoutId = R.layout.layout_wx_interupt_finish_exercises_item_new;
        if (activity != null && activity.useOldVersion) {
            layoutId = R.layout.layout_wx_interupt_finish_exercises_item;
        }
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new UserResultViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull UserResultViewHolder userResultViewHolder, int i) {
        UserResultInfo userResultInfo = userResultInfos.get(i);
        GlideUtil.loadImage(userResultViewHolder.itemView.getContext(), userResultInfo.headImage, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, userResultViewHolder.iv_avatar);
        userResultViewHolder.tv_name.setText(userResultInfo.userName);

        //设置答题时间
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String s = decimalFormat.format(userResultInfo.consumeTime / 1000f) + "s";
        userResultViewHolder.tv_time.setText(s);

        // A result of 0 gets the right icon, 1 gets the wrong icon, and any other value gets the
        // combined icon.
        userResultViewHolder.iv_correct.setImageResource(  //答题情况
                userResultInfo.result == 0 ?
                        R.drawable.wx_group_right :
                        userResultInfo.result == 1 ?
                                R.drawable.wx_group_wrong :
                                R.drawable.wx_group_right_wrong);


    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so no row is bound before setUserResultInfos is called.
        return userResultInfos == null ? 0 : userResultInfos.size();
    }

    static class UserResultViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_avatar;
        TextView tv_name;
        TextView tv_time;
        ImageView iv_correct;

        UserResultViewHolder(View view) {
            super(view);
            iv_avatar = view.findViewById(R.id.iv_avatar);
            tv_name = view.findViewById(R.id.tv_name);
            tv_time = view.findViewById(R.id.tv_time);
            iv_correct = view.findViewById(R.id.iv_correct);
        }
    }
}
