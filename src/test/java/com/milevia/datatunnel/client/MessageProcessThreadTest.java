/*
 * Drives MessageProcessThread directly, with a queue, a consumer that records each call as a
 * string, and a map of batch sizes per topic. Two messages on a topic with size 2 are expected as
 * one processMessages call. A message on a topic with size 1 is expected to go through
 * processMessage.
 */
package com.milevia.datatunnel.client;

import static org.junit.Assert.assertEquals;

import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.dto.Result;
import com.milevia.datatunnel.client.impl.MessageProcessThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessageProcessThreadTest {

	@Test
	public void batchesByTheTopicsSize() throws Exception {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		MessageConsumer<String> consumer = new MessageConsumer<String>() {
			@Override
			public Result processMessage(MessageDto<String> message) {
				calls.add("one:" + message.getKey());
				// Returning null is enough here, since only the recorded calls are checked.
				return null;
			}

			@Override
			public Result processMessages(List<MessageDto<String>> messages) {
				StringBuilder keys = new StringBuilder("batch:");
				for (MessageDto<String> message : messages) {
					keys.append(message.getKey());
				}
				calls.add(keys.toString());
				return null;
			}
		};
		Map<String, Integer> batchSizes = new HashMap<String, Integer>();
		batchSizes.put("batched", 2);
		batchSizes.put("single", 1);
		BlockingQueue<MessageDto<String>> queue = new LinkedBlockingQueue<MessageDto<String>>();
		MessageProcessThread<String> thread = new MessageProcessThread<String>(queue, consumer, batchSizes);
		// Daemon, so this thread, which the test never stops, does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();

		queue.add(DataTunnelClientTest.message("batched", "a", null));
		queue.add(DataTunnelClientTest.message("batched", "b", null));
		// This topic has no batch size entry. The assertions expect no recorded call for c before
		// the one for d.
		queue.add(DataTunnelClientTest.message("unknown", "c", null));
		queue.add(DataTunnelClientTest.message("single", "d", null));
		// Two messages on "batched" fill its size of 2, giving a single call with keys a then b.
		assertEquals("batch:ab", calls.poll(10, TimeUnit.SECONDS));
		assertEquals("one:d", calls.poll(10, TimeUnit.SECONDS));
	}

}
