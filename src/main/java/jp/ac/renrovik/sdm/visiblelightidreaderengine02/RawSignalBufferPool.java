/*
 * Shares binarySignalBufferPoolSize sample arrays of rawDataBufferSize each between the capture
 * and demodulator threads. Empty arrays sit on a free stack and filled ones in a FIFO queue, both
 * guarded by the pool's lock. The writer takes from the stack and queues with putReadableBuffer.
 * The reader takes from the queue and returns the array with freeBuffer.
 */
package jp.ac.renrovik.sdm.visiblelightidreaderengine02;

import java.util.LinkedList;
import java.util.Stack;

import jp.ac.renrovik.sdm.visiblelightutil.Config;

/*
 * 変換前音声データのバッファプールクラス
 */
public class RawSignalBufferPool {

	private Stack<short[]> _freeBufferStack;
	private LinkedList<short[]> _waitBufferQueue;

	// //////////////////////////////////////////////
	// 初期化

	public RawSignalBufferPool(Config config) {
		_freeBufferStack = new Stack<short[]>();
		_waitBufferQueue = new LinkedList<short[]>();

		int rawSignalBufferSize = config.rawDataBufferSize;
		for (int i = 0, n = config.binarySignalBufferPoolSize; i < n; ++i) {
			short[] rawSignalBuffer = new short[rawSignalBufferSize];
			_freeBufferStack.push(rawSignalBuffer);
		}
	}

	// //////////////////////////////////////////////
	// パブリックメソッド

	public short[] getReadableBuffer() throws InterruptedException {
		short[] readable;

		synchronized (this) {
			while (true) {
				readable = _waitBufferQueue.poll();
				if (readable != null) {
					break;
				}
				// Blocks until putReadableBuffer queues a buffer.
				this.wait();
			}
		}

		return readable;
	}

	public short[] getWritableBuffer() throws InterruptedException {
		short[] writable;

		synchronized (this) {
			while (_freeBufferStack.isEmpty()) {
				// バッファがない場合は、処理待ちのバッファがあるかチェックして、あればそれを強制的に
				// 呼び出し側に渡す
				writable = _waitBufferQueue.poll();
				if (writable != null) {
					// When the stack is empty, the oldest unread buffer is reused, so its audio is
					// overwritten before it is ever demodulated. This keeps capture from stalling.
					return writable;
				}
				this.wait();
			}
			writable = _freeBufferStack.pop();
		}

		return writable;
	}

	public void putReadableBuffer(short[] buffer) {
		synchronized (this) {
			_waitBufferQueue.offer(buffer);
			// notifyAll wakes both a reader waiting for data and a writer waiting for a buffer.
			this.notifyAll();
		}

	}

	public void freeBuffer(short[] buffer) {
		synchronized (this) {
			_freeBufferStack.push(buffer);
		}

	}

}
