package com.prileria.app.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Starts stubs/BackendStandIn.java once per test JVM on a free 127.0.0.1 port. */
public final class StandIn {

    private static String url;

    private StandIn() {}

    /** Base URL of the running stand-in, e.g. http://127.0.0.1:41234 */
    public static synchronized String url() {
        if (url != null) return url;
        try {
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process p = new ProcessBuilder(java, "stubs/BackendStandIn.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("listening")) {
                System.out.println("[stand-in] " + line);
            }
            if (line == null) throw new IllegalStateException("stand-in did not start");
            new Thread(() -> { try { while (out.readLine() != null) {} } catch (Exception ignored) {} }).start();
            url = "http://127.0.0.1:" + port;
            return url;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start stubs/BackendStandIn.java", e);
        }
    }
}
