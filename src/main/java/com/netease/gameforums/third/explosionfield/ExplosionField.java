/*
 * Overlay view that draws a view as a 12×12 grid of colored dots which fly outward, fall and fade
 * over one second. attach2Window adds a full-size instance over the activity content, and explode
 * samples the target view's pixels into particles, shrinks the real view away and drives mProgress
 * from 0 to 1. onDraw places every particle from its start point, velocity and the current
 * progress.
 */
package com.netease.gameforums.third.explosionfield;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Full-window overlay that breaks a view into coloured particles which fly apart and fade out.
 */
public class ExplosionField extends View {
    private static final int GRID = 12;
    private static final long DURATION = 1000;

    /**
     * Each entry holds start x, start y, total x travel, total y travel and the ARGB color stored
     * as a float and cast back to int when drawn.
     */
    private final List<float[]> mParticles = new ArrayList<float[]>(); // x, y, vx, vy, color
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starting at 1 makes onDraw draw nothing until explode runs, and drawing stops again once the
     * animation reaches 1.
     */
    private float mProgress = 1f;
    private float mSize;

    public ExplosionField(Context context) {
        super(context);
    }

    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField field = new ExplosionField(activity);
        root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    public static void detachFromWindow(Activity activity, ExplosionField field) {
        ViewGroup root = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        if (root != null && field != null) {
            root.removeView(field);
        }
    }

    public void explode(final View view) {
        int w = view.getWidth(), h = view.getHeight();
        // Bitmap.createBitmap throws on a zero size, so an unlaid-out view is skipped.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] viewPos = new int[2], myPos = new int[2];
        view.getLocationInWindow(viewPos);
        // Subtracting this overlay's window position makes the particle coordinates local to the
        // overlay, so they start exactly over the exploded view.
        getLocationInWindow(myPos);
        Random random = new Random();
        mParticles.clear();
        // Example: a 240×120 view gives mSize 20, so dots start with radius 10 and shrink to 0.
        mSize = Math.max(w, h) / (float) GRID;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                int px = (int) ((i + 0.5f) * w / GRID), py = (int) ((j + 0.5f) * h / GRID);
                float x = viewPos[0] - myPos[0] + px, y = viewPos[1] - myPos[1] + py;
                // Velocity points away from the view's center and is scaled by a random factor
                // between 2 and 4. Example: the left-column sample at px 10 in a 240-wide view
                // travels between -440 and -220 px in total.
                float vx = (px - w / 2f) * (1 + random.nextFloat()) * 2, vy = (py - h / 2f) * (1 + random.nextFloat()) * 2;
                mParticles.add(new float[]{x, y, vx, vy, bitmap.getPixel(px, py)});
            }
        }
        // Colors have already been copied into the particles, so the bitmap is released right
        // away.
        bitmap.recycle();
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(150).start();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress >= 1f) {
            return;
        }
        float radius = mSize / 2 * (1 - mProgress);
        for (float[] p : mParticles) {
            mPaint.setColor((int) p[4]);
            mPaint.setAlpha((int) (Color.alpha((int) p[4]) * (1 - mProgress)));
            // outward drift plus a little gravity
            float x = p[0] + p[2] * mProgress;
            // The quadratic term adds a fall that accelerates with progress, reaching mSize × 20
            // px at the end (400 px when mSize is 20).
            float y = p[1] + p[3] * mProgress + mSize * 20 * mProgress * mProgress;
            canvas.drawCircle(x, y, radius, mPaint);
        }
    }
}
