package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.io.ByteBufferPool;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Pool of ChunkBuffers that hands out buffers to write to and collects the
 * buffers that contain data.
 */
final class BufferPool {
  
  /**
   * Creates a pool with unlimited capacity.
   * 
   * @param bufferSize size of the buffers created in the pool
   * @param memoryPool memory pool passed to the created buffers
   * @return ChunkBuffer pool with unlimited capacity
   */
  static BufferPool create(int bufferSize, ByteBufferPool memoryPool) {
    // Buffers are created lazily on take() when none are free, so memory grows with demand and has
    // no upper bound.
    return new BufferPool(new DequeBufferStrategy(bufferSize, memoryPool));
  }
  
  /**
   * Creates a pool with a fixed number of buffers.
   * 
   * <p>
   * All buffers of the returned pool are created up front using the given
   * ByteBufferPool.
   * 
   * @param bufferSize size of the buffers created in the pool
   * @param memoryPool memory pool passed to the created buffers
   * @param capacity number of ChunkBuffers in the pool
   * @return ChunkBuffer pool with given capacity
   */
  static BufferPool createBounded(int bufferSize, ByteBufferPool memoryPool, int capacity) {
    // Every buffer is allocated here at once, so memory use is fixed and take() blocks while all
    // buffers are checked out.
    return new BufferPool(new BlockingBufferStrategy(bufferSize, memoryPool, capacity));
  }
  
  /**
   * Provides the synchronization strategy for buffer checkout and checkin.
   */
  interface BufferStrategy {
    
    /**
     * Returns the buffers that contain data; empty buffers stay in the pool.
     * 
     * @return list of data buffers
     */
    List<ChunkBuffer> pollReady();
    
    /**
     * Takes one buffer to write data to.
     * 
     * @return buffer to write
     */
    ChunkBuffer take();
    
    /**
     * Offers a buffer back to the pool.
     * 
     * @param buffer buffer to return to the pool
     */
    void offer(ChunkBuffer buffer);
  }


  private final BufferStrategy strategy;
  
  private BufferPool(BufferStrategy strategy) {
    this.strategy = strategy;
  }
  
  List<ChunkBuffer> pollReady() {
    return this.strategy.pollReady();
  }
  
  ChunkBuffer take() {
    return this.strategy.take();
  }
  
  void offer(ChunkBuffer buffer) {
    this.strategy.offer(buffer);
  }
  
  
  /**
   * Deque-based unlimited strategy that allocates buffers when none are free.
   */
  private static class DequeBufferStrategy implements BufferStrategy {
    
    /**
     * A concurrent deque lets writer threads and the collector reach it without an outer lock.
     */
    private final Deque<ChunkBuffer> items = new ConcurrentLinkedDeque<>();
    private final int size;
    private final ByteBufferPool source;
    
    DequeBufferStrategy(int size, ByteBufferPool source) {
      this.size = size;
      this.source = source;
    }
    
    @Override
    public List<ChunkBuffer> pollReady() {
      // Draining and re-adding is not atomic: a buffer offered during the loop may be seen in
      // either list or in neither until the next poll.
      List<ChunkBuffer> ready = new ArrayList<>();
      List<ChunkBuffer> keep = new ArrayList<>();
      ChunkBuffer buffer;
      while ((buffer = this.items.pollFirst()) != null) {
        if (buffer.isEmpty()) {
          keep.add(buffer);
        } else {
          ready.add(buffer);
        }
      }
      // Empty buffers go back to the tail in their original order; ready ones leave the pool and
      // the caller must offer them back.
      keep.forEach(this.items::offerLast);
      return ready;
    }

    @Override
    public ChunkBuffer take() {
      ChunkBuffer buffer = this.items.pollFirst();
      // When the deque is empty, a new buffer is allocated rather than waiting.
      return buffer == null ? new ChunkBuffer(this.size, this.source) : buffer;
    }
    
    @Override
    public void offer(ChunkBuffer buffer) {
      // Data buffers go to the head and empty ones to the tail, so pollReady finds the ready ones
      // first and take() tends to reuse filled buffers before fresh ones.
      if (buffer.isEmpty()) {
        this.items.offerLast(buffer);
      } else {
        this.items.offerFirst(buffer);
      }
    }
  }
  
  /**
   * Bounded ChunkBuffer pool using a single BlockingDeque for synchronization.
   * 
   * <p>
   * Every take() will then be satisfied by a reused ChunkBuffer and there will 
   * be no new allocations.
   */
  private static class BlockingBufferStrategy implements BufferStrategy {
    
    private final BlockingDeque<ChunkBuffer> items;
        
    /**
     * Creates the pool with the given capacity.
     * 
     * @param size capacity of the ChunkBuffers
     * @param source pool passed to the created buffers
     * @param capacity number of buffers to allocate in this pool
     */
    BlockingBufferStrategy(int size, ByteBufferPool source, int capacity) {
      // The deque's capacity equals the number of buffers, so offering more buffers than were
      // created makes addLast or addFirst throw IllegalStateException.
      this.items = new LinkedBlockingDeque<>(capacity);
      for (int i = 0; i < capacity; i++) {
        this.items.add(new ChunkBuffer(size, source));
      }
    }

    @Override
    public List<ChunkBuffer> pollReady() {
      List<ChunkBuffer> ready = new ArrayList<>();
      List<ChunkBuffer> keep = new ArrayList<>();
      ChunkBuffer buffer;
      while ((buffer = this.items.pollFirst()) != null) {
        if (buffer.isEmpty()) {
          keep.add(buffer);
        } else {
          ready.add(buffer);
        }
      }
      keep.forEach(this.items::offerLast);
      return ready;
    }

    @Override
    public ChunkBuffer take() {
      try {
        // Blocks until a buffer is offered back; an interrupt is turned into an unchecked error.
        return this.items.takeFirst();
      } catch (InterruptedException ex) {
        throw Errors.unwrap(ex);
      }
    }
    
    @Override
    public void offer(ChunkBuffer buffer) {
      if (buffer.isEmpty()) {
        // The add methods are used because offering back a pooled buffer should never find the
        // deque full; if it does, they throw instead of dropping the buffer.
        this.items.addLast(buffer);
      } else {
        this.items.addFirst(buffer);
      }
    }
  }
}
