// Stand-in for the Wi-Fi receipt printer: a loopback TCP listener that keeps every byte it receives, so a test or a
// run can add the printer as the user does (IP 127.0.0.1, this port) and read back what the app printed.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class PrinterStandIn {
    private final ServerSocket socket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private PrinterStandIn(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "standin-printer");
        t.setDaemon(true);
        t.start();
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free one (9100 is the usual printer port). */
    public static PrinterStandIn start(int port) throws IOException {
        return new PrinterStandIn(port);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Every byte received so far, over all connections. */
    public byte[] getReceived() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }

    public void writeTo(File file) throws IOException {
        Files.write(file.toPath(), getReceived());
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> read(s), "standin-printer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket s) {
        try (Socket c = s; InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (received) {
                    received.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn p = start(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("printer stand-in on 127.0.0.1:" + p.getPort());
        if (args.length > 1) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                p.writeTo(new File(args[1]));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
