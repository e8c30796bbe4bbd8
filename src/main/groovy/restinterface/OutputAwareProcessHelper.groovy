/*
 * Drains a process's stdout and stderr into caller-supplied buffers on its own thread, while
 * another thread calls waitForOrKill for a bounded wait; the finished flag, guarded by this
 * object's monitor, reports whether draining ended.
 */
package restinterface

import groovy.transform.CompileStatic
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@CompileStatic
class OutputAwareProcessHelper implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(OutputAwareProcessHelper)

	private final Process process
	private final StringBuffer output, error
	private boolean finished

	OutputAwareProcessHelper(Process process, StringBuffer output, StringBuffer error) {
		this.process = process
		this.output = output
		this.error = error
	}

	private void doProcessWaitForOutput() {
		try {
			process.waitForProcessOutput(output, error)
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt()
		}
	}

	private void doProcessWait() {
		try {
			process.waitFor()
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt()
		}
	}

	@Override
	void run() {
		doProcessWaitForOutput()
		// Setting finished under the same lock as notifyAll keeps a waiter from missing completion
		// between its check and its wait.
		synchronized(this) {
			notifyAll()
			finished = true
		}
	}

	synchronized boolean waitForOrKill(long millis) {
		if (finished) {
			return true
		}
		try {
			wait(millis)
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt()
		}
		// still running after the timeout: kill it and wait for it to end
		if (!finished) {
			process.destroy()
			// The lock is still held here, so run cannot set finished, and a killed process
			// returns false.
			doProcessWait()
		}
		return finished
	}

}
