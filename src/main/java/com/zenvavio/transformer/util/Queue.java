/*
 * A first-in, first-out linked queue of objects: enqueue links a node after the tail, while
 * dequeue and firstObject read the head and throw NoSuchElementException when it is null. Head and
 * tail are both null only when the queue is empty.
 */
package com.zenvavio.transformer.util;

import java.util.NoSuchElementException;

/**
 * A simple queue (using QNode inner class) implementation.
 * 
 */
public class Queue {

    private static class QNode {

        Object _object;

        QNode _next;

        public QNode(Object object, QNode next) {
            _object = object;
            _next = next;
        }
    }

    private QNode _head;

    private QNode _tail;

    public void enqueue(Object anObject) {
        // A null head means the queue is empty, so the new node becomes both head and tail.
        if (_head == null) {
            _head = _tail = new QNode(anObject, null);
        } else {
            _tail._next = new QNode(anObject, null);
            _tail = _tail._next;
        }
    }

    public Object dequeue() {
        if (_head == null) {
            throw new NoSuchElementException("No more elements");
        }
        Object retval = _head._object;
        QNode oldHead = _head;
        _head = _head._next;
        // Nulling the tail on the last removal keeps an empty queue from still referencing the
        // removed node.
        if (_head == null) {
            _tail = null;
        } else {
            oldHead._next = null; // for GC
        }
        return retval;
    }

    public Object firstObject() {
        if (_head == null) {
            throw new NoSuchElementException("No more elements");
        }
        return _head._object;
    }

    public boolean isEmpty() {
        return _head == null;
    }

}
