/*
 * Looks up devices already bonded with the default Bluetooth adapter, returning null instead of
 * throwing when nothing is found.
 */
package com.example.ZxswDroidAlpha.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothHelper {
    public static Set<BluetoothDevice> getPairedDevices(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so callers get null rather
        // than an empty set.
        if (adapter == null){
            return null;
        }
        return adapter.getBondedDevices();
    }

    public static BluetoothDevice findPairedDevice(String address){
        Set<BluetoothDevice> devices = getPairedDevices();
        if (devices != null){
            for (BluetoothDevice device : devices){
                // The match is case-sensitive, and the first matching device in iteration order is
                // returned.
                if (address.equals(device.getAddress())){
                    return device;
                }
            }
        }
        return null;
    }
}
