/*
 * Shows one frame at a time, cut from a horizontal sprite sheet loaded through Glide, and steps
 * through frames as the finger drags sideways. setSpinImageUrl loads the sheet and shows frame 0.
 * Until the sheet arrives, touches go to the normal image view. Each move computes the frame from
 * the frame at touch-down plus the drag distance. The slice is cut and redrawn only when that
 * frame differs from the current one.
 */
package com.quadalio.mall.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 360° 旋转图：服务器的一张图横向排着 frames 个角度，横向拖动逐帧转动
 */
public class SpinImageView extends ImageView {
    private Bitmap sheet;
    private int frames = 1;
    private int frame;
    private float downX;
    private int downFrame;

    public SpinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setSpinImageUrl(String url, int frames) {
        // Clamps to at least one frame, so the modulo and division by frames never divide by zero.
        this.frames = Math.max(1, frames);
        GlideApp.with(getContext()).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                sheet = resource;
                showFrame(0);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                ToastUtils.showToast(getContext(), "图片加载失败");
            }
        });
    }

    private void showFrame(int index) {
        // Wraps any index into 0..frames-1, negatives included. With 8 frames, -1 gives ((-1 % 8)
        // + 8) % 8 = 7.
        frame = ((index % frames) + frames) % frames;
        // Each frame is an equal slice of the sheet's width. An 800px sheet with 8 frames gives
        // 100px slices, and frame 3 starts at x 300.
        int width = sheet.getWidth() / frames;
        setImageBitmap(Bitmap.createBitmap(sheet, frame * width, 0, width, sheet.getHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheet == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downFrame = frame;
            // Stops scrolling parents from taking over the horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 拖过一帧宽度（视图宽度 / 帧数）转一帧
            int step = Math.max(1, getWidth() / frames);
            // Dragging left, where downX is greater than the current x, advances the frames. With
            // a 50px step, a 120px drag left lands two frames ahead of downFrame.
            int next = downFrame + (int) ((downX - event.getX()) / step);
            if (((next % frames) + frames) % frames != frame) {
                showFrame(next);
            }
        }
        // Consumes every event once the sheet is loaded, so ACTION_MOVE events keep arriving.
        return true;
    }
}
