/*
 * Downloads files over HTTPS from an Origin, either into a given File (fetch) or into a
 * caller-supplied stream (receive), after request() rejects URIs the Origin does not accept and
 * headers() turns status and header fields into an Entry or a Fault. One connection at a time is
 * held in the volatile active field, so cancel() on another thread can disconnect it, and the
 * stopped flag makes every later check() throw InterruptedIOException. inspect() runs before
 * receive(): its HEAD Entry is compared against the GET headers, so a changed file is refused.
 */
package cn.syletia.reader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/** Streams files from verified origins into temporary private storage. */
final class Transfer {
    /**
     * Lets the connection source be replaced; the no-argument constructor casts
     * URL.openConnection() to HttpsURLConnection.
     */
    interface Factory { HttpsURLConnection open(URL url) throws IOException; }
    interface Progress { void update(long loaded, long total); }
    interface Destination { OutputStream open() throws IOException; }
    /**
     * Describes a file. file is null for header-only entries from headers(), size -1 means no
     * Content-Length was sent, and validator holds the ETag, if any.
     */
    static final class Entry {
        final String name, type, validator;
        final File file;
        final boolean isPdf;
        final long size;
        Entry(String name, String type, File file, boolean isPdf) {
            // Takes size from the file's current length, so the file must already be fully
            // written.
            this(name, type, file, isPdf, file.length(), null);
        }
        Entry(String name, String type, File file, boolean isPdf, long size, String validator) {
            this.name = name; this.type = type; this.file = file; this.isPdf = isPdf; this.size = size;
            this.validator = validator;
        }
    }

    /**
     * Free space that must remain after a download: 12 * 1024 * 1024 = 12,582,912 bytes.
     */
    private static final long RESERVE = 12L * 1024 * 1024;
    private final Factory factory;
    /**
     * Written by start() and cleared by end() on the transfer thread, but read by cancel() on
     * another thread.
     */
    private volatile HttpsURLConnection active;
    /**
     * Never reset, so a cancelled Transfer refuses all further work.
     */
    private volatile boolean stopped;

    Transfer() { this(url -> (HttpsURLConnection) url.openConnection()); }
    Transfer(Factory factory) { this.factory = factory; }

