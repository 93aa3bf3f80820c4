/*
 * STAND-IN, not product code: the IPMI shell's console output; here plain standard output.
 */
package com.velvera.ipmi.text;

public class MOut {

	public static void println(String s) {
		System.out.println(s);
	}

	public static void print(String s) {
		System.out.print(s);
	}

	public static void printf(String format, Object[] args) {
		System.out.printf(format, args);
	}
}
