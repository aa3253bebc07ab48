/*
 * Runs end-to-end tests against the in-process ZooKeeper and broker, which are started before any
 * test. Messages are published through a publish client or a producer impl. They are then either
 * collected on the subscriber side by a consumer that pushes them onto a blocking queue, or
 * observed through producer callbacks and returned futures. Committed offsets are read directly
 * from ZooKeeper's /consumers nodes to check when a subscriber commits. Each test uses its own
 * topic and group ids, so one test never sees another test's messages or offsets.
 */
package com.milevia.datatunnel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.milevia.datatunnel.client.dto.MessageDto;
import com.milevia.datatunnel.client.dto.Result;
import com.milevia.datatunnel.client.impl.DefaultMessageConsumerImpl;
import com.milevia.datatunnel.client.impl.MessageProducerCallbackImpl;
import com.milevia.datatunnel.client.impl.MessageProducerImpl;
import com.milevia.datatunnel.client.kafka.ProducerListener;
import com.milevia.datatunnel.client.kafka.ProducerMetadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kafka.javaapi.consumer.ConsumerConnector;
import kafka.javaapi.producer.Producer;
import kafka.producer.ProducerConfig;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clients and impls as they are joined, against the broker of LocalKafka.
 */
public class DataTunnelClientTest {

	@BeforeClass
	public static void startKafka() throws Exception {
		// start() returns at once if the broker already runs, so repeated calls from several test
		// classes in one JVM start it only once.
		LocalKafka.start();
	}

	/**
	 * Larger than the new producer's max.request.size, so its send fails.
	 */
	private static final String TOO_LARGE = new String(new char[1100000]).replace('\0', 'x');

	/**
	 * Builds a test message whose uuid comes from the key: key "k2" gives uuid "uuid-k2", which
	 * the publish test checks after the round trip. serialNo and receivetime are left unset.
	 */
	static MessageDto<String> message(String topic, String key, String data) {
		MessageDto<String> messageDto = new MessageDto<String>();
		messageDto.setTopic(topic);
		messageDto.setKey(key);
		messageDto.setUuid("uuid-" + key);
		messageDto.setMsgtype("test");
		messageDto.setData(data);
		return messageDto;
	}

	/**
	 * Hands each message on and answers with a successful Result.
	 */
	static class QueueConsumer implements MessageConsumer<String> {
		/**
		 * Unbounded, so add never blocks the thread delivering messages, while the test side polls
		 * with a timeout.
		 */
		final BlockingQueue<MessageDto<String>> received = new LinkedBlockingQueue<MessageDto<String>>();

		@Override
		public Result processMessage(MessageDto<String> message) {
			received.add(message);
			Result result = new Result();
			result.setSuccess(true);
			return result;
		}

		@Override
		public Result processMessages(List<MessageDto<String>> messages) {
			return null;
		}
	}

	static void subscribe(String topic, String groupId, MessageConsumer<String> consumer) throws Exception {
		// waitForLeader creates the topic if it is new and returns only once every partition has a
		// leader, so the subscriber starts on a ready topic.
		LocalKafka.waitForLeader(topic);
		DataTunnelSubscribeClient<String> client = new DataTunnelSubscribeClient<String>();
		client.setTopicPartitions(topic + ":1");
		client.setGroupId(groupId);
		// With auto commit off, offsets reach ZooKeeper only through the client's own commits,
		// which the commit test depends on.
		client.setAutoCommit("false");
		client.setMessageConsumer(consumer);
		client.init();
	}

	static Map<String, MessageDto<String>> receive(BlockingQueue<MessageDto<String>> received, int count) throws Exception {
		Map<String, MessageDto<String>> byKey = new HashMap<String, MessageDto<String>>();
		for (int i = 0; i < count; i++) {
			// Waits up to 60 s for each message, so a lost message fails the test instead of
			// hanging it.
			MessageDto<String> messageDto = received.poll(60, TimeUnit.SECONDS);
			assertNotNull("message " + (i + 1) + " of " + count + " not received", messageDto);
			// Messages are collected by key because the two partitions impose no order between
			// them; with a duplicate key only the last message is kept.
			byKey.put(messageDto.getKey(), messageDto);
		}
		return byKey;
	}

