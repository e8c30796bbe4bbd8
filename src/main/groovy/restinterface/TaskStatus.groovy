/*
 * The states a Task goes through: saved before it runs, running, then ended, failed or killed.
 */
package restinterface

enum TaskStatus {
	CREATED, RUNNING, FINISHED, FAILED, KILLED
}
