/*
 * Wraps an RFCOMM socket to a bonded Bluetooth device as a printer connection. The constructor
 * resolves the device by address, connect() opens the socket, getOutputStream() exposes it for
 * writing, and close() releases it.
 */
package com.example.ZxswDroidAlpha.print;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection extends PrinterConnection {
    private BluetoothDevice device;

    private BluetoothSocket socket;

    /**
     * Service UUID passed when the RFCOMM socket is created.
     */
    public static final UUID SPP_UUID = UUID
            .fromString("00001101-000-1000-8000-00805F9B34FB");

    /**
     * Throws if no bonded device has exactly this address.
     */
    public BluetoothConnection(String address) throws Exception {
        device = BluetoothHelper.findPairedDevice(address);
        if (device == null){
            throw new Exception("该设备没有配对。");
        }
    }

    @Override
    public void connect() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        if (socket != null){
            socket.close();
        }
    }
}
