/*
 * Publishing front end on the older Scala Kafka producer API. init reads /producer.properties and
 * overrides producer.type and request.required.acks. It replaces metadata.broker.list only when
 * brokers is non-empty, then builds one shared Producer. sendMessage starts a new
 * MessageSendThread for each message with that producer and a blank ProducerMetadata, so init must
 * run first.
 */
package com.milevia.datatunnel.client;

import com.alibaba.fastjson.JSONObject;
import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.impl.MessageSendThread;
import com.milevia.datatunnel.client.kafka.ProducerMetadata;

import java.io.IOException;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外公布接口
 */
public class DataTunnelPublishClient<T> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * 发送方式,sync或者async
	 */
	private String type = "sync";

	/**
	 * 请求等待acks
	 */
	private String acks = "-1";
	/**
	 * Empty by default, which keeps whatever broker list the properties file holds.
	 */
	private String brokers = "";

	private Producer<String, String> producer;


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAcks() {
		return acks;
	}

	public void setAcks(String acks) {
		this.acks = acks;
	}

	public String getBrokers() {
		return brokers;
	}

	public void setBrokers(String brokers) {
		this.brokers = brokers;
	}

	public void init() {
		logger.info("publish message client init,type=" + type + ";acks=" + acks);
		Properties props = new Properties();
		try {
			props.load(this.getClass().getResourceAsStream("/producer.properties"));
			props.put("producer.type", type);
			// Set after load, so these values replace the same keys from the file.
			props.put("request.required.acks", acks);
			if (null != brokers && !brokers.isEmpty()) {
				props.put("metadata.broker.list", brokers);
			}
			// Logged at error level, so the merged settings appear even when info output is
			// filtered out.
			logger.error("publish message props=" + JSONObject.toJSONString(props));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	     ProducerConfig config = new ProducerConfig(props);
	     this.producer = new Producer<String, String>(config); 
	}

	public void sendMessage(MessageDto<T> messageDto) {
		// Left blank: unlike the callback client, no topic, timeout or sync flag is set on it
		// here.
		ProducerMetadata producerMetadata = new ProducerMetadata<T>();

		MessageSendThread<T> messageSendThread = new MessageSendThread<T>(producer, producerMetadata, messageDto);
		messageSendThread.start();
	}

}
