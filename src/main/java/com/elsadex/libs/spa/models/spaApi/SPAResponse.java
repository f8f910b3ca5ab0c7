package com.elsadex.libs.spa.models.spaApi;

/**
 * The print service's reply to a log entry, parsed by Gson. Nothing in the SDK reads it, so it
 * keeps no fields.
 */
public class SPAResponse
{
}
