package com.elsadex.libs.spa.handlers;

/**
 * Receives the outcome of one upload to the print service.
 */
public interface FujifilmFileUploadHandler
{
    /** The service answered 200; responseBody is its reply as text. */
    void onSuccess(String responseBody, int httpCode);

    /** Any other answer (its HTTP code), 408 on a read timeout, 400 on any other exception. */
    void onFailure(String message, int code);
}
