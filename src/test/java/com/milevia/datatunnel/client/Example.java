/*
 * Runs as a stand-alone program. It subscribes one consumer to a fresh topic, then sends each
 * command-line word twice, once through the plain publish client and once through the callback
 * client. Arrivals are counted down on a latch. The callback listener only prints outcomes, so the
 * exit status depends only on whether the latch reaches zero within 20 s.
 */
package com.milevia.datatunnel.client;

import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.dto.Result;
import com.milevia.datatunnel.client.kafka.ProducerListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Example: publishes each word of the command line through both publish clients and prints what
 * the subscriber receives. Needs the local broker (LocalKafka) running; exits 0 when all arrived.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// A new topic each run, so nothing of an earlier run is received.
		String topic = "example-" + System.currentTimeMillis();
		// The first send to a new topic meets "leader not available": create it and wait for its leader.
		LocalKafka.waitForLeader(topic);
		// Each word is sent twice, so three words need six arrivals. With no words the count
		// starts at 0 and await returns true at once.
		final CountDownLatch arrived = new CountDownLatch(2 * args.length);

		DataTunnelSubscribeClient<String> subscribeClient = new DataTunnelSubscribeClient<String>();
		subscribeClient.setTopicPartitions(topic + ":1");
		subscribeClient.setGroupId("example");
		subscribeClient.setAutoCommit("false");
		subscribeClient.setMessageConsumer(new MessageConsumer<String>() {
			@Override
			public Result processMessage(MessageDto<String> message) {
				System.out.println("received topic=" + message.getTopic() + ";key=" + message.getKey() + ";data="
						+ message.getData() + ";receivetime=" + message.getReceivetime());
				// Counted down once per received message, in whichever order the partitions
				// deliver them.
				arrived.countDown();
				Result result = new Result();
				result.setSuccess(true);
				return result;
			}

			@Override
			public Result processMessages(List<MessageDto<String>> messages) {
				return null;
			}
		});
		// The subscriber starts before anything is published, so it is already consuming when the
		// first messages arrive.
		subscribeClient.init();

		DataTunnelPublishClient<String> publishClient = new DataTunnelPublishClient<String>();
		publishClient.init();
		DataTunnelPublishCallbackClient<String> publishCallbackClient = new DataTunnelPublishCallbackClient<String>();
		publishCallbackClient.setProducerListener(new ProducerListener() {
			@Override
			public void onSuccess(String topic, Integer partition, Object key, Object value, RecordMetadata recordMetadata) {
				System.out.println("onSuccess topic=" + topic + ";key=" + key + ";partition=" + recordMetadata.partition()
						+ ";offset=" + recordMetadata.offset());
			}

			@Override
			public void onError(String topic, Integer partition, Object key, Object value, Exception exception) {
				System.out.println("onError topic=" + topic + ";key=" + key + ";error=" + exception);
			}
		});
		publishCallbackClient.init();

		for (String word : args) {
			publishClient.sendMessage(message(topic, word));
			publishCallbackClient.sendMessage(message(topic, word));
		}
		// Waits at most 20 s; all is false if any message is still missing by then.
		boolean all = arrived.await(20, TimeUnit.SECONDS);
		// For example, three words with one message still missing prints "received 5 of 6".
		System.out.println("received " + (2 * args.length - arrived.getCount()) + " of " + 2 * args.length);
		// Exits with 0 only when every message arrived in time, and with 1 otherwise.
		System.exit(all ? 0 : 1);
	}

	private static MessageDto<String> message(String topic, String word) {
		MessageDto<String> messageDto = new MessageDto<String>();
		messageDto.setTopic(topic);
		messageDto.setKey(word);
		// A random uuid per message, unlike the tests, which derive it from the key.
		messageDto.setUuid(UUID.randomUUID().toString());
		messageDto.setMsgtype("example");
		messageDto.setData(word);
		return messageDto;
	}

}
