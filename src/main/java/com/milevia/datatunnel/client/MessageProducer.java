/*
 * Contract for sending one message or a list with no result returned; MessageProducerImpl
 * implements it over the older producer API.
 */
package com.milevia.datatunnel.client;

import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.impl.DataTunnelClientException;

import java.util.List;

public interface MessageProducer<T> {

    void sendMessage(MessageDto<T> data) throws DataTunnelClientException;

    void sendMessages(List<MessageDto<T>> datas) throws DataTunnelClientException;
}
