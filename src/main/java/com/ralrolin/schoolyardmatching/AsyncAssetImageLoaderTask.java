/*
 * Each card image is decoded twice: once for its bounds only, then for its pixels at the sample
 * size BoardActivity.calculateInSampleSize picks from those bounds. The sampled bitmap is then
 * scaled to the card size. The drawables build up in a local list on the background thread.
 * onPostExecute hands that list to the callback taken from the first params.
 */
package com.ralrolin.schoolyardmatching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.ralrolin.schoolyardmatching.activities.BoardActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the card images from the assets off the main thread, each sampled down and scaled to its
 * card size, and hands them to the first params' callback in the order of the params. A cancelled
 * task delivers nothing.
 */
public class AsyncAssetImageLoaderTask extends AsyncTask<AsyncAssetImageLoaderTaskParams, Void, List<BitmapDrawable>> {
    private static final String TAG = "AsyncAssetImageLoader";
    private IAsyncAssetImageLoaderTaskCallback mCallback;

    @Override
    protected List<BitmapDrawable> doInBackground(AsyncAssetImageLoaderTaskParams... params) {
        List<BitmapDrawable> images = new ArrayList<BitmapDrawable>();
        // Only the first params' callback is kept, and the callbacks of the other params are
        // ignored. With no params the callback stays null, so onPostExecute delivers nothing.
        if (params.length > 0)
            mCallback = params[0].onPostExecuteCallback;
        for (AsyncAssetImageLoaderTaskParams p : params) {
            // Checked before each image, so a cancel stops the loop between decodes. AsyncTask
            // then runs onCancelled instead of onPostExecute.
            if (isCancelled())
                break;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds pass fills outWidth and outHeight without allocating pixels, and
                // calculateInSampleSize reads them from the same options.
                options.inJustDecodeBounds = true;
                decode(p, options);
                options.inSampleSize = BoardActivity.calculateInSampleSize(options, p.cardWidth, p.cardHeight);
                options.inJustDecodeBounds = false;
                // Sampling limits the memory the full decode needs, and scaling then gives the
                // exact card width and height whatever the asset's proportions.
                Bitmap bitmap = Bitmap.createScaledBitmap(decode(p, options), p.cardWidth, p.cardHeight, true);
                images.add(new BitmapDrawable(p.context.getResources(), bitmap));
            } catch (IOException e) {
                // A failed asset is logged and skipped, so the list can be shorter than params and
                // later images move up one position.
                Log.e(TAG, "exception", e);
            }
        }
        return images;
    }

    private static Bitmap decode(AsyncAssetImageLoaderTaskParams p, BitmapFactory.Options options) throws IOException {
        // A new stream is opened on each call because the bounds pass has already read the first
        // one.
        InputStream in = p.context.getAssets().open(p.assetName);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(List<BitmapDrawable> images) {
        if (mCallback != null)
            mCallback.onPostExecute(images);
    }
}
