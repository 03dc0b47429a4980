/*
 * Wraps Glide so callers can load an image by URL or resource id, either straight into an
 * ImageView or into a Callback. Every request starts from the application context, so it follows
 * the application's lifecycle rather than a screen's. The overloads with more options share
 * request for the animation and size setup, then add placeholder and error images. The Callback
 * overloads go through target, which turns Glide's target events into Callback calls.
 */
package com.jalrorix.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Image loading through Glide. animate: cross-fade the result in; sizeMultiplier: load at that
 * fraction of the target's size (1 = full size).
 */
public class GlideUtil {

    /** Receives the loaded image on the main thread. */
    public static abstract class Callback {
        /**
         * Optional, and empty by default; it receives the placeholder as the load begins.
         */
        public void onLoadStarted(Drawable placeholder) {
        }

        /**
         * Gets the error drawable that was given to the request; the Exception Glide reports is
         * not passed on.
         */
        public void onLoadFailed(Drawable errorDrawable) {
        }

        /**
         * The only method a caller must implement; it receives the loaded GlideDrawable as a plain
         * Drawable.
         */
        public abstract void onResourceReady(Drawable resource);
    }

    /**
     * Builds the shared part of each request; callers then add the placeholder, the error image
     * and the destination.
     */
    private static DrawableRequestBuilder<String> request(Context context, String url, boolean animate, int sizeMultiplier) {
        DrawableRequestBuilder<String> builder = Glide.with(context.getApplicationContext()).load(url)
                .sizeMultiplier(sizeMultiplier);
        // crossFade fades from the placeholder to the result, while dontAnimate swaps it in at
        // once.
        return animate ? builder.crossFade() : builder.dontAnimate();
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        // The plain overloads set no placeholder, error image or size multiplier, and keep Glide's
        // default animation.
        Glide.with(context.getApplicationContext()).load(url).into(imageView);
    }

    public static void loadImage(Context context, int resId, ImageView imageView) {
        Glide.with(context.getApplicationContext()).load(resId).into(imageView);
    }

    public static void loadImage(Context context, String url, Drawable placeholder, Drawable error,
                                 boolean animate, int sizeMultiplier, ImageView imageView) {
        request(context, url, animate, sizeMultiplier).placeholder(placeholder).error(error).into(imageView);
    }

    /** placeholder and error are drawable ids; 0 means none. */
    public static void loadImage(Context context, String url, int placeholder, int error,
                                 boolean animate, int sizeMultiplier, ImageView imageView) {
        request(context, url, animate, sizeMultiplier).placeholder(placeholder).error(error).into(imageView);
    }

    public static void loadDrawable(Context context, String url, Drawable placeholder, Drawable error,
                                    boolean animate, int sizeMultiplier, Callback callback) {
        // The target has no view to measure, so Glide's no-argument SimpleTarget asks for the
        // image at its original size.
        request(context, url, animate, sizeMultiplier).placeholder(placeholder).error(error).into(target(callback));
    }

    public static void loadDrawable(Context context, String url, int placeholder, int error,
                                    boolean animate, int sizeMultiplier, Callback callback) {
        request(context, url, animate, sizeMultiplier).placeholder(placeholder).error(error).into(target(callback));
    }

    /**
     * Passes each event on to the callback, leaving out the exception and the GlideAnimation.
     */
    private static SimpleTarget<GlideDrawable> target(final Callback callback) {
        return new SimpleTarget<GlideDrawable>() {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                callback.onLoadStarted(placeholder);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                callback.onLoadFailed(errorDrawable);
            }

            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                callback.onResourceReady(resource);
            }
        };
    }
}
