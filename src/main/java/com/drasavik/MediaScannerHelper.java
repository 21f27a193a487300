/*
 * Asks the Android media scanner to index one file, but only when its extension maps to a known
 * video, audio or image MIME type; other files are skipped without a scan.
 */
package com.drasavik;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaScannerHelper {

    public static void scanFile(Context context, String filePath) {
        String mimeType = mimeType(filePath);
        if (mimeType != null) {
            // The null callback means the caller is never told when the scan finishes.
            MediaScannerConnection.scanFile(
                context,
                new String[]{filePath},
                new String[]{mimeType},
                null
            );
        }
    }

    private static String mimeType(String path) {
        // Lowercasing makes the extension match case-insensitive, so "CLIP.MP4" gives video/mp4.
        String lower = path.toLowerCase();
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        return null;
    }
}
