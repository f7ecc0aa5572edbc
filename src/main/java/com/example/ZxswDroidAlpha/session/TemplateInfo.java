/*
 * Data holder for a named, versioned template. toString renders name "A" with version 2 as
 * "A(ver:2)".
 */
package com.example.ZxswDroidAlpha.session;

public class TemplateInfo {
	public String name;
	public int version;
	public String description;
	public String content;
	
	@Override
	public String toString(){
		return name + "(ver:" + version + ")";
	}
}
