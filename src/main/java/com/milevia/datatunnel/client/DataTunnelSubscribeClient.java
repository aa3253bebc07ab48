/*
 * Subscribing front end on the old ZooKeeper-based Kafka consumer. After the setters, init copies
 * the properties loaded from /consumer.properties, adds group.id, an optional zookeeper.connect
 * and an optional auto.commit.enable, forces auto.offset.reset, and opens the streams. For each
 * "topic:threadCount" entry it creates one ConsumerConnector and records it in consumers. It asks
 * that connector for threadCount streams and runs each stream in a MessageIteratorThread on a pool
 * of that size; each thread passes decoded messages to messageConsumer. To stop, call shutdown
 * with each connector from getConsumers.
 */
package com.milevia.datatunnel.client;

import com.alibaba.fastjson.JSONObject;
import com.milevia.datatunnel.client.impl.MessageIteratorThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外公布接口
 */
public class DataTunnelSubscribeClient<T> {

	private static final Logger logger = LoggerFactory.getLogger(DataTunnelSubscribeClient.class);

	private String topicPartitions;
	private String groupId;
	private String zkQuorum;
	private String autoCommit;
	private MessageConsumer<T> messageConsumer;
	/**
	 * The connectors init opened, one per entry, for shutdown.
	 */
	private final List<ConsumerConnector> consumers = new ArrayList<ConsumerConnector>();

	/**
	 * Static and loaded once at class load. Each init puts its values into its own copy, so they
	 * don't reach instances started later.
	 */
	private static final Properties props = new Properties();
	private static final Map<String, Integer> topicPartions = new HashMap<String, Integer>();

	static {
		try {
			// A missing or unreadable file fails class initialization, so no instance can be
			// created at all.
			props.load(DataTunnelSubscribeClient.class.getResourceAsStream("/consumer.properties"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	public String getZkQuorum() {
		return zkQuorum;
	}

	public void setZkQuorum(String zkQuorum) {
		this.zkQuorum = zkQuorum;
	}

	public void setTopicPartitions(String topicPartitions) {
		this.topicPartitions = topicPartitions;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(String autoCommit) {
		this.autoCommit = autoCommit;
	}

	public void setMessageConsumer(MessageConsumer<T> messageConsumer) {
		this.messageConsumer = messageConsumer;
	}

	public List<ConsumerConnector> getConsumers() {
		return consumers;
	}

	/**
	 * 初始化
	 */
	public void init() {
		// With no topics set, init does nothing: no connector is opened and consumers stays empty.
		if (null == topicPartitions || topicPartitions.length() == 0) {

		} else {
			Properties props = (Properties) DataTunnelSubscribeClient.props.clone();
			props.put("group.id", groupId);
			if (null != zkQuorum && !zkQuorum.isEmpty()) {
				props.put("zookeeper.connect", zkQuorum);
			}
			if (null != autoCommit && !autoCommit.isEmpty()) {
				props.put("auto.commit.enable", autoCommit);
			}
			// Forced after the optional keys, so a group with no committed offset starts from the
			// earliest retained message, not the latest.
			props.put("auto.offset.reset", "smallest");
			// Logged at error level, so the effective settings show even when info is filtered
			// out.
			logger.error("consumer message props=" + JSONObject.toJSONString(props));
			iteratorMessage(props);
		}
	}

	/**
	 * 遍历消息(性能)
	 */
	private void iteratorMessage(Properties props) {

		// entries have the form "topic:threadCount"
		String[] topicPartitionEntries = topicPartitions.split(",");
		ConsumerConnector consumer;
		for (int i = 0; i < topicPartitionEntries.length; i++) {
			// Example: "orders:3" gives topic "orders" and 3 threads. An entry without ':' gives
			// index -1 and substring throws, and a non-numeric count throws NumberFormatException;
			// either ends init with the earlier entries' connectors already open.
			int index = topicPartitionEntries[i].indexOf(':');
			String topic = topicPartitionEntries[i].substring(0, index);
			int numThreads = Integer.parseInt(topicPartitionEntries[i].substring(index + 1));
			Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
			topicCountMap.put(topic, numThreads);
			// One connector per entry, so each topic has its own streams and offset commits, all
			// under the same group.id.
			consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
			consumers.add(consumer);
			Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer.createMessageStreams(topicCountMap);
			List<KafkaStream<byte[], byte[]>> streams = consumerMap.get(topic);

			// The pool size equals the requested stream count, so each stream gets its own thread.
			ExecutorService executor = Executors.newFixedThreadPool(numThreads);
			for (final KafkaStream<byte[], byte[]> stream : streams) {
				// The connector goes to the task so it can commit offsets itself when auto commit
				// is off.
				executor.execute(new MessageIteratorThread<T>(stream, messageConsumer, consumer, autoCommit));
			}
			// The pool's threads end once their streams end, when the connector is shut down.
			executor.shutdown();

		}

	}

	/**
	 * shut it down
	 */
	public void shutdown(ConsumerConnector consumer) {
		// Null is ignored; the caller chooses which connector from getConsumers to stop.
		if (consumer != null){
	            consumer.shutdown();
            }
	}

}
