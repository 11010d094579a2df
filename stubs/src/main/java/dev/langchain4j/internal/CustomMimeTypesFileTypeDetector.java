/*
 * Stand-in for the outside API of the same name, which this project may not fetch: guesses a MIME type from the extension of a URL's path, from a small table of the media
 * types that the JDK's own guess lacks or gets wrong, and then from the JDK.
 */
package dev.langchain4j.internal;

import java.net.URI;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Detects the MIME type of media from its name.
 */
public class CustomMimeTypesFileTypeDetector {

    private static final Map<String, String> MIME_TYPES = Map.of(
            "heic", "image/heic",
            "heif", "image/heif",
            "wav", "audio/wav",
            "aiff", "audio/aiff",
            "avi", "video/x-msvideo",
            "flv", "video/x-flv",
            "3gp", "video/3gpp",
            "mkv", "video/x-matroska");

    /**
     * Null when the path has no extension that either table knows.
     */
    public @Nullable String probeContentTypeFromName(URI uri) {
        String path = uri.getPath();
        if (path == null || path.lastIndexOf('.') < 0) {
            return null;
        }
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MIME_TYPES.get(extension);
        return mimeType != null ? mimeType : URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
    }
}
