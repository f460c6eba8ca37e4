package com.norteza.VirtualScreenDisplay;

/**
 * Lets one thread wait until another signals it. A signal given before the wait is kept, so it is
 * not lost; each await that returns uses the signal up.
 */
public class ThreadEvent {

	private final Object lock = new Object();
	private boolean signaled = false;

	public void await() throws InterruptedException {
		synchronized (lock) {
			while (!signaled) {
				lock.wait();
			}
			signaled = false;
		}
	}

	public void signal() {
		synchronized (lock) {
			signaled = true;
			lock.notifyAll();
		}
	}
}
