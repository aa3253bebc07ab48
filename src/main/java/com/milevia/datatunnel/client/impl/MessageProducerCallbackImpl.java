/*
 * Sender over the newer Kafka producer that turns a MessageDto into a JSON string record keyed by
 * the message key. sendMessage picks a partition with the metadata's partitioner when one is set,
 * using the topic's current partition count; otherwise it leaves the choice to the producer. send
 * attaches a ProducerInvokingCallback when a listener is present. It then either returns the
 * future at once or, in sync mode, waits for it and logs sends slower than 100 ms. The producer
 * and metadata come from the caller and are held for the object's lifetime.
 */
package com.milevia.datatunnel.client.impl;

import com.alibaba.fastjson.JSONObject;
import com.milevia.datatunnel.client.MessageCallbackProducer;
import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.kafka.ProducerInvokingCallback;
import com.milevia.datatunnel.client.kafka.ProducerListener;
import com.milevia.datatunnel.client.kafka.ProducerMetadata;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProducerCallbackImpl<T> implements MessageCallbackProducer<T> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Producer<String, String> producer;

	private final ProducerMetadata producerMetadata;
	private final ProducerListener producerListener;

	public MessageProducerCallbackImpl(Producer<String, String> producer, ProducerMetadata producerMetadata,
			ProducerListener producerListener) {
		this.producer = producer;
		this.producerListener = producerListener;
		this.producerMetadata = producerMetadata;
	}

	@Override
	public Future<RecordMetadata> sendMessage(MessageDto<T> messageDto) throws DataTunnelClientException {

		if (this.producerMetadata.getPartitioner() != null) {

			// Example: for a topic with 6 partitions the partitioner is given the key and 6, and
			// its result becomes the record's partition. partitionsFor may block while topic
			// metadata is fetched.
			int partition = this.producerMetadata.getPartitioner().partition(messageDto.getKey(),
					producer.partitionsFor(messageDto.getTopic()).size());
			return send(messageDto.getTopic(), partition, messageDto.getKey(), messageDto);
		} else {
			return send(messageDto.getTopic(), null, messageDto.getKey(), messageDto);
		}

	}

	private Future<RecordMetadata> send(String topic, Integer partition, String messageKey, MessageDto<T> messageDto) {
		long start = System.currentTimeMillis();
		if (partition == null && this.producerMetadata.getPartitioner() != null) {
			partition = this.producerMetadata.getPartitioner().partition(messageKey,
					producer.partitionsFor(topic).size());
		}

		// A null partition lets the producer choose one itself, from the key when a key is given.
		ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic, partition, messageKey,JSONObject.toJSONString(messageDto));
		logger.info("publish message rpc,topic=" + messageDto.getTopic() + ";key=" + messageDto.getKey() + ";uuid="
				+ messageDto.getUuid() + ";msgType=" + messageDto.getMsgtype());
		Future<RecordMetadata> future;
		if (this.producerListener == null) {
			future = producer.send(record);
		} else {
			ProducerInvokingCallback callback = new ProducerInvokingCallback(topic, partition, messageKey, messageDto,
					this.producerListener);
			future = producer.send(record, callback);
		}

		// In async mode the wait and the timing check are skipped, and the caller owns the future.
		if (!this.producerMetadata.isSync()) {
			return future;
		}
		try {
			// A timeout of 0 or less waits with no limit. Otherwise the wait is capped in
			// milliseconds; for example, 500 waits at most half a second.
			if (this.producerMetadata.getSendTimeout() <= 0) {
				future.get();
			} else {
				future.get(this.producerMetadata.getSendTimeout(), TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			// Any failure here, including timeout or interruption, is rethrown as the unchecked
			// KafkaException rather than the declared DataTunnelClientException.
			throw new KafkaException(e);
		}

		long end = System.currentTimeMillis();
		// Timed from the start of send, so the 100 ms covers building and logging the record as
		// well as the broker wait.
		if(end-start>100 ){
			logInfo("发送消息超时(100ms)", topic,  messageKey, JSONObject.toJSONString(messageDto));
		}
		return future;
	}

	/**
	 * Not part of MessageCallbackProducer. It uses the producer passed as an argument rather than
	 * the field, and sends each record with no partition, no callback and no wait.
	 */
	public void sendMessages(Producer<String, String> producer, List<MessageDto<T>> datas)
			throws DataTunnelClientException {
		// A null or empty list is rejected with an unchecked exception before anything is sent.
		if (null == datas || datas.size() == 0) {
			throw new IllegalArgumentException("publish messages is null");
		}
		
		long start = System.currentTimeMillis();
		for (MessageDto<T> msgDto : datas) {
			ProducerRecord<String, String> record = new ProducerRecord<String, String>(msgDto.getTopic(),
					msgDto.getKey(), JSONObject.toJSONString(msgDto));
			producer.send(record, null);
		}
		
		long end = System.currentTimeMillis();
		// The limit grows with the count: 4 messages allow 2000 ms. Because the sends are not
		// awaited, this times queuing, not delivery.
		if(end-start>500*datas.size() ){
			logInfo("发送消息超时(500ms)", "", JSONObject.toJSONString(datas));
		}

	}

	@SuppressWarnings("unused")
	private void close(Producer<String, String> producer) {
		producer.close();
	}

	protected void logInfo(String warning, String topic, String key, String message) {
		if (logger.isInfoEnabled()) {
			logger.info("warning=" + warning + ",topic=" + topic + ",key=" + key + ",message=" + message);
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
