package com.jalrorix.wangxiao;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;

import com.valletix.wangxiao_base.HeadGridView;
import com.valletix.wangxiao_plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class RaceScratchTest {
    @Test
    public void scratch() throws Exception {
        File file = new File(getClass().getResource("/race/lobby.json").toURI());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WangXiaoActivity.class)
                .putExtra(BaseActivity.EXTRA_DATA, file.getPath());
        WangXiaoActivity activity = Robolectric.buildActivity(WangXiaoActivity.class, intent).setup().get();
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            HeadGridView grid = (HeadGridView) activity.findViewById(R.id.headerContainer);
            System.out.println("t=" + i * 0.5 + " shown=" + activity.shown + " " + (grid == null ? "" : dump(grid)));
        }
    }

    static String dump(HeadGridView grid) throws Exception {
        Field f = HeadGridView.class.getDeclaredField("items");
        f.setAccessible(true);
        Drawable[] items = (Drawable[]) f.get(grid);
        StringBuilder sb = new StringBuilder();
        for (Drawable d : items) {
            if (d == null) { sb.append("null "); continue; }
            if (d instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) {
                sb.append(String.format("%08x ", ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) d).getBitmap().getPixel(0, 0)));
            } else sb.append(d.getClass().getSimpleName() + " ");
        }
        return sb.toString();
    }
}
