package com.fun.CallBack;

/**
 * Hands a dialog's result back to its caller: a text, or a number.
 */
public interface CallBack {
	public void execute(String str);

	public void execute(int num);
}
