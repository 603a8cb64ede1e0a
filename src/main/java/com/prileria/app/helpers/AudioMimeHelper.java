package com.prileria.app.helpers;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Maps audio file names to correct MIME types for uploads.
 */
public class AudioMimeHelper {

    /** The audio file endings getMimeType maps. */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            ".m4a", ".mp4", ".mp3", ".wav", ".aac", ".3gp", ".amr", ".ogg", ".opus", ".flac");

    private AudioMimeHelper() {}

    /** True for a file name with one of the audio endings getMimeType maps. */
    public static boolean isAudioFile(String fileName) {
        if (fileName == null) return false;
        // Locale.ROOT keeps case folding independent of the device language, e.g. the Turkish
        // dotted and dotless i.
        String lower = fileName.toLowerCase(Locale.ROOT);
        // Suffix match only: "clip.MP3" is audio, "mp3" with no dot is not.
        for (String ext : AUDIO_EXTENSIONS) if (lower.endsWith(ext)) return true;
        return false;
    }

    public static String getMimeType(String fileName) {
        // Null and unknown endings both fall back to audio/mp4, so non-audio names still get an
        // audio type.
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
