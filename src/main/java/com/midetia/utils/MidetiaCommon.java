/*
 * Holds the HTTPS base address of the API as a constant.
 */
package com.midetia.utils;

public class MidetiaCommon {
	public final static String SERVER="https://www.learnshow.example/api";
}
