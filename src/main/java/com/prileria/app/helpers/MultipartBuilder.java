/*
 * Assembles a multipart/form-data body from the text fields and files collected by addField and
 * addFile. writeTo streams fields first, then files, then the closing boundary. getContentLength
 * returns the same byte count without writing, by mirroring every write in fieldPartLength and
 * filePartLength. Those pairs must stay in step: a header changed in one and not the other makes
 * the declared length wrong. Files are opened only inside writeTo, and getFieldsSummary returns a
 * text log of what was accepted.
 */
package com.prileria.app.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MultipartBuilder – builds multipart/form-data request bodies.
 *
 * Design Pattern: Builder Pattern
 * - Builds multipart data part by part (form fields + files)
 * - Can produce a byte[] or stream directly to an OutputStream
 */
public class MultipartBuilder {

    /**
     * Insertion order is kept, so parts are written and counted in the order added. Reusing a name
     * replaces the earlier value in its original slot.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final StringBuilder fieldLog = new StringBuilder();

    private final String boundary;

    public MultipartBuilder() {
        // The body parts are delimited by this string, so the request's Content-Type header must
        // carry getBoundary().
        this.boundary = "----FormBoundary" + System.currentTimeMillis();

    }


    /**
     * Add a text form field.
     */
    public MultipartBuilder addField(String name, String value) {
        // A null or empty value adds no part at all, so the body omits that field.
        if (value != null && !value.isEmpty()) {
            fields.put(name, value);
            fieldLog.append(name).append(" = ").append(value).append("\n");
        }
        return this;
    }

    /**
     * Add a file field.
     */
    public MultipartBuilder addFile(String name, File file) {
        // Missing or zero-length files are skipped the same way.
        if (file != null && file.exists() && file.length() > 0) {
            files.put(name, file);
            fieldLog.append(name).append(" = ").append(file.getName())
                    .append(" (").append(file.length()).append(" bytes)\n");
        }
        return this;
    }

    /**
     * Build raw multipart body bytes.
     */
    public byte[] build() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Holds the whole body, files included, in memory; writeTo avoids that.
        writeTo(bos);

        return bos.toByteArray();
    }

    /**
     * Write multipart body directly to an OutputStream.
     * Avoids loading the entire body into memory.
     *
     * @param out OutputStream to write to (e.g., HttpURLConnection.getOutputStream())
     */
    public void writeTo(OutputStream out) throws Exception {
        // -------------------- FIELDS --------------------
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            writeFieldPart(out, entry.getKey(), entry.getValue());
        }

        // -------------------- FILES --------------------
        for (Map.Entry<String, File> entry : files.entrySet()) {
            writeFilePart(out, entry.getKey(), entry.getValue());
        }

        // -------------------- END --------------------
        write(out, "--" + boundary + "--\r\n");
    }

    /**
     * Calculate the exact Content-Length without building the body.
     */
    public long getContentLength() {
        try {

            long length = 0;

            // -------------------- FIELDS --------------------
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                length += fieldPartLength(entry.getKey(), entry.getValue());
            }

            // -------------------- FILES --------------------
            for (Map.Entry<String, File> entry : files.entrySet()) {
                length += filePartLength(entry.getKey(), entry.getValue());
            }

            // -------------------- END --------------------
            length += ("--" + boundary + "--\r\n").getBytes("UTF-8").length;

            return length;
        } catch (Exception e) {
            // Checked encoding exceptions are rethrown unchecked, so this method declares none.
            throw new RuntimeException("getContentLength failed", e);
        }
    }

    private long fieldPartLength(String name, String value) throws Exception {
        long len = 0;
        // For name "a" and value "xy", the boundary line is the boundary length plus 4 and the
        // disposition header is 44 bytes. Add the value's 2 and the trailing CRLF's 2, and the
        // part is the boundary length plus 52.
        len += ("--" + boundary + "\r\n").getBytes("UTF-8").length;
        len += ("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                .getBytes("UTF-8").length;
        // Counts UTF-8 bytes, not chars, so "é" adds 2; this matches what writeFieldPart writes.
        len += value.getBytes("UTF-8").length;
        len += "\r\n".getBytes("UTF-8").length;
        return len;
    }

    private long filePartLength(String name, File file) throws Exception {
        long len = 0;
        String mime = AudioMimeHelper.getMimeType(file.getName());
        String fileName = file.getName();
        len += ("--" + boundary + "\r\n").getBytes("UTF-8").length;
        len += ("Content-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + fileName + "\"\r\n")
                .getBytes("UTF-8").length;
        len += ("Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8").length;
        // Adds the file's size as reported now. The file must keep this size until writeTo streams
        // it, or the body and the declared length differ.
        len += file.length();
        len += "\r\n".getBytes("UTF-8").length;
        return len;
    }

    public String getBoundary() { return boundary; }

    public String getFieldsSummary() { return fieldLog.toString(); }

    private void writeFieldPart(OutputStream out, String name, String value) throws Exception {
        write(out, "--" + boundary + "\r\n");
        write(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write(value.getBytes("UTF-8"));
        write(out, "\r\n");
    }

    private void writeFilePart(OutputStream out, String name, File file) throws Exception {
        String mime = AudioMimeHelper.getMimeType(file.getName());
        String fileName = file.getName();

        write(out, "--" + boundary + "\r\n");
        write(out, "Content-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + fileName + "\"\r\n");
        write(out, "Content-Type: " + mime + "\r\n\r\n");

        // Stream file bytes — try-with-resources closes even on exception
        try (FileInputStream fis = new FileInputStream(file)) {
            // Copies in 8192-byte chunks, so a file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }

        write(out, "\r\n");
    }

    /**
     * Every header string goes out as UTF-8, the same encoding the length methods count.
     */
    private void write(OutputStream out, String str) throws Exception {
        out.write(str.getBytes("UTF-8"));
    }
}
