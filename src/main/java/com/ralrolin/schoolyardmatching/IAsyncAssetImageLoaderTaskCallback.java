/*
 * Receives the loader task's decoded card images once loading completes.
 */
package com.ralrolin.schoolyardmatching;

import android.graphics.drawable.BitmapDrawable;

import java.util.List;

public interface IAsyncAssetImageLoaderTaskCallback {
    void onPostExecute(List<BitmapDrawable> images);
}
