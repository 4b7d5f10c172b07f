package com.zenlenor.contentmaster;

/**
 * Counts the free sockets of Client's pool. acquire() waits until a permit is free, and reset()
 * sets the number of free permits once the pool has been opened.
 */
class Semaphore {
	private int _permits;

	Semaphore(int permits) {
		_permits = permits;
	}

	/**
	 * An interrupt does not end the wait, since the caller has no way to give up its request.
	 */
	synchronized void acquire() {
		while (_permits <= 0) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
		_permits--;
	}

	synchronized void release() {
		_permits++;
		notify();
	}

	synchronized void reset(int permits) {
		_permits = permits;
		notifyAll();
	}
}
