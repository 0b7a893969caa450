/*
 * Base for messages that become a byte frame: a 4-byte little-endian JSON length, then a JSON
 * envelope, then optional raw bytes. toBytes builds the envelope from className (the runtime class
 * name) and msgJson (Gson's JSON for the object), then appends the slice described by data,
 * dataOffset and dataLength. fromBytes reverses this. Envelopes without className go to
 * Msg2.fromBytes. Class names in the exclusion list give null. Any other class is loaded, checked
 * to extend Message2, filled by Gson, and receives the trailing bytes as its data.
 */
package com.rentevio.msg;

import android.util.JsonWriter;
import android.util.Log;

import com.google.gson.Gson;
import com.rentevio.control.msg.Msg2;
import com.rentevio.ik.msg.MsgHeartbeat;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 消息基类
 */
public abstract class Message2 {

	public static final int OFF = 0;
	public static final int ON = 1;

	private static final String TAG = "Msg";

	/** 排除的消息，不需要反序列化 */
	private static final List<String> ExcludeMessages = new ArrayList<String>();

	static {
		// Frames naming one of these entries are dropped by fromBytes, which returns null without
		// building an object.
		ExcludeMessages.add(MsgHeartbeat.class.getName());
		ExcludeMessages.add(MsgHDHeartbeat.class.getName());
		ExcludeMessages.add("mouse-event");
	}

	/** 消息子类名称的键值 */
	private static final String KEY_CLASS_NAME = "className";
	/** 消息内容的键值 */
	private static final String KEY_MSG = "msgJson";

	/** 消息关联的数据，不进行序列化 */
	public transient byte[] data;

	/** 数据在缓冲区中的偏移 */
	public transient int dataOffset;
	/** 数据长度，会被序列化 */
	public int dataLength;
	/** 用于临时标记数据 */
	public transient Object temp;

	/** 构造消息 */
	public Message2() {
		this(null);
	}

	/**
	 * 构造消息
	 * 
	 * @param data 消息数据
	 */
	public Message2(byte[] data) {
		setData(data);
	}

	/** 关闭流 */
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 数据反序列化
	 * 
	 * @param data   数据缓冲区
	 * @param offset 缓冲区偏移
	 * @param length 数据长度
	 */
	public static Message2 fromBytes(byte[] data, int offset, int length) {
		ByteBuffer bb = ByteBuffer.wrap(data, offset, length);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Reads the first four bytes of the slice, little-endian. For example, bytes 1E 00 00 00
		// give 30. A value of zero or less takes the logging branch at the end.
		final int jsonLen = bb.getInt();
		if (jsonLen > 0) {
			try {
				// Because wrap set the position to offset, bb.position() is an absolute array
				// index. With offset 10, the JSON starts at index 14.
				String json = new String(data, bb.position(), jsonLen);
				JSONObject jo = new JSONObject(json);
				if (!jo.has(KEY_CLASS_NAME)) {// 不存在类名
					// Moves past the JSON so that whatever remains is the trailing data.
					bb.position(bb.position() + jsonLen);
					byte[] extra;
					if (bb.hasRemaining()) {
						extra = new byte[bb.remaining()];
						bb.get(extra);
					} else {
						extra = null;
					}
					return Msg2.fromBytes(jo, extra);
				} else {
					String clsName = jo.getString(KEY_CLASS_NAME);
					if (ExcludeMessages.contains(clsName)) {
						return null;
					} else {
						String msgStr = jo.getString(KEY_MSG);
						// false stops static initializers running during the lookup. The
						// isAssignableFrom check rejects any class not derived from Message2.
						Class<?> cls = Class.forName(clsName, false, Message2.class.getClassLoader());
						if (!Message2.class.isAssignableFrom(cls)) {
							Log.e(TAG, "消息反序列化出错");
							return null;
						}
						Message2 msg = (Message2) new Gson().fromJson(msgStr, cls);
						// The trailing bytes are copied into a new array starting at index 0. When
						// there are none, dataLength keeps the value Gson read from the JSON.
						bb.position(bb.position() + jsonLen);
						if (bb.hasRemaining()) {
							msg.data = new byte[bb.remaining()];
							msg.dataOffset = 0;
							msg.dataLength = msg.data.length;
							bb.get(msg.data);
						}
						return msg;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "消息反序列化出错");
				e.printStackTrace();
			}
		} else {// 数据包可能已经破损
			// The raw slice is logged only when offset and length lie inside the array. Otherwise
			// only the three numbers are logged.
			if (offset >= 0 && length > 0 && offset + length <= data.length) {
				Log.e(TAG, new String(data, offset, length));
			} else {
				Log.e(TAG, String.format("capacity=%d, offset=%d, length=%d", data.length, offset, length));
			}
		}
		return null;
	}

	/**
	 * 设置消息数据
	 * 
	 * @param buffer 缓冲区
	 * @param offset 缓冲区偏移
	 * @param length 数据长度
	 */
	public void setBuffer(byte[] buffer, int offset, int length) {
		data = buffer;
		dataOffset = offset;
		dataLength = length;
	}

	/** 设置 data [整个缓冲区] */
	public void setData(byte[] data) {
		if (data != null) {
			// A null array leaves offset 0 and length 0, so toBytes appends nothing.
			setBuffer(data, 0, data.length);
		} else {
			setBuffer(null, 0, 0);
		}
	}

	/**
	 * 数据序列化
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream baos = null;
		OutputStreamWriter writer = null;
		JsonWriter jw = null;
		try {
			// 序列化
			baos = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(baos, "utf-8");
			jw = new JsonWriter(writer);
			// msgJson holds Gson's output as an escaped string inside the envelope, so fromBytes
			// parses it a second time. Gson skips transient fields, so data, dataOffset and temp
			// are not written, but dataLength is.
			jw.beginObject();
			// 类名
			jw.name(KEY_CLASS_NAME).value(getClass().getName());
			// 消息内容
			jw.name(KEY_MSG).value(new Gson().toJson(this));
			jw.endObject();
			jw.flush();

			byte[] jsonBytes = baos.toByteArray();
			// 数据格式：4字节 JSON 长度 + JSON 数据 + 附加数据
			byte[] outputBuffer = new byte[4 + jsonBytes.length + dataLength];
			ByteBuffer bb = ByteBuffer.wrap(outputBuffer);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(jsonBytes.length);
			bb.put(jsonBytes);// 写入 json 数据
			if (dataLength > 0) {// 写入附加数据
				bb.put(data, dataOffset, dataLength);
			}
			return outputBuffer;
		} catch (Exception e) {
			Log.e(TAG, "消息序列化出错");
			e.printStackTrace();
		} finally {
			// These run after the return value has been built. An IOException during close is
			// printed, not thrown.
			close(jw);
			close(writer);
			close(baos);
		}
		return null;
	}

}
