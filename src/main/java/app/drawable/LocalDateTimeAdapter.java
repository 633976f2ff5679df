/*
 * Converts joda-time LocalDateTime values to and from JSON strings for Gson. serialize formats
 * through the shared yyyy-MM-dd HH:mm:ss formatter. deserialize parses with that same pattern
 * first and, only when that throws IllegalArgumentException, falls back to the context's Date
 * deserialization and wraps the result. The formatter field is the only state, and it is only
 * read.
 */
package app.drawable;

import java.util.Date;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Serializes joda time LocalDateTime in the format yyyy-MM-dd HH:mm:ss.
 * Values in other formats are read as a Date first.
 */
public final class LocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime>
{
    public final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public JsonElement serialize(final LocalDateTime instant, final Type typeOfSrc, final JsonSerializationContext context)
    {
        return new JsonPrimitive(instant.toString(this.formatter));
    }

    @Override
    public LocalDateTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
    {
        LocalDateTime dateTime;
        try
        {
            dateTime = formatter.parseLocalDateTime(json.getAsString());
        }
        catch (IllegalArgumentException e)
        {
            // The Date adapter registered with Gson decides which other formats succeed, and its
            // exceptions are not caught here.
            final Date date = context.deserialize(json, Date.class);
            dateTime = new LocalDateTime(date);
        }

        return dateTime;
    }

}
