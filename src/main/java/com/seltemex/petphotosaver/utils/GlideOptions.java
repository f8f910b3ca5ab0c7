package com.seltemex.petphotosaver.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type of the Glide generated API. GlideRequests stores its default options as this
 * type; no extension options are defined, so it adds nothing to {@link RequestOptions}.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    public GlideOptions() {
        super();
    }
}
