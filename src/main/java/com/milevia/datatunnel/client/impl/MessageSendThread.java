/*
 * Publishes one MessageDto on its own thread through the older kafka.javaapi Producer. run() wraps
 * the caller's producer and metadata in a MessageProducerImpl, which takes no listener, and sends
 * the message through it. A DataTunnelClientException from the send is logged with the topic, key,
 * uuid and message type and goes no further.
 */
package com.milevia.datatunnel.client.impl;

import com.milevia.datatunnel.client.MessageProducer;
import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.kafka.ProducerMetadata;

import kafka.javaapi.producer.Producer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSendThread<T> extends Thread {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final Producer<String, String> producer;
	private final ProducerMetadata producerMetadata;
	private MessageDto<T> messageDto;
	
	public MessageSendThread(Producer<String, String> producer,
			ProducerMetadata producerMetadata,MessageDto<T> messageDto) {
		super();
		this.producer = producer;
		this.producerMetadata = producerMetadata;
		this.messageDto = messageDto;
	}


	@Override
	public void run() {
		try{
			// Each run builds a new wrapper, but the producer underneath it is still the one the
			// caller shares.
			MessageProducer messageProducer =new MessageProducerImpl<T>(this.producer,this.producerMetadata);
			messageProducer.sendMessage(messageDto);
		}catch(DataTunnelClientException e){
			logger.error("publish message error,topic="+messageDto.getTopic()+";key="+messageDto.getKey()+";uuid="+messageDto.getUuid()+";msgType="+messageDto.getMsgtype(),e);
		}
		
	}

}
