/*
 * Wraps a parsed JSON object and a byte payload in a Message2. toString prints the JSON, or "null"
 * when it is unset.
 */
package com.rentevio.control.msg;

import com.rentevio.msg.Message2;

import org.json.JSONObject;

/**
 * 不带类名的消息：保留原始 JSON 和附加数据
 */
public class Msg2 extends Message2 {

	/** 消息的 JSON 内容 */
	public transient JSONObject json;

	public static Message2 fromBytes(JSONObject json, byte[] extra) {
		Msg2 msg = new Msg2();
		msg.json = json;
		msg.setData(extra);
		return msg;
	}

	@Override
	public String toString() {
		return String.valueOf(json);
	}
}
