/*
 * Plays a panorama as an endless horizontal scroll. Four image slices named after the
 * image_panorama extra are loaded from storage into five stacked ImageViews, with the fifth
 * repeating the first. Each is scaled to the screen height and laid side by side. One looping
 * ValueAnimator moves all five; Previous and Next reverse it and Pause stops it, while before
 * KitKat a tap on the view reverses it instead. onCreate starts the animation at once when the
 * screen height is known, or otherwise after the first layout pass.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.storage.StoragePaths;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class ActivityPanorama extends BaseActivity {

    /**
     * Last requested scroll direction. Next matches the animator's forward run from 1 to 0, so the
     * first Previous press reverses it.
     */
    private enum PanoramaDirection {
        Previous,
        Next
    }

    private PanoramaDirection direction = PanoramaDirection.Next;
    /**
     * Set only when the buttons are bound on KitKat and later; updatePauseIcon uses it.
     */
    private ImageView pauseButton;
    /**
     * Null until startAnimation has passed all its checks.
     */
    private ValueAnimator animator;

    /**
     * Set by the first call that gets past the zero-height check, even if later checks then stop
     * it, so the body of startAnimation runs at most once.
     */
    private boolean started;

    //region UI

    private PanoramaLayer createBackgroundLayer(int id, String dir, int index, String ext, int height) {
        ImageView view = (ImageView) findViewById(id);

        // The slice file name is dir_index.ext; for example dir "pano", index 2 and ext "jpg" give
        // pano_2.jpg.
        File file = StoragePaths.getPhotoFileOrRaw(dir + "_" + index + "." + ext, true);

        Drawable drawable = null;

        // A missing file or empty data gives a layer with no drawable, whose size then reads as 0.
        if (file.exists()) {
            byte[] data = CachedFile.readStrippingHeader(file);
            if (data == null || data.length == 0)
                return new PanoramaLayer(view, null);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap photoImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            drawable = new BitmapDrawable(AppBase.getContext().getResources(), photoImage);
            view.setImageDrawable(drawable);
        }

        return new PanoramaLayer(view, drawable);
    }

    private int getScreenHeight() {
        Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);

        // getSize can report a height of 0, so display metrics are the fallback; 0 from both makes
        // onCreate wait for layout.
        if (point.y == 0) {
            DisplayMetrics dm = super.getResources().getDisplayMetrics();
            return dm.heightPixels;
        }

        return point.y;
    }

    //region Controls

    @SuppressLint("NewApi")
    private void changeDirection(PanoramaDirection newDirection) {
        // Any direction press also resumes a paused scroll.
        if (animator.isPaused())
            animator.resume();

        // Pressing the current direction again only resumes; a new direction posts the reversal 10
        // ms later onto the UI thread.
        if (direction != newDirection) {
            direction = newDirection;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityPanorama.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animator.reverse();
                        }
                    });
                }
            }, 10);
        }

        updatePauseIcon();
    }

    private void goNext() {
        changeDirection(PanoramaDirection.Next);
    }

    private void goPrevious() {
        changeDirection(PanoramaDirection.Previous);
    }

    @SuppressLint("NewApi")
    private void togglePause() {
        // pause and resume are API 19 calls, and only the buttons bound from KitKat on reach this
        // method.
        if (animator.isPaused())
            animator.resume();
        else
            animator.pause();

        updatePauseIcon();
    }

    //endregion

    private void startAnimation(int screenHeight, FrameLayout parentLayout) {
        // A zero height returns without setting started, so the later call from the layout
        // listener can still start.
        if (screenHeight == 0)
            return;

        if (started)
            return;

        started = true;

        String imagePath = "";
        Intent intent = super.getIntent();

        Bundle extras = intent.getExtras();
        if (extras != null)
            imagePath = extras.getString("image_panorama", "");

        if (imagePath.length() == 0)
            return;

        // The extra is split on slashes: the last part is the extension, and all parts except the
        // last two form dir, so at least three parts are needed. Example: a/b/pano/jpg gives ext
        // jpg and dir a/b, so the slices are a/b_1.jpg to a/b_4.jpg.
        String[] fileParts = imagePath.split("/");
        if (fileParts.length < 3)
            return;

        String ext = fileParts[fileParts.length - 1];

        String dir = "";
        for (int loop = 0; loop < fileParts.length - 2; loop++) {
            if (dir.length() > 0)
                dir += "/";
            dir += fileParts[loop];
        }

        PanoramaLayer layers[] = new PanoramaLayer[5];
        layers[0] = createBackgroundLayer(R.id.background_one, dir, 1, ext, screenHeight);
        layers[1] = createBackgroundLayer(R.id.background_two, dir, 2, ext, screenHeight);
        layers[2] = createBackgroundLayer(R.id.background_three, dir, 3, ext, screenHeight);
        layers[3] = createBackgroundLayer(R.id.background_four, dir, 4, ext, screenHeight);
        // The fifth view reuses slice 1, so the strip ends with the image it began with and the
        // loop wraps without a seam.
        layers[4] = createBackgroundLayer(R.id.background_five, dir, 1, ext, screenHeight);

        // Only the first slice's size is used for all five layers; without that size nothing
        // starts.
        int width = layers[0].getWidth();
        int height = layers[0].getHeight();
        if (width == 0 || height == 0)
            return;

        // The width is scaled to keep the aspect ratio at screen height: a 2000x500 slice on a
        // screen 1000 pixels high gives 4000.
        int scaledWidth = (width * screenHeight) / height;
        for (int i = 0; i < 5; i++)
            layers[i].setLayout(scaledWidth, screenHeight, i);

        // cycle spans the four distinct slices; with scaledWidth 4000 it is 16000 px.
        final int cycle = scaledWidth * 4;

        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        // An endless repeat with a linear interpolator gives a steady scroll that never stops.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // The duration, cycle*4 ms, grows with the strip, so the speed stays at 0.25 px per ms
        // whatever the size; 16000 px takes 64000 ms.
        animator.setDuration(cycle * 4);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animValue = (float) animation.getAnimatedValue();
                // val runs from cycle down to 0, and layer k sits at val - (4 - k) * scaledWidth,
                // so the views stay scaledWidth apart. At the end layer 4 reaches 0, where layer 0
                // started, and the jump back on repeat is not seen because both show slice 1.
                float val = cycle * animValue;

                layers[0].setTranslationX(val - cycle);
                layers[1].setTranslationX(val - (3 * scaledWidth));
                layers[2].setTranslationX(val - (2 * scaledWidth));
                layers[3].setTranslationX(val - scaledWidth);
                layers[4].setTranslationX(val);
            }
        });

        animator.start();

        // Before KitKat the buttons stay hidden, and a tap anywhere on the panorama reverses the
        // scroll.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (parentLayout == null)
                return;

            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reverseAnimation();
                }
            });

            return;
        }

        // bindButton makes each control visible; only the pause button is kept, for its icon.
        bindButton(R.id.imgPrevious, previousClickListener);
        bindButton(R.id.imgNext, nextClickListener);
        pauseButton = bindButton(R.id.imgPause, pauseClickListener);
    }

    private final View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goPrevious();
        }
    };

    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goNext();
        }
    };

    private final View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePause();
        }
    };

    private ImageView bindButton(int id, View.OnClickListener click) {
        ImageView button = (ImageView) super.findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(click);

        return button;
    }

    private void reverseAnimation() {
        animator.reverse();
    }

    @SuppressLint("NewApi")
    private void updatePauseIcon() {
        // The icon shows the action a tap would take: play while paused, pause while running.
        if (animator.isPaused())
            pauseButton.setImageResource(R.drawable.ic_btn_play_white);
        else
            pauseButton.setImageResource(R.drawable.ic_btn_pause_white);
    }
    //endregion

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed and the endless animator is cancelled, so it stops updating
        // the views once the screen is gone.
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panorama);

        super.getActionBar().hide();

        final int screenHeight = getScreenHeight();

        final FrameLayout parentLayout = (FrameLayout) super.findViewById(R.id.panorama);
        // Without the panorama frame nothing is started.
        if (parentLayout == null)
            return;

        //Wait for the layout to know the height
        if (screenHeight == 0) {
            final ViewTreeObserver observer = parentLayout.getRootView().getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    try {
                        // The listener is removed first, so the start runs for one layout pass
                        // only, and the root view's height is then used as the screen height.
                        observer.removeOnGlobalLayoutListener(this);
                    } catch (Exception ignored) {
                    }

                    // Any exception while starting is ignored.
                    try {
                        startAnimation(parentLayout.getRootView().getHeight(), parentLayout);
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            startAnimation(screenHeight, parentLayout);
        }
    }

    /**
     * Pairs a slice's ImageView with its drawable, which is null when no image was loaded.
     */
    private class PanoramaLayer {
        ImageView view;
        Drawable drawable;

        private PanoramaLayer(ImageView view, Drawable drawable) {
            this.view = view;
            this.drawable = drawable;
        }

        int getHeight() {
            return (drawable == null) ? 0 : drawable.getIntrinsicHeight();
        }

        int getWidth() {
            return (drawable == null) ? 0 : drawable.getIntrinsicWidth();
        }

        void setLayout(int width, int height, int index) {
            // Sizes the view to the scaled width and the screen height; horizontal position comes
            // only from setTranslationX.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

            view.setLayoutParams(params);
        }

        void setTranslationX(float value) {
            view.setTranslationX(value);
        }
    }
}
