/*
 * Publishes one MessageDto on its own thread through the newer Kafka client Producer. Starting the
 * thread calls run(), which wraps the caller's producer, metadata and listener in a
 * MessageProducerCallbackImpl and sends the message through it. The listener is handed on to that
 * wrapper. A DataTunnelClientException from the send is logged with the message's topic, key, uuid
 * and type, and it does not reach the thread that started this one.
 */
package com.milevia.datatunnel.client.impl;

import com.milevia.datatunnel.client.MessageCallbackProducer;
import com.milevia.datatunnel.client.MessageProducer;
import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.kafka.ProducerListener;
import com.milevia.datatunnel.client.kafka.ProducerMetadata;

import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSendCallbackThread<T> extends Thread {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private MessageProducer<T>  messageProducer;
	private final Producer<String, String> producer;
	private final ProducerMetadata producerMetadata;
	private ProducerListener producerListener;
	private MessageDto<T> messageDto;
	
	
	/**
	 * Keeps only references, so the Kafka producer stays shared with the caller, which creates it
	 * and keeps ownership of it.
	 */
	public MessageSendCallbackThread(Producer<String, String> producer, ProducerMetadata producerMetadata,
			ProducerListener producerListener,MessageDto<T> messageDto) {
		super();
		//create producer in caller
		this.producer = producer;
		this.producerMetadata = producerMetadata;
		this.producerListener=producerListener;
		this.messageDto = messageDto;
	}

	@Override
	public void run() {
		try{
			MessageCallbackProducer messageProducer =new MessageProducerCallbackImpl<T>(this.producer,this.producerMetadata,this.producerListener);
			messageProducer.sendMessage(this.messageDto);
		}catch(DataTunnelClientException e){
			logger.error("publish message error,topic="+messageDto.getTopic()+";key="+messageDto.getKey()+";uuid="+messageDto.getUuid()+";msgType="+messageDto.getMsgtype(),e);
		}
	}

}
