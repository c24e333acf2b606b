// Starts the replacement server (stubs/server), standing in for the app's backend, which can't be had, once per test JVM.
package com.ralsarex.educloud.ah.testsupport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * {@code TestServer.start()}: runs server.ReplacementServer as its own process unless 127.0.0.1:8801 already answers.
 * Surefire registers it as a listener, so the server is up before the app under test starts.
 */
public final class TestServer extends RunListener {
    /**
     * Null until this JVM starts a server. It stays null when another process already answers on
     * 8801.
     */
    private static Process process;

    @Override
    public void testRunStarted(Description description) {
        start();
    }

    public static synchronized void start() {
        // Returns early if this JVM's server is alive or anything accepts on 8801. Repeated
        // start() calls, or a server started outside the tests, therefore never cause a second
        // process.
        if (process != null && process.isAlive() || answers()) return;
        File base = new File(System.getProperty("user.dir"));
        File log = new File(System.getProperty("java.io.tmpdir"), "replacement-server.log");
        // The server runs on the same Java as the tests and with their class path, so
        // server.ReplacementServer must be on it.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        try {
            process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "-Djdk.net.hosts.file=" + new File(base, "stubs/hosts").getAbsolutePath(),
                    "-Dserver.seed=" + new File(base, "stubs/server/seed.json").getAbsolutePath(),
                    "server.ReplacementServer")
                    .directory(base)
                    .redirectErrorStream(true)
                    .redirectOutput(log)
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the replacement server", e);
        }
        Process p = process;
        // The child process is killed forcibly when the test JVM exits, whether or not it came up.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
        // Waits up to 30 s, polling every 100 ms, for the port to accept.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!answers()) {
            // A child that exited, or the timeout, ends the wait. The field still holds the dead
            // process, so a later start() tries again.
            if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                p.destroy();
                throw new IllegalStateException("replacement server did not come up; see " + log);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            // Only a TCP connection within 500 ms is checked, not what answers on it.
            s.connect(new InetSocketAddress("127.0.0.1", 8801), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
