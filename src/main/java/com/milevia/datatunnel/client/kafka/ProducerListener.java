package com.milevia.datatunnel.client.kafka;

import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * kafka消息发送监听接口
 *
 */
public interface ProducerListener {
	/**
	 * 发送成功
	 * @param topic 主题
	 * @param partition 分区
	 * @param key 键
	 * @param value 值
	 * @param recordMetadata
	 */
	void onSuccess(String topic, Integer partition, Object key, Object value, RecordMetadata recordMetadata);
	/**
	 * 发送失败
	 * @param topic 主题
	 * @param partition 分区
	 * @param key 键
	 * @param value 值
	 * @param exception 异常
	 */
	void onError(String topic, Integer partition, Object key, Object value, Exception exception);
}
