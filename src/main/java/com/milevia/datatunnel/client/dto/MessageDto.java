/*
 * Generic message envelope with routing fields (topic and key), identifying fields (uuid, msgtype
 * and serialNo), a receive time and a payload of type T. It only has plain getters and setters,
 * with no validation and no defaults other than Java's own.
 */
package com.milevia.datatunnel.client.dto;

/**
 * 消息体,以fastjson的JSON在Kafka上传送
 */
public class MessageDto<T> {

	private String topic;
	private String key;
	private String uuid;
	private String msgtype;
	private String serialNo;
	/**
	 * 接收时间,由订阅端设置
	 */
	private long receivetime;
	/**
	 * 消息内容
	 */
	private T data;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	/**
	 * Returns 0 until setReceivetime is called, because the primitive field defaults to 0.
	 */
	public long getReceivetime() {
		return receivetime;
	}

	public void setReceivetime(long receivetime) {
		this.receivetime = receivetime;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

}
