/*
 * Contract for a sender that returns the Kafka send future, so the caller can wait on it or drop
 * it; MessageProducerCallbackImpl implements it.
 */
package com.milevia.datatunnel.client;

import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.impl.DataTunnelClientException;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.RecordMetadata;

public interface MessageCallbackProducer<T> {

	Future<RecordMetadata> sendMessage(MessageDto<T> data) throws DataTunnelClientException;

}
