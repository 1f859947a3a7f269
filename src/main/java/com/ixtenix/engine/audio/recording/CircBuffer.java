/*
 * Fixed-size ring buffer that keeps the newest items. push overwrites the oldest entry once the
 * buffer is full, and pop removes from the oldest end. Every method synchronizes on the instance,
 * so a producer thread and a consumer thread can share it. Because head equal to tail means empty,
 * it holds at most capacity minus one items.
 */
package com.ixtenix.engine.audio.recording;

import java.lang.reflect.Array;

public class CircBuffer<E> {
    private Class<E> clazz;
    private E[] data;
    private int head;
    private int tail;

    @SuppressWarnings("unchecked")
	public CircBuffer(Class<E> clazz, int capacity) {
        this.clazz = clazz;
        if (capacity <= 0) {
            throw new IllegalStateException();
        }
        data = (E[]) Array.newInstance(clazz, capacity);
    }

    public synchronized void push(E element) {
        data[head] = element;
        head = (head + 1) % data.length;
        // When full, the oldest item is dropped so head never laps tail; for example, capacity 3
        // keeps only the last two pushes.
        if (tail == head) {
            data[tail] = null;
            tail = (tail + 1) % data.length;
        }
    }

    public  synchronized E pop() {
        if (tail == head) {
            return null;
        }

        final E result = data[tail];
        data[tail] = null;

        if (tail != head) {
            tail = (tail + 1) % data.length;
        }

        return result;
    }

    public synchronized E peek() {
        return data[tail];
    }

    public synchronized boolean isEmpty() {
        return tail == head;
    }

    public synchronized void clear(){
    	data =  (E[]) Array.newInstance(clazz, data.length);    
    	head = 0;
    	tail = 0;
    }
}
