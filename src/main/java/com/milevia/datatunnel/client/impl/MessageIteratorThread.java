/*
 * Runnable that drains one Kafka stream. Each message's bytes become a String, which is parsed as
 * JSON into a MessageDto, stamped with the receive time and passed to the consumer callback. When
 * the callback returns a successful Result and autoCommit is exactly "false", it commits the
 * connector's offsets at once; otherwise commits follow the connector's own settings. The loop
 * runs until the stream's iterator reports no more messages.
 */
package com.milevia.datatunnel.client.impl;

import com.alibaba.fastjson.JSONObject;
import com.milevia.datatunnel.client.DataTunnelSubscribeClient;
import com.milevia.datatunnel.client.MessageConsumer;
import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.dto.Result;

import java.util.Date;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hold message and callback
 *
 */
public class MessageIteratorThread<T> implements Runnable {
	/**
	 * Logs under the subscribe client's class name, so its lines appear alongside that class's.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DataTunnelSubscribeClient.class);
	private KafkaStream<byte[], byte[]> m_stream;
	private MessageConsumer<T> messageConsumer;
	private ConsumerConnector consumer;
	private String autoCommit;

	public MessageIteratorThread(KafkaStream<byte[], byte[]> stream, MessageConsumer<T> messageConsumer,
			ConsumerConnector consumer, String autoCommit) {
		this.m_stream = stream;
		this.messageConsumer = messageConsumer;
		this.consumer = consumer;
		this.autoCommit = autoCommit;
	}

	public void run() {
		ConsumerIterator<byte[], byte[]> it = m_stream.iterator();
		while (it.hasNext()) {
			try {
				// Decoded with the platform default charset.
				final String message = new String(it.next().message());
				MessageDto<T> messageDto = JSONObject.parseObject(message, MessageDto.class);
				messageDto.setReceivetime(new Date().getTime());
				Result ret = messageConsumer.processMessage(messageDto);
				if (null != ret && ret.isSuccess()) {
					if (null != this.autoCommit && this.autoCommit.equals("false")) {
						// commitOffsets on the old high-level consumer commits the current
						// positions of every partition this connector owns, not only this
						// stream's; true asks it to retry on failure.
						consumer.commitOffsets(true);
					}
				}
			} catch (Error e) {
				e.printStackTrace();
				logger.error("processmessage throws error：", e);
			} catch (Throwable e) {
				e.printStackTrace();
				logger.error("processmessage throws throwable：", e);
			}
		}

	}

}