	@Test
	public void publishedMessagesReachTheSubscriber() throws Exception {
		QueueConsumer consumer = new QueueConsumer();
		subscribe("publish", "publish-group", consumer);
		DataTunnelPublishClient<String> client = new DataTunnelPublishClient<String>();
		client.init();
		// Taken before sending, so a receivetime set on arrival must be at least this value.
		long sent = System.currentTimeMillis();
		client.sendMessage(message("publish", "k1", "first"));
		client.sendMessage(message("publish", "k2", "second"));

		Map<String, MessageDto<String>> received = receive(consumer.received, 2);
		assertEquals("first", received.get("k1").getData());
		assertEquals("second", received.get("k2").getData());
		assertEquals("publish", received.get("k2").getTopic());
		assertEquals("uuid-k2", received.get("k2").getUuid());
		assertEquals("test", received.get("k2").getMsgtype());
		assertTrue(received.get("k1").getReceivetime() >= sent);
	}

	@Test
	public void offsetsAreCommittedOnlyAfterASuccessfulResult() throws Exception {
		QueueConsumer succeeding = new QueueConsumer();
		final BlockingQueue<MessageDto<String>> defaultReceived = new LinkedBlockingQueue<MessageDto<String>>();
		subscribe("commit", "commit-success", succeeding);
		// Records each message and then returns whatever the default implementation returns. The
		// assertion below expects that Result to lead to no commit.
		subscribe("commit", "commit-default", new DefaultMessageConsumerImpl<String>() {
			@Override
			public Result processMessage(MessageDto<String> message) {
				defaultReceived.add(message);
				return super.processMessage(message);
			}
		});
		DataTunnelPublishClient<String> client = new DataTunnelPublishClient<String>();
		client.init();
		client.sendMessage(message("commit", "k1", "first"));
		client.sendMessage(message("commit", "k2", "second"));
		receive(succeeding.received, 2);
		receive(defaultReceived, 2);

		// Two messages give a committed sum of 2 over both partitions, whether as 1 on each
		// partition or 2 on one of them.
		assertEquals(2, awaitCommittedOffsets("commit-success", "commit", 2));
		// With awaited 0 the polling loop exits at once, so this reads the offsets right after
		// both messages arrived. Missing nodes give a sum of 0.
		assertEquals(0, awaitCommittedOffsets("commit-default", "commit", 0));
	}

	@Test
	public void shutdownEndsTheWorkersAndALaterClientKeepsAutoCommit() throws Exception {
		// An earlier client turns auto commit off; the next one leaves it unset, so its shutdown commits.
		subscribe("shutdown", "shutdown-manual", new DefaultMessageConsumerImpl<String>());
		// Records the thread that calls processMessage, so the test can wait for it to end after
		// shutdown.
		final BlockingQueue<Thread> workers = new LinkedBlockingQueue<Thread>();
		QueueConsumer consumer = new QueueConsumer() {
			@Override
			public Result processMessage(MessageDto<String> message) {
				workers.add(Thread.currentThread());
				return super.processMessage(message);
			}
		};
		DataTunnelSubscribeClient<String> client = new DataTunnelSubscribeClient<String>();
		client.setTopicPartitions("shutdown:1");
		client.setGroupId("shutdown-auto");
		client.setMessageConsumer(consumer);
		client.init();
		DataTunnelPublishClient<String> publishClient = new DataTunnelPublishClient<String>();
		publishClient.init();
		publishClient.sendMessage(message("shutdown", "k1", "first"));
		publishClient.sendMessage(message("shutdown", "k2", "second"));
		receive(consumer.received, 2);

		// Shuts down every connector the client created. The test then expects the worker thread
		// to finish and the shutdown to have committed both offsets.
		for (ConsumerConnector connector : client.getConsumers()) {
			client.shutdown(connector);
		}
		// take cannot block forever here: the thread is recorded before super.processMessage
		// queues the message, and two messages were already received.
		Thread worker = workers.take();
		// Waits at most 10 s; isAlive then tells whether the thread ended within that time.
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertEquals(2, awaitCommittedOffsets("shutdown-auto", "shutdown", 2));
	}

