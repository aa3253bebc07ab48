/*
 * Thread that takes messages off a shared blocking queue and hands them to the consumer callback,
 * singly or in batches. The batch size is looked up in topicPartions by the message's topic. Above
 * 1, messages collect until that many are held, then go to processMessages together and the list
 * is cleared; otherwise each goes straight to processMessage. Interrupting the thread while it
 * waits on the queue ends it.
 */
package com.milevia.datatunnel.client.impl;

import com.milevia.datatunnel.client.MessageConsumer;
import com.milevia.datatunnel.client.dto.MessageDto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProcessThread<T> extends Thread {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private BlockingQueue<MessageDto<T>> blockQueue;
    
	private MessageConsumer<T> messageConsumer;
	private Map<String, Integer> topicPartions;

    public MessageProcessThread(BlockingQueue<MessageDto<T>> blockQueue, MessageConsumer<T> messageConsumer, Map<String, Integer> topicPartitions) {
        this.blockQueue = blockQueue;
        this.messageConsumer = messageConsumer;
        this.topicPartions = topicPartitions;
    }

    @Override
    public void run() {

		// One list for all topics, so a batch can mix topics, and its size is checked against the
		// size of the topic that arrived last.
		List<MessageDto<T>> msgs = new CopyOnWriteArrayList<MessageDto<T>>();
        while (true) {
            try {
                MessageDto<T> message = blockQueue.take();
                
                // Unboxing: a topic missing from the map throws NullPointerException, which is
                // caught below, so that message is dropped.
                int batchSize = this.topicPartions.get(message.getTopic());
            	
                if(batchSize>1){
                    msgs.add(message);
                    // Example: with batch size 3, the third queued message triggers one
                    // processMessages call with three messages, then the list is emptied.
                    while(msgs.size()>=batchSize){
                        messageConsumer.processMessages(msgs);
                    	msgs.clear();
                    }
                }else{
                	messageConsumer.processMessage(message);
                }
                
            } catch (InterruptedException e) {
                // Interrupt is the only way out of the loop; every other failure is logged and the
                // loop continues.
                return;
            } catch (Error e) {
                e.printStackTrace();
                logger.error("blockQueue has error：", e);
            }catch (Throwable e) {
                e.printStackTrace();
                logger.error("blockQueue has throwable：", e);
            }
        }
    }
}
