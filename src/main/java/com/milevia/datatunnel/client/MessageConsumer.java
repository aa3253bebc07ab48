/*
 * Callback contract the subscribe side hands decoded messages to, one at a time or as a batch,
 * each call returning a Result.
 */
package com.milevia.datatunnel.client;

import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.dto.Result;

import java.util.List;

public interface MessageConsumer<T> {

    public Result processMessage(MessageDto<T> message);

    public Result processMessages(List<MessageDto<T>> messages);
}
