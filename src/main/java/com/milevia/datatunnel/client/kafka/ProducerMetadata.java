/*
 * Holds the settings for one producer: the topic, a send timeout, a sync flag and a Partitioner.
 * No member uses the type parameter T.
 */
package com.milevia.datatunnel.client.kafka;

import kafka.producer.Partitioner;

/**
 * 发送参数:主题,同步方式,超时(毫秒)和分区器
 */
public class ProducerMetadata<T> {

	private String topic;
	/**
	 * Defaults to 0, and sync defaults to false, when no setter is called.
	 */
	private int sendTimeout;
	private boolean sync;
	private Partitioner partitioner;

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(int sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public Partitioner getPartitioner() {
		return partitioner;
	}

	public void setPartitioner(Partitioner partitioner) {
		this.partitioner = partitioner;
	}

}
