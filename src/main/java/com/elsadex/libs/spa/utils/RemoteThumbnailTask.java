/*
 * Fetches a thumbnail from another component through local broadcasts and blocks its own thread
 * until the answer has been handled. run registers responseReceiver and broadcasts an ImageRequest
 * of type 1, then waits on a semaphore that starts with no permits. The receiver ignores responses
 * for other images. For a returned Bitmap it encodes the bitmap and calls the listener directly.
 * For a returned URL it stores the URL on the image and runs a ThumbnailGeneratorTask through
 * AsyncTask. Both branches unregister the receiver and release the permit that lets run return.
 */
package com.elsadex.libs.spa.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.models.ImageRequest;

import java.util.concurrent.Semaphore;

class RemoteThumbnailTask implements Runnable
{
    private Context context;
    private FFImage image;
    private SPAThumbnailTaskListener listener;
    private RequestMetadata metadata;
    
    private Semaphore semaphore;
    
    RemoteThumbnailTask(Context context, FFImage image, SPAThumbnailTaskListener listener, RequestMetadata metadata)
    {
        this.context = context;
        this.image = image;
        this.listener = listener;
        this.metadata = metadata;
        // Zero permits, so run blocks in acquire until the receiver releases one.
        this.semaphore = new Semaphore(0);
    }
    
    @Override
    public void run()
    {
        Log.d("fujifilm.RemoteThumb", String.format("Requesting thumbnail from external source for image \"%s\"", image.getUniqueIdentifier()));
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GET_IMAGE_RESPONSE");
        // Registered before the request goes out, so a response sent straight back is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(responseReceiver, filter);
        
        // Type 1 marks a thumbnail request; the receiver ignores responses of any other type.
        ImageRequest request = new ImageRequest(image, 1, metadata);
        
        Intent intent = new Intent("ACTION_GET_IMAGE");
        intent.putExtra("EXTRA_IMAGE_REQUEST", request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    
        // Block until the response has been handled
        try {
            // run must not execute on the main thread: LocalBroadcastManager delivers
            // sendBroadcast on the main looper, so blocking that thread would keep the receiver
            // from ever releasing the permit.
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.w("fujifilm.RemoteThumb", String.format("Dropping listener for thumbnail \"%s\" due to InterruptedException", image.getUniqueIdentifier()), e);
            // On interrupt the receiver is removed, so a late response is dropped and the listener
            // is never called for this image.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
        }
    }
    
    private BroadcastReceiver responseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("ACTION_GET_IMAGE_RESPONSE")) {
                    ImageRequest request = (ImageRequest) intent.getSerializableExtra("EXTRA_IMAGE_REQUEST");
                    
                    if (request != null && request.getRequestType() == 1) {
                        FFImage image = request.getImage();
                        // Every pending task's receiver hears each response on this action, so
                        // each one keeps only the response whose image matches its own by unique
                        // identifier.
                        if (!image.getUniqueIdentifier().equals(RemoteThumbnailTask.this.image.getUniqueIdentifier())) {
                            // Thumbnail for different image requested
                            return;
                        }
                        
                        if (intent.hasExtra("EXTRA_GENERATED_IMAGE")) {
                            Bitmap generatedImage = intent.getParcelableExtra("EXTRA_GENERATED_IMAGE");
                            // Quality 60; a null bitmap yields only the data-URI prefix.
                            // EncodeToBase64 recycles the bitmap it encodes.
                            String imageString = generatedImage != null ? SPAHelper.EncodeToBase64(generatedImage, 60) : "data:image/jpeg;base64,";
                            // The cast throws ClassCastException unless the response carries a
                            // RequestMetadata; its value becomes the listener's notify flag.
                            RequestMetadata metadata = (RequestMetadata) request.getMetadata();
                            listener.onFinishedCreatingThumbnail(RemoteThumbnailTask.this.image, imageString, metadata.getValue());
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
                            semaphore.release();
                        }
                        else
                        {
                            // A missing string becomes "", which ThumbnailGeneratorTask then
                            // treats as a local path because it lacks an http prefix.
                            String url = intent.getStringExtra("EXTRA_GENERATED_IMAGE_STRING");
                            if(url == null)
                                url = "";
                            image.setThumbnailUrl(url);
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(responseReceiver);
                            
                            // Here the notify flag comes from this task's own metadata field, and
                            // the image is the response's image carrying the new URL.
                            ThumbnailGeneratorTask generatorTask = new ThumbnailGeneratorTask(RemoteThumbnailTask.this.context, image, listener, metadata.getValue());
                            // Generation moves off the receiving thread; the permit is released
                            // only after it finishes, so run stays blocked until the listener has
                            // been called.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    generatorTask.run();
                                    semaphore.release();
                                }
                            });
                        }
                    }
                }
            }
        }
    };
}
