/*
 * Placeholder consumer that prints one line per single message and returns null from both calls.
 * MessageIteratorThread treats a null Result as not successful, so it never commits offsets after
 * this consumer.
 */
package com.milevia.datatunnel.client.impl;

import com.milevia.datatunnel.client.MessageConsumer;
import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.dto.Result;

import java.util.List;

public class DefaultMessageConsumerImpl<T> implements MessageConsumer<T> {

    @Override
    public Result processMessage(MessageDto<T> message) {
    	
    	System.out.println("this is default message consumer");
        return null;
    }

	@Override
	public Result processMessages(List<MessageDto<T>> message) {
		return null;
	}
}
