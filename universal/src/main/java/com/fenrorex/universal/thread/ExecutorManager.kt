package com.fenrorex.universal.thread

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The process's shared worker threads.
 */
class ExecutorManager private constructor() {
    /**
     * One worker, so syntheses run one after another; clearing its queue drops those that wait.
     */
    private val synthesisThread = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    fun getSynthesisThread(): ThreadPoolExecutor = synthesisThread

    companion object {
        private val instance by lazy { ExecutorManager() }

        fun build(): ExecutorManager = instance
    }
}
