/*
 * Shows one goods image on a pager page and lets the user pan and pinch-zoom it. onViewCreated
 * builds a URL from the goodsID and color arguments and loads it through Universal Image Loader;
 * the loader's callbacks drive the progress bar, and the loaded image goes to setBitmap. Touches
 * are ignored until that bitmap exists. After that, the touch listener rebuilds imageMatrix from a
 * snapshot in savedMatrix, clamps the scale and re-centres through centerImage. The enclosing
 * ViewPager may intercept swipes only while the image is at its minimum scale. onCreate has to run
 * before any touch, because it creates both matrices.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.GoodsImageUrls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImagePageFragment extends Fragment {
    public ImagePageFragment() {
    }

    ImageView imageView;
    ProgressBar progressBar;
    TextView goodsLabel;
    ViewPager viewPager;
    /**
     * Stays null until loading completes; touch handling and centring both depend on it.
     */
    Bitmap bitmap;
    /**
     * imageMatrix is the live transform shown by imageView; savedMatrix is its snapshot at the
     * start of a drag or pinch, which each move restores before applying its total change.
     */
    Matrix imageMatrix, savedMatrix;
    DisplayMetrics displayMetrics;
    private static final String TAG = ImagePageFragment.class.getName();
    /**
     * Shared by all pages, so a revisited image comes from the memory or disk cache instead of the
     * network.
     */
    private static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createView");

        View root = inflater.inflate(R.layout.fragment_image_page, container, false);
        bindViews(root);

        return root;
    }

    private void bindViews(View root) {
        imageView = (ImageView) root.findViewById(R.id.imageView);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        goodsLabel = (TextView) root.findViewById(R.id.lbl_goods);

        imageView.setOnTouchListener(touchListener);
        goodsLabel.setText(getGoodsId());

        displayMetrics = new DisplayMetrics();
        // Screen size in pixels, which centerImage uses as the area to centre within; this needs
        // the fragment to be attached to an activity.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "viewCreated");

        String goodsId = getGoodsId();
        String color = getColor();

        // Without a goods id nothing is loaded, the bitmap stays null and the page ignores
        // touches.
        if (goodsId != null) {
            String url = GoodsImageUrls.buildImageUrl(goodsId, color);

            ImageLoader.getInstance().loadImage(url, null, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setProgress(0);
                    setBitmap(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setProgress(0);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setProgress(0);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // A new load starts from an empty bar.
                    progressBar.setProgress(0);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Max is reset on each update so the bar shows the fraction loaded: for
                    // example, 40000 of 80000 bytes fills it halfway.
                    progressBar.setMax(total);
                    progressBar.setProgress(current);
                }
            });
        }

        super.onViewCreated(view, savedInstanceState);
    }

    private String getGoodsId() {
        Bundle args = getArguments();
        return args != null ? args.getString("goodsID") : null;
    }

    private String getColor() {
        Bundle args = getArguments();
        return args != null ? args.getString("color") : null;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // 0 means no gesture, 1 a one-finger drag, 2 a two-finger pinch.
        int mode = 0;
        PointF startPoint = new PointF();
        PointF midPoint = new PointF();
        float oldDistance = 1f;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = false;
            if (bitmap != null) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(imageMatrix);
                        startPoint.set(event.getX(), event.getY());
                        mode = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == 1) {
                            imageMatrix.set(savedMatrix);
                            // The offset is measured from the first touch, not the last event, so
                            // restoring savedMatrix first keeps moves from piling up.
                            imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

                        }
                        else if (mode == 2) {
                            float newDistance = getDistance(event);
                            // Spacing of 10 pixels or less is skipped, as at pointer-down, so a
                            // tiny distance never drives the ratio.
                            if (newDistance > 10f) {
                                imageMatrix.set(savedMatrix);

                                // Example: fingers that started 100 px apart and are now 150 px
                                // apart give a scale of 1.5, applied about the midpoint saved at
                                // pointer-down.
                                float scale = newDistance / oldDistance;
                                imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting any finger ends the gesture; a finger still down does nothing
                        // until the next touch-down.
                        mode = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDistance = getDistance(event);
                        // A pinch starts only when the two fingers are more than 10 pixels apart;
                        // otherwise the mode stays as it was.
                        if (getDistance(event) > 10f) {
                            savedMatrix.set(imageMatrix);
                            getMidPoint(midPoint, event);
                            mode = 2;
                        }
                        break;
                }

                // Runs after every event, even with no gesture, so the image is always clamped and
                // re-centred before it is drawn.
                boolean limited = limitScale();
                imageView.setImageMatrix(imageMatrix);

                if (viewPager != null)
                    viewPager.requestDisallowInterceptTouchEvent(!limited);

                handled = true;
            }

            return handled;
        }

        // Returns true when the image is at or below its minimum scale
        private boolean limitScale() {
            boolean limited = false;
            float[] values = new float[9];
            // values keeps the scale from before the clamping below, so the returned flag reflects
            // the scale the gesture asked for.
            imageMatrix.getValues(values);

            float minScale = getMinScale();

            if (mode == 2) {
                if (values[Matrix.MSCALE_X] < minScale)  {
                    // setScale replaces the whole matrix and drops any translation; adjustImage
                    // then re-centres it.
                    imageMatrix.setScale(minScale, minScale);
                }

                if (values[Matrix.MSCALE_X] > 10f)  {
                    // Zooming past 10x reverts to the matrix saved when the pinch began.
                    imageMatrix.set(savedMatrix);
                }
            }

            adjustImage();

            if (values[Matrix.MSCALE_X] <= minScale)
                limited = true;

            return limited;
        }

        private float getMinScale() {
            float minScale = 1f;

            if (bitmap != null && imageView != null)
                minScale = Math.min(minScale, imageView.getWidth()/ (float)bitmap.getWidth());

            return minScale;
        }
    };

    private void adjustImage() {
        centerImage(true, true);
    }

    /**
     * Needs a loaded bitmap. Maps the bitmap bounds through the current matrix, then in each
     * chosen direction either centres the image when it is smaller than the screen or shifts it so
     * no gap shows at an edge.
     */
    protected void centerImage(boolean horizontal, boolean vertical) {

        float dx = 0;
        float dy = 0;
        Matrix m = new Matrix();
        m.set(imageMatrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        if (vertical) {
            int screenHeight = displayMetrics.heightPixels;
            if (height < screenHeight)
                dy = (screenHeight - height)/2 - rect.top;
            else if (rect.top > 0)
                dy = -rect.top;
            else if (rect.bottom < screenHeight)
                dy = imageView.getHeight() - rect.bottom;
        }

        if (horizontal) {
            int screenWidth = displayMetrics.widthPixels;
            // Example: a screen 1080 wide and an image 540 wide at left 0 give dx = 270, leaving
            // 270 pixels on each side.
            if (width < screenWidth)
                dx = (screenWidth - width)/2 -rect.left;
            else if (rect.left > 0)
                dx = -rect.left;
            else if (rect.right < screenWidth)
                dx = screenWidth - rect.right;
        }

        imageMatrix.postTranslate(dx, dy);
    }

    /**
     * Reads pointer indices 0 and 1, so it is only called when at least two fingers are down.
     */
    private float getDistance(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);

    }

    private void getMidPoint(PointF point, MotionEvent event) {

        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x/2, y/2);

    }

    /**
     * The bitmap is assigned before adjustImage because centerImage measures it, and the adjusted
     * matrix is pushed to the view afterwards.
     */
    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        adjustImage();
        imageView.setImageMatrix(imageMatrix);
    }

    /**
     * The values go into the arguments bundle, so getGoodsId and getColor can read them again
     * after the fragment is re-created.
     */
    public static ImagePageFragment newInstance(String goodsID, String color) {
        ImagePageFragment f = new ImagePageFragment();

        Bundle args = new Bundle();
        args.putString("goodsID", goodsID);
        args.putString("color", color);
        f.setArguments(args);

        return f;
    }
}
