/*
 * Converts objects to and from JSON through two shared Jackson mappers. The writing methods pick a
 * mapper and printer through writer. Serialization failures are wrapped in UncheckedIOException,
 * so callers need no checked catch. Reading throws IOException.
 */
package com.ixtetra.qbackup.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * JSON through Jackson. Writing takes two flags: includeNulls (false leaves out null properties)
 * and pretty (indented output). Reading ignores unknown properties, as API responses may carry
 * more fields than the classes declare.
 */
public final class JsonMapper {
    /**
     * Used for every read and for writes that include nulls. Its unknown-property setting is the
     * one that makes lenient reading work.
     */
    private static final ObjectMapper WITH_NULLS = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Used only for writing, when includeNulls is false.
     */
    private static final ObjectMapper WITHOUT_NULLS = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JsonMapper() {
    }

    public static String toJson(Object value, boolean includeNulls, boolean pretty) {
        try {
            return writer(includeNulls, pretty).writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] toJsonBytes(Object value, boolean includeNulls, boolean pretty) {
        try {
            return writer(includeNulls, pretty).writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The stream is left open, so the caller must close it, as the try-with-resources around the
     * response does in the Rackspace authenticator.
     */
    public static <T> T fromJson(InputStream in, Class<T> type) throws IOException {
        return WITH_NULLS.readValue(in, type);
    }

    /**
     * Gives a generic map for documents without a matching class: nested objects become maps, and
     * arrays become lists.
     */
    public static Map<String, Object> fromJsonMap(byte[] bytes) throws IOException {
        return WITH_NULLS.readValue(bytes, new TypeReference<Map<String, Object>>() {});
    }

    private static ObjectWriter writer(boolean includeNulls, boolean pretty) {
        // For example, includeNulls false and pretty false give WITHOUT_NULLS.writer(), which
        // writes compact output without null fields.
        ObjectMapper mapper = includeNulls ? WITH_NULLS : WITHOUT_NULLS;
        return pretty ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer();
    }
}
