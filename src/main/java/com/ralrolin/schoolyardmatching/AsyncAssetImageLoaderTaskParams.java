package com.ralrolin.schoolyardmatching;

import android.content.Context;

/**
 * One card image to load: the asset path, the card size to scale it to, and where to deliver it.
 */
public class AsyncAssetImageLoaderTaskParams {
    public String assetName;
    public int cardWidth;
    public int cardHeight;
    public Context context;
    public IAsyncAssetImageLoaderTaskCallback onPostExecuteCallback;
}
