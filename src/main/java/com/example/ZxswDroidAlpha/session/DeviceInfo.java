/*
 * Plain data holder for a device's name, MAC, model, address and numeric kind.
 */
package com.example.ZxswDroidAlpha.session;

public class DeviceInfo {
	public String name;
	public String mac;
	public String model;
	public String address;
	public int kind;
}
