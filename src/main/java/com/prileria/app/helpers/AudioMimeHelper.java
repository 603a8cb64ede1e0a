package com.prileria.app.helpers;

import java.util.Locale;

/**
 * Maps audio file names to correct MIME types for uploads.
 */
public class AudioMimeHelper {

    private AudioMimeHelper() {}

    public static String getMimeType(String fileName) {
        if (fileName == null) return "audio/mp4";
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3"))  return "audio/mpeg";
        if (lower.endsWith(".wav"))  return "audio/wav";
        if (lower.endsWith(".aac"))  return "audio/aac";
        if (lower.endsWith(".3gp"))  return "audio/3gpp";
        if (lower.endsWith(".amr"))  return "audio/amr";
        if (lower.endsWith(".ogg"))  return "audio/ogg";
        if (lower.endsWith(".opus")) return "audio/opus";
        if (lower.endsWith(".flac")) return "audio/flac";
        return "audio/mp4"; // default (.m4a, .mp4)
    }
}
