/*
 * Runs submitted runnables one at a time, in submission order, on a shared executor. execute
 * submits a task straight away when none is running and otherwise queues it. Each Task runs its
 * runnable, logs anything it throws, and then, under the queue's lock, submits the next queued
 * task or clears mCurrentTask.
 */
package com.devsmart;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskQueue {

	Logger logger = LoggerFactory.getLogger(TaskQueue.class);
	private final ExecutorService mService;

	private LinkedList<Task> mRunQueue = new LinkedList<Task>();
	private Future<?> mCurrentTask;
	
	
	public TaskQueue(ExecutorService service) {
		mService = service;
	}



	public synchronized void execute(Runnable runnable) {
		
		Task task = new Task(runnable);
		if(mCurrentTask == null) {
			mCurrentTask = mService.submit(task);
		}else{
			mRunQueue.addLast(task);
		}
	}
	
	class Task implements Runnable {
		
		private final Runnable run;
		
		public Task(Runnable runnable) {
			run = runnable;
		}
		
		@Override
		public void run() {
			try{
				run.run();
			}catch(Throwable e) {
				logger.error("", e);
			}

			// Holding the queue's lock makes this hand-off atomic with execute, so a task queued
			// just as the queue drains is never left waiting with nothing to start it.
			synchronized (TaskQueue.this) {
				if(!mRunQueue.isEmpty()) {
					Task next = mRunQueue.removeFirst();
					mCurrentTask = mService.submit(next);
				}else{
					mCurrentTask = null;
				}
			}
		}
		
	}
}
