// Stand-in for the maker's net.gdface.utils.ShareLock: a lock that at most n holders hold at once.
package net.gdface.utils;

import java.util.concurrent.Semaphore;

public class ShareLock {
	private final Semaphore permits;

	public ShareLock(int n) {
		permits = new Semaphore(n, true);
	}

	public void lock() {
		permits.acquireUninterruptibly();
	}

	public void unlock() {
		permits.release();
	}
}
