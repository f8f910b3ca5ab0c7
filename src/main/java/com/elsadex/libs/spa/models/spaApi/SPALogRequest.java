package com.elsadex.libs.spa.models.spaApi;

import java.lang.reflect.Field;

/**
 * One log entry for the print service, sent as JSON by LogSender:
 * {"Level":...,"Details":...,"Message":...,"Code":...,"Source":...}.
 */
public class SPALogRequest
{
    private final String level;
    private final String details;
    private final String message;
    private final int code;
    private final String source;

    public SPALogRequest(String level, String details, String message, int code, String source)
    {
        this.level = level;
        this.details = details;
        this.message = message;
        this.code = code;
        this.source = source;
    }

    /** JSON key of a field: its name with the first letter in upper case, as the service's other keys ("Url"). */
    public static String translateName(Field field)
    {
        String name = field.getName();
        if (name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
