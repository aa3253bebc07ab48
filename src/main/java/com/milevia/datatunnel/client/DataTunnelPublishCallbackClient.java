/*
 * Publishing front end built on the newer Kafka client. init loads /producer_callback.properties
 * from the classpath, overrides producer.type and acks from the setters, and builds one
 * KafkaProducer that the instance keeps. Each sendMessage wraps the message's topic, the timeout
 * and the sync flag in a fresh ProducerMetadata. It hands that, with the shared producer, the
 * listener and the message, to a new MessageSendCallbackThread and starts it. init reads type and
 * acks only once, so set them before init; timeout, sync and the listener are read again on every
 * send, and init must run before any send so the producer field is set.
 */
package com.milevia.datatunnel.client;

import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.impl.MessageSendCallbackThread;
import com.milevia.datatunnel.client.kafka.ProducerListener;
import com.milevia.datatunnel.client.kafka.ProducerMetadata;

import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外公布接口
 */
public class DataTunnelPublishCallbackClient<T> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * 发送方式,sync或者async
	 */
	private String type = "sync";

	/**
	 * 请求等待acks
	 */
	private String acks = "1";
	/**
	 * Copied into each send's metadata; the default 0 is passed through unchanged.
	 */
	private int timeout = 0;
	private boolean sync = false;

	private ProducerListener producerListener;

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

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean getSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public ProducerListener getProducerListener() {
		return producerListener;
	}

	public void setProducerListener(ProducerListener producerListener) {
		this.producerListener = producerListener;
	}

	public void init() {
		logger.info("publish message client init,type=" + type + ";acks=" + acks);
		Properties props = new Properties();
		try {
			// If the file can't be read, the IOException is rethrown unchecked, so init fails and
			// no producer is built.
			props.load(this.getClass().getResourceAsStream("/producer_callback.properties"));
			// Put after load, so these setter values win over the same keys in the file.
			props.put("producer.type", type);
			props.put("acks", acks);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.producer = new KafkaProducer<String, String>(props);
		
	}

	public void sendMessage(MessageDto<T> messageDto) {

		try {
			
			ProducerMetadata producerMetadata = new ProducerMetadata<T>();
			producerMetadata.setTopic(messageDto.getTopic());
			producerMetadata.setSendTimeout(this.timeout);
			producerMetadata.setSync(this.sync);
			MessageSendCallbackThread<T> messageSendCallbackThread = new MessageSendCallbackThread<T>(this.producer, producerMetadata,
					this.producerListener, messageDto);
			// Each message gets its own thread, so this returns without waiting. The catch only
			// covers building and starting the thread, not failures inside it.
			messageSendCallbackThread.start();
		} catch (Exception ex) {
			logger.error("publish message start,topic=" + messageDto.getTopic() + ";key=" + messageDto.getKey() + ";uuid=" + messageDto.getUuid()
					+ ";msgType=" + messageDto.getMsgtype(),ex);
		}
	}

}