    boolean verify(Origin origin) throws IOException {
        if (origin == null || Origin.installation(origin.base) == null) return false;
        HttpsURLConnection c = start(origin.base + "/healthz", 8_500);
        try {
            // The site must answer the health check with the expected marker.
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) return false;
            String type = mime(c.getContentType());
            if (!"application/json".equals(type) || c.getContentLengthLong() > 4096) return false;
            // One byte over the limit, so a body longer than 4096 bytes fails the size check below
            // even when no length was declared.
            byte[] text = new byte[4097];
            int size = 0;
            try (InputStream in = c.getInputStream()) {
                while (size < text.length) {
                    check();
                    int read = in.read(text, size, text.length - size);
                    if (read < 0) break;
                    // A zero-length read counts as failure instead of being retried forever.
                    if (read == 0) return false;
                    size += read;
                }
            }
            return size > 0 && size <= 4096 && Origin.marker(new String(text, 0, size, StandardCharsets.UTF_8));
        } finally {
            end(c);
        }
    }

    /** Opens a GET connection and registers it as the active one. */
    private HttpsURLConnection start(String raw, int readTimeout) throws IOException {
        check();
        HttpsURLConnection c = factory.open(new URL(raw));
        // Redirects are not followed, so a 3xx reply arrives as a non-200 code and is refused.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(8_500);
        c.setReadTimeout(readTimeout);
        c.setUseCaches(false);
        c.setRequestMethod("GET");
        // Identity encoding keeps Content-Length equal to the bytes actually read, which copy()
        // compares exactly.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Cache-Control", "no-store");
        c.setRequestProperty("User-Agent", "SyleTia/1 Android");
        // Registered only after configuration; a cancel() before this point is caught by the
        // check() at the top.
        active = c;
        return c;
    }

    private void end(HttpsURLConnection c) {
        active = null; c.disconnect();
    }
    void cancel() {
        stopped = true;
        // Disconnect the active connection on a separate thread; the transfer
        // thread still runs its own cleanup.
        HttpsURLConnection c = active;
        if (c != null) new Thread(() -> {
            try { c.disconnect(); } catch (RuntimeException ignored) { }
        }, "CloseConnection").start();
    }
    boolean stopped() { return stopped; }
    void check() throws InterruptedIOException {
        // Thread interruption also stops work, at the next chunk of any loop.
        if (stopped || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }
    static String mime(String header) {
        if (header == null) return "application/octet-stream";
        // For example, "Application/PDF; charset=x" gives "application/pdf", while null or
        // anything not shaped like type/subtype gives application/octet-stream.
        String type = header.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return type.matches("[a-z0-9.+_-]+/[a-z0-9.+_-]+") ? type : "application/octet-stream";
    }

    private HttpsURLConnection request(Origin origin, URI uri, String cookies, boolean head) throws IOException {
        if (origin == null || Origin.installation(origin.base) == null || !origin.transferable(uri)) {
            throw new Fault("只能从当前书房读取资料。");
        }
        // CR or LF would split the Cookie value into extra header lines.
        if (cookies != null && (cookies.indexOf('\r') >= 0 || cookies.indexOf('\n') >= 0)) {
            throw new Fault("会话格式异常，请重新登录。");
        }
        HttpsURLConnection c = start(Origin.withoutFragment(uri), 30_000);
        try {
            if (head) c.setRequestMethod("HEAD");
            if (cookies != null && !cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);
            return c;
        } catch (IOException | RuntimeException e) {
            end(c);
            throw e;
        }
    }

    private Entry headers(HttpsURLConnection c, URI uri) throws IOException {
        int code = c.getResponseCode();
        if (code == 401 || code == 403) throw new Fault("当前登录或设备权限不足。请回到书房检查账号与审批。");
        if (code == 404) throw new Fault("当前资料已移除或尚未上传。");
        if (code != 200) throw new Fault("未收到完整原件。请回到书房后重试。");

        String type = mime(c.getContentType());
        // These types indicate an error or login page rather than a file.
        if (type.equals("text/html") || type.equals("application/xhtml+xml") || type.equals("application/json") || type.equals("application/problem+json")) {
            throw new Fault("站点返回的不是资料文件，请检查登录状态。");
        }
        // A preview=1 query marks the entry as PDF whatever the server's type; the content
        // signature is checked later.
        boolean pdf = type.equals("application/pdf") || "preview=1".equals(uri.getRawQuery());
        long size = c.getContentLengthLong();

        String name = Origin.filename(c.getHeaderField("Content-Disposition"), pdf ? "书房资料.pdf" : "书房资料");
        if (pdf && !name.toLowerCase(Locale.ROOT).endsWith(".pdf")) name += ".pdf";
        return new Entry(name, type, null, pdf, size, c.getHeaderField("ETag"));
    }

    /** Reads the file's identity with a HEAD request. */
    Entry inspect(Origin origin, URI uri, String cookies) throws IOException {
        HttpsURLConnection c = request(origin, uri, cookies, true);
        try {
            int code = c.getResponseCode();
            // HEAD not supported or not found: no identity available.
            if (code == 405 || code == 501 || code == 404) return null;
            // Other statuses go through headers(), so 401, 403 and other non-200 codes still raise
            // a Fault.
            return headers(c, uri);
        } finally { end(c); }
    }

    void receive(Origin origin, URI uri, String cookies, Entry expected, Destination destination, Progress progress) throws IOException {
        if (expected == null || expected.file != null) throw new Fault("请重新选择文件。");
        HttpsURLConnection c = request(origin, uri, cookies, false);
        Entry actual;
        try {
            actual = headers(c, uri);
            // Sizes are compared only when both are known: -1 against 5000 passes, 4000 against
            // 5000 fails. The ETag is compared only when inspect() saw one.
            if (!actual.name.equals(expected.name) || !actual.type.equals(expected.type)
                    || (actual.size >= 0 && expected.size >= 0 && actual.size != expected.size)
                    || (expected.validator != null && !expected.validator.equals(actual.validator))) {
                throw new Fault("文件已更新。为避免误存，请回到书房重新选择。");
            }
            try (InputStream in = new BufferedInputStream(c.getInputStream(), 64 * 1024)) {
                check();
                if (actual.isPdf) {
                    // Mark and reset let the signature check peek at the first five bytes without
                    // dropping them from the copy.
                    in.mark(10);
                    for (char x : "%PDF-".toCharArray()) if (in.read() != x) {
                        throw new Fault("资料内容与 PDF 标识不符，已停止保存。");
                    }
                    in.reset();
                }
                try (OutputStream out = destination.open()) {
                    // Falls back to the HEAD size when the GET has no Content-Length. With a null
                    // budget, no free-space checks occur.
                    copy(in, out, actual.size >= 0 ? actual.size : expected.size, null, progress);
                }
            }
        } finally { end(c); }
    }

    /**
     * Any failure, including a Fault from the checks, deletes the partial file in the finally
     * block.
     */
    Entry fetch(Origin origin, URI uri, String cookies, File out, Progress progress) throws IOException {
        HttpsURLConnection c = request(origin, uri, cookies, false);
        boolean done = false;
        try {
            Entry entry = headers(c, uri);
            long expected = entry.size; // unknown when the server omitted Content-Length
            // With an unknown length of -1, only the 12 MiB reserve must be free.
            ensureSpace(out, expected);

            try (InputStream in = new BufferedInputStream(c.getInputStream(), 64 * 1024);
                 OutputStream fs = new BufferedOutputStream(new FileOutputStream(out), 64 * 1024)) {
                copy(in, fs, expected, out, progress);
            }
            check();
            // Content detection also turns a file with another type into a PDF entry when its
            // bytes start with %PDF-.
            boolean pdf = hasPdfHeader(out);
            if (entry.isPdf && !pdf) throw new Fault("资料内容与 PDF 标识不符，已终止预览。");
            String saved = entry.name;
            if (pdf && !saved.toLowerCase(Locale.ROOT).endsWith(".pdf")) saved += ".pdf";
            // Set just before return, so the finally block keeps the file.
            done = true;
            return new Entry(saved, pdf ? "application/pdf" : entry.type, out, pdf);
        } finally {
            end(c);
            if (!done) out.delete();
        }
    }

    static boolean hasPdfHeader(File f) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            // A file shorter than five bytes reads -1 and returns false.
            for (char ch : "%PDF-".toCharArray()) if (in.read() != ch) return false;
            return true;
        }
    }

    /**
     * Returns the bytes copied. An expected value of -1 disables the length checks, and a non-null
     * budget enables free-space checks in its directory.
     */
    long copy(InputStream in, OutputStream out, long expected, File budget, Progress progress) throws IOException {
        if (in == null || out == null) throw new IOException("Stream unavailable");
        byte[] buffer = new byte[64 * 1024];
        long total = 0, lastReserve = 0, lastUpdate = 0;
        while (true) {
            check();
            int read = in.read(buffer);
            if (read < 0) break;
            // Every chunk must make progress and never exceed the declared length.
            if (read == 0 || expected >= 0 && read > expected - total) {
                throw new Fault("文件长度不符，已停止读取。");
            }
            // Free space is rechecked at most once per 4 MiB written.
            if (budget != null && total >= lastReserve) {
                // Asks for the larger of this chunk and the remaining expected bytes.
                ensureSpace(budget, Math.max(read, expected < 0 ? 0 : expected - total));
                lastReserve = total + 4 * 1024 * 1024;
            }
            out.write(buffer, 0, read);
            total += read;
            long now = System.nanoTime();
            // lastUpdate == 0 forces an update on the first chunk; after that, updates are at
            // least 160 ms apart.
            if (progress != null && (now - lastUpdate >= 160_000_000L || lastUpdate == 0)) {
                progress.update(total, expected);
                lastUpdate = now;
            }
        }
        check();
        // An empty body is refused even when the length is unknown.
        if (total <= 0 || expected >= 0 && expected != total) throw new Fault("文件不完整，请重新获取。");
        out.flush();
        // Always reports the final total, whatever the throttling.
        if (progress != null) progress.update(total, expected);
        return total;
    }

    private static void ensureSpace(File out, long expected) throws IOException {
        if (out == null) return;
        // out must have a parent directory.
        long available = out.getParentFile().getUsableSpace();
        // A reported 0 bytes skips the test. With 20 MiB free and 10 MiB expected, 10 MiB would
        // remain, below the reserve, so this throws.
        if (available > 0 && available - Math.max(0, expected) < RESERVE) {
            throw new Fault("手机临时空间不足。请释放空间后重试，或在书房使用分段预览。");
        }
    }

    /** Transfer error carrying a message for the user. */
    static final class Fault extends IOException {
        /**
         * As an IOException it passes through the same throws clauses, while callers can tell it
         * apart from plain I/O errors by its type.
         */
        Fault(String message) { super(message); }
    }
}
