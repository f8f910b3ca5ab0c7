package com.elsadex.libs.spa.utils;

import java.io.Serializable;

/**
 * Serializable so it can travel inside ImageRequest as a broadcast extra.
 */
class RequestMetadata implements Serializable
{
    // Value used to indicate if consumer will be notified after thumbnail request was processed
    private final boolean value;
    
    RequestMetadata(boolean val)
    {
        value = val;
    }
    
    public boolean getValue()
    {
        return this.value;
    }
}
