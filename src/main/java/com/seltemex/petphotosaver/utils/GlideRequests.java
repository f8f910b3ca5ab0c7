/*
 * Request manager that hands out GlideRequest builders instead of plain RequestBuilder ones. as()
 * is the single point where a builder is created, and the asX, load and download methods cast what
 * the parent returns back to the typed builders. setRequestOptions makes sure the default options
 * it stores are always a GlideOptions instance.
 */
package com.seltemex.petphotosaver.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * The Glide generated API builder for the {@link RequestManager} class.
 */
public class GlideRequests extends RequestManager {
    /**
     * Takes the Glide instance, the lifecycle that pauses and resumes its requests, the tree node
     * for child managers, and the context.
     */
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Creates the typed builder that all the other builder methods here cast to; the casts
        // hold because the parent routes them through this method.
        return new GlideRequest<ResourceType>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Synchronized, as in the parent, because default options may be changed while requests
        // are being started. apply merges the new options into the current ones, while set below
        // replaces them.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // Requests a Bitmap result; asGif and asDrawable give GifDrawable and Drawable results.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable Bitmap arg0) {
        // Every load overload here starts a Drawable request for the given model.
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable Drawable arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable String arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable Uri arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable File arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable @DrawableRes @RawRes Integer arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @Deprecated
    @NonNull
    public GlideRequest<Drawable> load(@Nullable URL arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable byte[] arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    public GlideRequest<Drawable> load(@Nullable Object arg0) {
        return (GlideRequest<Drawable>) super.load(arg0);
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> downloadOnly() {
        // Returns a File-typed request for fetching into the cache without decoding;
        // download(Object) below also sets the model.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> download(@Nullable Object arg0) {
        return (GlideRequest<File>) super.download(arg0);
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // A GlideOptions value is stored as is. Any other RequestOptions is applied onto a new
        // GlideOptions first, so the stored defaults keep that type while carrying the same
        // settings.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
