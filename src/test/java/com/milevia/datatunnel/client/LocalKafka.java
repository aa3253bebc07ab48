package com.milevia.datatunnel.client;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.utils.SystemTime$;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The real ZooKeeper (localhost:2181) and Kafka broker (localhost:9092) from the Maven packages, in
 * this JVM, with data in a new temporary folder. Topics are created on first use with two
 * partitions.
 */
public class LocalKafka {

	/**
	 * Partitions of each topic the broker creates.
	 */
	static final int PARTITIONS = 2;

	private static KafkaServer broker;

	public static synchronized void start() throws Exception {
		if (broker != null) {
			return;
		}
		File dir = Files.createTempDirectory("datatunnel-kafka").toFile();
		ZooKeeperServer zooKeeper = new ZooKeeperServer(new File(dir, "zookeeper"), new File(dir, "zookeeper"), 500);
		NIOServerCnxnFactory factory = new NIOServerCnxnFactory();
		factory.configure(new InetSocketAddress("localhost", 2181), 100);
		factory.startup(zooKeeper);

		Properties props = new Properties();
		props.put("broker.id", "0");
		props.put("host.name", "localhost");
		props.put("port", "9092");
		props.put("log.dirs", new File(dir, "kafka").getPath());
		props.put("zookeeper.connect", "localhost:2181");
		props.put("num.partitions", String.valueOf(PARTITIONS));
		broker = new KafkaServer(new KafkaConfig(props), SystemTime$.MODULE$);
		broker.startup();
	}

	/**
	 * Creates the topic if it is new, and returns once each of its partitions has a leader.
	 */
	public static void waitForLeader(String topic) throws InterruptedException {
		SimpleConsumer consumer = new SimpleConsumer("localhost", 9092, 10000, 64 * 1024, "local-kafka");
		try {
			for (int i = 0; i < 150; i++) {
				TopicMetadata metadata = consumer.send(new TopicMetadataRequest(Collections.singletonList(topic)))
						.topicsMetadata().get(0);
				boolean ready = metadata.errorCode() == 0 && !metadata.partitionsMetadata().isEmpty();
				for (PartitionMetadata partition : metadata.partitionsMetadata()) {
					ready &= partition.leader() != null;
				}
				if (ready) {
					return;
				}
				Thread.sleep(200);
			}
		} finally {
			consumer.close();
		}
		throw new IllegalStateException("no leader for topic " + topic);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("ZooKeeper on localhost:2181, Kafka on localhost:9092; Ctrl-C stops both");
		Thread.currentThread().join();
	}

}
