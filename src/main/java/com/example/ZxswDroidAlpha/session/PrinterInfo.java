package com.example.ZxswDroidAlpha.session;

/**
 * Plain data holder; type is kept exactly as given, unchecked.
 */
public class PrinterInfo {
	public String name;
	public String mac;
	public String model;
	public String address;
	public int type;
}
