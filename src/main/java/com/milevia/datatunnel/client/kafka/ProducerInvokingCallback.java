/*
 * Adapts a Kafka producer Callback to a ProducerListener. The constructor captures one record's
 * topic, partition, key and value. When the send completes, onCompletion passes them on together
 * with either the RecordMetadata or the exception.
 */
package com.milevia.datatunnel.client.kafka;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * 把发送结果转给ProducerListener
 */
public class ProducerInvokingCallback implements Callback {

	private final String topic;
	/**
	 * Boxed, so it may be null; it is handed to the listener unchanged.
	 */
	private final Integer partition;
	private final Object key;
	private final Object value;
	private final ProducerListener producerListener;

	public ProducerInvokingCallback(String topic, Integer partition, Object key, Object value,
			ProducerListener producerListener) {
		this.topic = topic;
		this.partition = partition;
		this.key = key;
		this.value = value;
		this.producerListener = producerListener;
	}

	@Override
	public void onCompletion(RecordMetadata metadata, Exception exception) {
		// A null exception is the success case. Otherwise the error goes to onError, and the
		// metadata is not passed on.
		if (exception == null) {
			this.producerListener.onSuccess(topic, partition, key, value, metadata);
		} else {
			this.producerListener.onError(topic, partition, key, value, exception);
		}
	}

}
