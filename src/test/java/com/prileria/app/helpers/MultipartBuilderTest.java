package com.prileria.app.helpers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class MultipartBuilderTest {
    @Test
    public void contentLengthEqualsWrittenBytes() throws Exception {
        File f = File.createTempFile("rec", ".m4a");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[10000]); }
        MultipartBuilder b = new MultipartBuilder()
                .addField("contact_name", "Zoë Ñúñez")
                .addField("device_info", "{\"model\":\"x\"}")
                .addFile("recording", f);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        b.writeTo(body);
        assertEquals(b.getContentLength(), body.size());
    }
}
