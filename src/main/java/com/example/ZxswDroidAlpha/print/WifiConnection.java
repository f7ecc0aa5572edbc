/*
 * Opens a TCP socket to a printer given as "host:port". The constructor resolves the host, connect
 * opens the socket with a timeout, and getOutputStream and close act on that socket.
 */
package com.example.ZxswDroidAlpha.print;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiConnection extends PrinterConnection {

    InetAddress address;
    int port;

    public WifiConnection(String deviceIdentify) throws Exception {
        //ip:port
        int c = deviceIdentify.indexOf(":");
        if (c < 0) {
            throw new Exception("无法获得地址或端口。");
        }
        this.address = InetAddress.getByName(deviceIdentify.substring(0, c));
        // A non-numeric port throws NumberFormatException; the host is resolved here, before any
        // connect.
        this.port = Integer.parseInt(deviceIdentify.substring(c + 1));
    }

    private Socket socket;

    @Override
    public void connect() throws IOException {
        this.socket = new Socket();
        // Connecting gives up after 10000 ms.
        this.socket.connect(new InetSocketAddress(address, port), 10000);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {

        // The socket exists only after connect, so calling this first throws.
        return this.socket.getOutputStream();

    }

    @Override
    public void close() throws IOException {

        if (this.socket != null) {
            this.socket.close();
        }
    }
}
