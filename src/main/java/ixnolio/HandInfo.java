/*
 * Holds a key and a value in memory for a Stage store named "handinfo", with an empty string as
 * its default.
 */
package ixnolio;

import sdk.core.Stage;

public class HandInfo implements Stage{
	String value = "";
	String key = "";
	
	public String getValue() {
		return value;
	}
	public String getStoreName() {
		return "handinfo";
	}
	public String getKey() {
		return key;
	}
	public String getDefault() {
		return "";
	}
	public void setValue(String value) {
		this.value = value;
	}
	public void setKey(String key) {
		this.key = key;
	}
}
