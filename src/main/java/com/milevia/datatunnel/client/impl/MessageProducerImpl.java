/*
 * Sender over the older Scala Kafka producer. Each MessageDto becomes a KeyedMessage of topic, key
 * and the DTO's JSON form, sent through the shared producer passed in. Whether a send waits for
 * the broker depends on the producer.type the publish client configured. Both methods time the
 * work and log at info level when it runs long: over 200 ms for one message, or over 200 ms per
 * message for a list.
 */
package com.milevia.datatunnel.client.impl;

import com.alibaba.fastjson.JSONObject;
import com.milevia.datatunnel.client.MessageProducer;
import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.kafka.ProducerMetadata;

import java.util.List;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProducerImpl<T> implements MessageProducer<T> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Producer<String, String> producer;

	private final ProducerMetadata producerMetadata;

	public MessageProducerImpl(Producer<String, String> producer, ProducerMetadata producerMetadata) {
		this.producer = producer; 
		this.producerMetadata = producerMetadata;
	}

	@Override
	public void sendMessage(MessageDto<T> messageDto) throws DataTunnelClientException { 
		long start = System.currentTimeMillis();
		
		// The whole DTO, topic and key included, is serialized as the payload; the key is also
		// passed separately so the producer can partition by it.
		KeyedMessage<String, String> record = new KeyedMessage<String, String>(messageDto.getTopic(),
				messageDto.getKey(), JSONObject.toJSONString(messageDto));
		producer.send(record); 
		long end = System.currentTimeMillis();
		if(end-start>200 ){
			// Logs the serial number rather than the message body, with the elapsed milliseconds
			// as the time.
			logInfo("发送消息超过200ms", messageDto.getTopic(), messageDto.getKey(), messageDto.getSerialNo(), String.valueOf(end-start));
		} 
		
	}

	@Override
	public void sendMessages(List<MessageDto<T>> datas) throws DataTunnelClientException {

		// A null or empty list is rejected with an unchecked exception before any send.
		if (null == datas || datas.size() == 0) {
			throw new IllegalArgumentException("publish messages is null");
		}
		long start = System.currentTimeMillis();
		for (MessageDto<T> msgDto : datas) {
			KeyedMessage<String, String> record = new KeyedMessage<String, String>(msgDto.getTopic(), msgDto.getKey(),
					JSONObject.toJSONString(msgDto));
			// Sent one at a time, so an exception from send stops the loop, leaving earlier
			// messages sent and later ones unsent.
			producer.send(record);
		}

		long end = System.currentTimeMillis();
		// Example: 5 messages allow 1000 ms, and the warning text includes that limit.
		if(end-start>200*datas.size() ){
			logInfo("发送消息超过("+200*datas.size()+"ms)", "", JSONObject.toJSONString(datas));
		}
	}

	@SuppressWarnings("unused")
	private void close(Producer<String, String> producer) {
		producer.close();
	}

	protected void logInfo(String warning, String topic, String key,String message, String time) {
		if (logger.isInfoEnabled()) {
			logger.info("warning=" + warning + ",topic=" + topic + ",key=" + key + ",message=" + message + ",time=" + time);
		}
	}
	
	protected void logInfo(String warning,String topic, String message) {
		if (logger.isInfoEnabled()) {
			logger.info("warning=" + warning + ","+"topic=" + topic + ",message="  + message );
		}
	}

	protected void logError(String topic, String key, String message, String error) {
		if (logger.isErrorEnabled()) {
			logger.error("topic=" + topic + ",msgKey=" + key + ",message=" + message + ",error=" + error);
		}
	}

	

}
