package net.pribeto.android;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for a Wi-Fi/LAN thermal printer: a TCP listener on 127.0.0.1 that keeps what each connection sends as one job (and, given a folder, writes it to job-N.bin). */
public class WifiPrinterStub implements Closeable {
    public final List<byte[]> jobs = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public WifiPrinterStub(int port, File folder) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) try (Socket s = server.accept()) {
                byte[] job = s.getInputStream().readAllBytes();
                jobs.add(job);
                if (folder != null) Files.write(new File(folder, "job-" + jobs.size() + ".bin").toPath(), job);
            } catch (IOException ignored) {}
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }
    @Override public void close() throws IOException { server.close(); }

    /** java WifiPrinterStub PORT FOLDER: runs until stopped. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        folder.mkdirs();
        WifiPrinterStub p = new WifiPrinterStub(Integer.parseInt(args[0]), folder);
        System.out.println("Printer Wi-Fi stand-in on 127.0.0.1:" + p.port() + ", jobs in " + folder);
        Thread.currentThread().join();
    }
}
