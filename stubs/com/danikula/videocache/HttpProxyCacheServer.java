// Stand-in for the videocache library (com.danikula:videocache), which no registry serves.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small stand-in for com.danikula:videocache (no registry serves it; a whole caching proxy server
 * would outgrow its one caller, PlayerService): a track saved before plays from the cache folder,
 * any other plays from its URL while a copy is saved in the background.
 */
public class HttpProxyCacheServer {
    private final File dir;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public HttpProxyCacheServer(Context context) {
        dir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(final String url) {
        final File file = new File(dir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        if (file.exists()) return Uri.fromFile(file).toString();
        executor.execute(() -> save(url, file));
        return url;
    }

    private static void save(String url, File file) {
        if (file.exists()) return;
        File tmp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        } catch (Exception e) {
            tmp.delete();
            return;
        }
        tmp.renameTo(file);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
