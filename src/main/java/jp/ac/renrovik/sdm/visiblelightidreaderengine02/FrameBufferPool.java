/*
 * Moves a fixed set of FrameBuffers between a free stack and a FIFO queue, all under the pool's
 * own lock. put copies bytes into a free buffer and queues it. read blocks until a buffer is
 * queued and returns the head without removing it. free must then be called with that same head,
 * which moves it back to the free stack. A consumer therefore calls read or peek, uses the buffer,
 * and then calls free before reading the next one.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import jp.ac.renrovik.sdm.visiblelightutil.Config;

public class FrameBufferPool {

	private final List<FrameBuffer> _bufferList;
	private final int _maxBufferLength;

	private final Stack<FrameBuffer> _freeBufferPool;
	private final Queue<FrameBuffer> _frameQueue;

	// //////////////////////////////////////////////
	// 初期化

	public FrameBufferPool(Config config) {
		_maxBufferLength = config.frameSampleMaxSize;

		_bufferList = new ArrayList<FrameBuffer>();
		for (int i = 0; i < config.frameBufferPoolSize; ++i) {
			FrameBuffer frameBuffer = new FrameBuffer(config);
			_bufferList.add(frameBuffer);
		}
		_freeBufferPool = new Stack<FrameBuffer>();
		_frameQueue = new LinkedList<FrameBuffer>();

		// Starts with every buffer on the free stack and an empty queue.
		clear();
	}

	// //////////////////////////////////////////////
	// パブリックメソッド

	public void clear() {
		synchronized (this) {
			_freeBufferPool.clear();
			for (int i = 0, n = _bufferList.size(); i < n; ++i) {
				FrameBuffer frameBuffer = _bufferList.get(i);
				_freeBufferPool.push(frameBuffer);
			}
			_frameQueue.clear();
		}
	}

	public void put(byte[] binaryBuffer, int begin, int length) {
		synchronized (this) {
			// With no free buffer, the incoming bytes are dropped without notice.
			if (!_freeBufferPool.isEmpty()) {
				FrameBuffer frameBuffer = _freeBufferPool.peek();

				// フレームバッファに最大サイズを超えないようにコピーする。
				length = Math.min(length, _maxBufferLength);
				System.arraycopy(binaryBuffer, begin, //
						frameBuffer.getBuffer(), 0, length);
				frameBuffer.setLength(length);

				_frameQueue.offer(frameBuffer);
				// The buffer leaves the free stack only after the copy and enqueue, all inside the
				// same lock.
				_freeBufferPool.pop();

				// Wakes consumers blocked in read.
				notifyAll();
			}
		}
	}

	public FrameBuffer peek() {
		synchronized (this) {
			FrameBuffer frameBuffer = _frameQueue.peek();
			return frameBuffer;
		}
	}

	public void free(FrameBuffer frameBuffer) {
		synchronized (this) {
			FrameBuffer peek = _frameQueue.peek();
			// Only the queue head can be freed. Any other buffer throws IllegalArgumentException
			// and leaves both collections unchanged.
			if (peek != frameBuffer) {
				throw new IllegalArgumentException("[FrameBufferPool]freeFrameBuffer invalid argument");
			}
			_freeBufferPool.push(frameBuffer);
			_frameQueue.poll();
		}
	}

	public FrameBuffer read() throws InterruptedException {
		synchronized (this) {
			while (_frameQueue.isEmpty()) {
				// wait releases the lock, so put can run and notify.
				wait();
			}
			FrameBuffer peek = _frameQueue.peek();
			return peek;
		}
	}

}
