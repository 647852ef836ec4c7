/*
 * Stand-in for the FlipImageView library, which no registry here serves: a small working
 * replacement with only the members the app calls. It shows its drawable, or its flipped drawable
 * once flipped, and turns about the vertical axis when toggled.
 */
package fr.castorflex.android.flipimageview.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class FlipImageView extends ImageView {

    public interface OnFlipListener {
        void onClick(FlipImageView view);

        void onFlipStart(FlipImageView view);

        void onFlipEnd(FlipImageView view);
    }

    private static final long HALF_TURN_MS = 150;

    private Drawable mDrawable;
    private Drawable mFlippedDrawable;
    private boolean mFlipped;
    private OnFlipListener mListener;

    public FlipImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        // A tap only tells the listener; the listener decides whether to flip.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onClick(FlipImageView.this);
            }
        });
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (!mFlipped) setImageDrawable(drawable);
    }

    public void setFlippedDrawable(Drawable drawable) {
        mFlippedDrawable = drawable;
        if (mFlipped) setImageDrawable(drawable);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    /** Turns the view edge-on, swaps the face shown, then turns it back. */
    public void toggleFlip() {
        mFlipped = !mFlipped;
        if (mListener != null) mListener.onFlipStart(this);
        animate().rotationY(90f).setDuration(HALF_TURN_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setImageDrawable(mFlipped ? mFlippedDrawable : mDrawable);
                setRotationY(-90f);
                animate().rotationY(0f).setDuration(HALF_TURN_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onFlipEnd(FlipImageView.this);
                    }
                });
            }
        });
    }
}