	/**
	 * The group's committed offsets on the topic, read from ZooKeeper until they reach awaited or 10 s
	 * have passed.
	 */
	private static long awaitCommittedOffsets(String groupId, String topic, long awaited) throws Exception {
		// The watcher ignores every event; 10000 is the session timeout in milliseconds.
		ZooKeeper zooKeeper = new ZooKeeper("localhost:2181", 10000, event -> {
		});
		try {
			long committed = committedOffsets(zooKeeper, groupId, topic);
			// Retries at most 100 times, 100 ms apart (about 10 s), and stops early once the sum
			// reaches awaited. A short value is returned as it stands.
			for (int i = 0; i < 100 && committed < awaited; i++) {
				Thread.sleep(100);
				committed = committedOffsets(zooKeeper, groupId, topic);
			}
			return committed;
		} finally {
			// Closed in finally, so a failed read does not leave the session open.
			zooKeeper.close();
		}
	}

	/**
	 * Sums the offsets stored under /consumers for partitions 0 to PARTITIONS - 1. A partition
	 * without a node counts as 0.
	 */
	private static long committedOffsets(ZooKeeper zooKeeper, String groupId, String topic) throws Exception {
		long sum = 0;
		for (int partition = 0; partition < LocalKafka.PARTITIONS; partition++) {
			String path = "/consumers/" + groupId + "/offsets/" + topic + "/" + partition;
			if (zooKeeper.exists(path, false) != null) {
				// The node holds the offset as decimal text, so "1" adds 1.
				sum += Long.parseLong(new String(zooKeeper.getData(path, false, null)));
			}
		}
		return sum;
	}

	@Test
	public void messageProducerSendsAList() throws Exception {
		QueueConsumer consumer = new QueueConsumer();
		subscribe("list", "list-group", consumer);
		Properties props = new Properties();
		// Loads the producer.properties resource for the Producer that MessageProducerImpl wraps.
		props.load(getClass().getResourceAsStream("/producer.properties"));
		Producer<String, String> producer = new Producer<String, String>(new ProducerConfig(props));
		try {
			// The fresh ProducerMetadata leaves the topic unset, yet the messages are expected to
			// reach the subscriber of topic "list", the topic named in each MessageDto.
			new MessageProducerImpl<String>(producer, new ProducerMetadata<String>())
					.sendMessages(Arrays.asList(message("list", "k1", "first"), message("list", "k2", "second")));
		} finally {
			// Closed in finally, so a failed send does not leave the producer open.
			producer.close();
		}

		Map<String, MessageDto<String>> received = receive(consumer.received, 2);
		assertEquals("first", received.get("k1").getData());
		assertEquals("second", received.get("k2").getData());
	}

	@Test
	public void callbackClientTellsTheListenerOfSuccessAndError() throws Exception {
		LocalKafka.waitForLeader("callback");
		final BlockingQueue<RecordMetadata> successes = new LinkedBlockingQueue<RecordMetadata>();
		final BlockingQueue<Object> keys = new LinkedBlockingQueue<Object>();
		final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
		DataTunnelPublishCallbackClient<String> client = new DataTunnelPublishCallbackClient<String>();
		// Both outcomes record "topic:key", so later checks can tell which sends were answered,
		// whether they succeeded or failed.
		client.setProducerListener(new ProducerListener() {
			@Override
			public void onSuccess(String topic, Integer partition, Object key, Object value, RecordMetadata recordMetadata) {
				keys.add(topic + ":" + key);
				successes.add(recordMetadata);
			}

			@Override
			public void onError(String topic, Integer partition, Object key, Object value, Exception exception) {
				keys.add(topic + ":" + key);
				errors.add(exception);
			}
		});
		client.init();
		client.sendMessage(message("callback", "k1", "first"));
		client.sendMessage(message("callback", "k2", "second"));
		// Exactly two successes are awaited. Their order is not checked, so the keys are compared
		// as a set afterwards.
		for (int i = 0; i < 2; i++) {
			RecordMetadata recordMetadata = successes.poll(60, TimeUnit.SECONDS);
			assertNotNull(recordMetadata);
			assertEquals("callback", recordMetadata.topic());
			assertTrue(recordMetadata.offset() >= 0);
		}
		assertTrue(keys.containsAll(Arrays.asList("callback:k1", "callback:k2")));

		// TOO_LARGE exceeds the producer's request size limit, so this send is expected to end in
		// onError.
		client.sendMessage(message("callback", "large", TOO_LARGE));
		assertNotNull(errors.poll(60, TimeUnit.SECONDS));
		assertTrue(keys.contains("callback:large"));

		// With acks "0" the producer waits for no answer, so the broker's offset stays unknown.
		client.setAcks("0");
		// init is called again after setAcks, so that the next send goes out with the new acks
		// setting.
		client.init();
		client.sendMessage(message("callback", "k3", "third"));
		assertEquals(-1, successes.poll(60, TimeUnit.SECONDS).offset());
	}

