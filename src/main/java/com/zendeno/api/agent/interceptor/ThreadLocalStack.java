/*
 * Gives each thread its own last-in, first-out stack, held in a per-thread ArrayList.
 */
package com.zendeno.api.agent.interceptor;

import java.util.ArrayList;
import java.util.List;

public class ThreadLocalStack {

    private ThreadLocal stack = new ThreadLocal() {

        // Runs on each thread's first access, so every thread starts with an empty list of its
        // own.
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    public void push(Object o) {
        ((List) this.stack.get()).add(o);
    }

    public Object pop() {
        List l = (List) this.stack.get();

        // Removes the newest entry; on an empty stack, remove(-1) throws
        // IndexOutOfBoundsException, so callers check isEmpty first.
        return l.remove(l.size() - 1);
    }

    public int size() {
        return ((List) this.stack.get()).size();
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }
}
