package com.midetia.utils;

public class MidetiaCommon {
	public final static String SERVER="http://www.learnshow.example/api";
}
