/*
 * Identifies a Bluetooth peer by MAC address so it can be sent, compared and sorted. equals,
 * hashCode and compareTo use the address alone, and the name only feeds toString and display.
 */
package com.galtelio.hatgame.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * A {@link Serializable} and {@link Comparable} representation of a Bluetooth endpoint.
 * 
 * Distinguishes by MAC address only, and names are best effort.
 *
 */
public final class Node implements Serializable, Comparable<Node> {
	final String address;
	final String name;
	/**
	 * Used by BluetoothGroup.thisNode to describe this device.
	 */
	Node(String mac, String realname) {
		assert(mac != null);
		address=mac;
		name=realname;
	}
	public Node(BluetoothDevice d) {
		address=d.getAddress();
		name=d.getName();
	}
	@Override public int hashCode() {
		return address.hashCode();
	}
	@Override public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null) return false;
		if(getClass() != o.getClass()) return false;
		Node e = (Node)o;
		if(address==null)
			return e.address==null;
		else
			return address.equals(e.address);
	}
	@Override public String toString() {
		return getName();
	}
	public String getAddress() {
		return address;
	}
	public String getName() {
		return name;
	}
	BluetoothDevice getBluetoothDevice() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}
	@Override
	public int compareTo(Node another) {
		// The same object compares as 0, a null argument sorts after any node, and otherwise
		// addresses compare as strings.
		return this==another ? 0 : another==null ? -1 : address.compareTo(another.address);
	}
}
