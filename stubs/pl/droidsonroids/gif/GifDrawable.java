// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose native decoder cannot
// load on a JVM. It shows the GIF's first frame and keeps the running state and frame index that
// the callers set; it reads the frame count and delays from the GIF's blocks.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable {
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** delay of each frame in ms */
    private final List<Integer> delays = new ArrayList<>();
    private boolean running;
    private int frameIndex;

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        InputStream in = res.openRawResource(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        byte[] gif = bytes.toByteArray();
        readFrames(gif);
        // Only the first image is decoded, through BitmapFactory; the library decodes every frame
        // with its own native decoder.
        firstFrame = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        if (firstFrame == null) {
            throw new IOException("not a GIF: resource " + id);
        }
    }

    /** Walks the GIF's blocks, noting one delay per image. */
    private void readFrames(byte[] gif) throws IOException {
        if (gif.length < 13 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
            throw new IOException("not a GIF");
        }
        int pos = 13;
        if ((gif[10] & 0x80) != 0) {
            pos += 3 * (1 << ((gif[10] & 7) + 1));
        }
        int delay = 0;
        while (pos < gif.length) {
            int block = gif[pos++] & 0xff;
            if (block == 0x21) {
                int label = gif[pos++] & 0xff;
                if (label == 0xf9 && pos + 4 < gif.length) {
                    delay = ((gif[pos + 2] & 0xff) | (gif[pos + 3] & 0xff) << 8) * 10;
                }
                pos = skipSubBlocks(gif, pos);
            } else if (block == 0x2c) {
                int packed = gif[pos + 8] & 0xff;
                pos += 9;
                if ((packed & 0x80) != 0) {
                    pos += 3 * (1 << ((packed & 7) + 1));
                }
                pos = skipSubBlocks(gif, pos + 1);
                delays.add(delay);
                delay = 0;
            } else {
                break;
            }
        }
        if (delays.isEmpty()) {
            throw new IOException("GIF without frames");
        }
    }

    private static int skipSubBlocks(byte[] gif, int pos) {
        while (pos < gif.length) {
            int size = gif[pos++] & 0xff;
            if (size == 0) {
                break;
            }
            pos += size;
        }
        return pos;
    }

    public int getNumberOfFrames() {
        return delays.size();
    }

    public void seekToFrame(int index) {
        frameIndex = Math.max(0, Math.min(index, delays.size() - 1));
        invalidateSelf();
    }

    /** Goes to the frame shown at position ms. */
    public void seekTo(int position) {
        int time = 0;
        for (int i = 0; i < delays.size(); i++) {
            time += delays.get(i);
            if (position < time) {
                seekToFrame(i);
                return;
            }
        }
        seekToFrame(delays.size() - 1);
    }

    @Override
    public void start() {
        // start only sets the flag and no frames ever advance, unlike the library, where start
        // plays the animation.
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        // draw always shows the first frame whatever frameIndex holds, whereas the library draws
        // the frame it has decoded at that point.
        canvas.drawBitmap(firstFrame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
