/*
 * Maps numeric server response codes to fixed Chinese messages for display. Any code not listed,
 * such as 200 or 41001, gets the default network-busy text.
 */
package com.midetia.utils;

public class ResponseMsgDict {
	/**
	 * Each branch is a plain equality test, so their order does not change the result. Codes 40003
	 * and 40015 return the same invalid-ID text.
	 */
	public static String getResponseMsg(int code){
		String retmsg = "网络忙";
		if(code == 40000){
			retmsg = "数据库不可用";
		} else	if(code == 40001){
			retmsg = "缺少参数ID";
		} else	if(code == 40002){
			retmsg = "缺少参数字符串";
		} else	if(code == 40003){
			retmsg = "非法的参数ID";
		} else	if(code == 40004){
			retmsg = "您已经完成本次闯关";
		} else	if(code == 40005){
			retmsg = "用户不存在";
		} else	if(code == 40006){
			retmsg = "认证失败(#2)";
		} else	if(code == 40007){
			retmsg = "闯关题目未初始化";
		} else	if(code == 40008){
			retmsg = "缺少参数ID或者字符串";
		} else	if(code == 40009){
			retmsg = "邮箱地址已经被占用";
		} else if(code == 40013){
			retmsg = "用户名或者密码格式错误(不能少于6个字符)";
		} else if(code == 40011){
			retmsg = "创建用户失败";
		} else if(code == 40012){
			retmsg = "该用户不存在";
		}  else if(code == 40010){
			retmsg = "只允许输入数字和字符";
		} else if(code == 40014){
			retmsg = "非法的Email地址";
		} 
		 else if(code == 40015){
			retmsg = "非法的参数ID";
		} else if(code == 41000){
			retmsg = "该API不存在";
		} else if(code == 40016){
			retmsg = "不要重复操作啦";
		} 
		return retmsg;
	}
}
