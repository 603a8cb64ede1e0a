package com.prileria.app.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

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

    /** Calls the stand-in directly, as the service's other users would; returns its JSON answer. */
    public static JSONObject call(String method, String path, String jwt, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        c.setRequestMethod(method);
        if (jwt != null) c.setRequestProperty("Authorization", "Bearer " + jwt);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** Signs in at the stand-in's sign-in stand-in; returns the token. */
    public static String login(String email) throws Exception {
        return call("POST", "/api/auth/login", null, "{\"email\":\"" + email + "\"}").getString("token");
    }
}