	/**
	 * Builds a KafkaProducer from producer_callback.properties; each test that uses it closes it
	 * in finally.
	 */
	private KafkaProducer<String, String> callbackProducer() throws Exception {
		Properties props = new Properties();
		props.load(getClass().getResourceAsStream("/producer_callback.properties"));
		return new KafkaProducer<String, String>(props);
	}

	@Test
	public void syncSendCompletesOnThePartitionersPick() throws Exception {
		LocalKafka.waitForLeader("partitioned");
		KafkaProducer<String, String> producer = callbackProducer();
		ProducerMetadata<String> producerMetadata = new ProducerMetadata<String>();
		producerMetadata.setSync(true);
		try {
			// Kafka's own partitioner puts one key on one partition; the picks cover both.
			for (final int pick : new int[] { 0, 1 }) {
				// The lambda ignores the key and the partition count and returns pick. A send of
				// "same-key" is therefore expected on partition 0 and then on partition 1, instead
				// of on one fixed partition.
				producerMetadata.setPartitioner((key, numPartitions) -> pick);
				// No listener is given, because the result is read from the returned future.
				Future<RecordMetadata> future = new MessageProducerCallbackImpl<String>(producer, producerMetadata, null)
						.sendMessage(message("partitioned", "same-key", "data"));
				// With sync set, the future is expected to be complete by the time sendMessage
				// returns.
				assertTrue(future.isDone());
				assertEquals(pick, future.get().partition());
			}
		} finally {
			producer.close();
		}
	}

	@Test
	public void syncSendFailureBecomesKafkaException() throws Exception {
		LocalKafka.waitForLeader("partitioned");
		KafkaProducer<String, String> producer = callbackProducer();
		ProducerMetadata<String> producerMetadata = new ProducerMetadata<String>();
		producerMetadata.setSync(true);
		// Sets the wait for the synchronous send to 10000 ms, as the failing send must come back
		// within that time.
		producerMetadata.setSendTimeout(10000);
		try {
			final MessageProducerCallbackImpl<String> callbackProducer = new MessageProducerCallbackImpl<String>(producer,
					producerMetadata, null);
			KafkaException exception = assertThrows(KafkaException.class,
					() -> callbackProducer.sendMessage(message("partitioned", "large", TOO_LARGE)));
			// The synchronous path is expected to wrap the future's ExecutionException in a
			// KafkaException.
			assertTrue(exception.getCause() instanceof ExecutionException);
		} finally {
			producer.close();
		}
	}

	@Test
	public void sendMessagesRejectsANullOrEmptyList() {
		// Null producers are enough, because the list is expected to be rejected before any
		// producer is used.
		final MessageProducerImpl<String> producer = new MessageProducerImpl<String>(null, new ProducerMetadata<String>());
		final MessageProducerCallbackImpl<String> callbackProducer = new MessageProducerCallbackImpl<String>(null,
				new ProducerMetadata<String>(), null);
		// Covers a null list and an empty list for each implementation. The callback
		// implementation's extra first argument is passed as null.
		for (final List<MessageDto<String>> datas : Arrays.asList(null, Arrays.<MessageDto<String>> asList())) {
			assertThrows(IllegalArgumentException.class, () -> producer.sendMessages(datas));
			assertThrows(IllegalArgumentException.class, () -> callbackProducer.sendMessages(null, datas));
		}
	}

}
