package com.zendeno.api.agent.interceptor;

import java.util.ArrayList;

/**
 * Lazily creates a fresh, empty ArrayList for each thread that uses the stack.
 */
class ThreadLocalStack$1 extends ThreadLocal {

    private final ThreadLocalStack threadLocalStack;

    ThreadLocalStack$1(ThreadLocalStack threadLocalStack) {
        this.threadLocalStack = threadLocalStack;
    }

    protected Object initialValue() {
        return new ArrayList();
    }
}
