/*
 * LinkedList capped at maxSize elements: add and offer drop the oldest (head) element first when
 * appending would exceed the cap.
 */
package app.collect;

import java.util.LinkedList;

public class BoundedQueue<T> extends LinkedList<T>{
    /**
     * serialVersionUID:序列化版本号
     */
    private static final long serialVersionUID = 3292612616231532364L;
    
    private int maxSize;
    
    public BoundedQueue(int size) {
        maxSize = size;
    }
    
    @Override
    public boolean add(T object) {
        // With maxSize 3 holding [a, b, c], adding d gives [b, c, d].
        if(size() + 1 > maxSize) {
            super.removeFirst();
        }
        return super.add(object);
    }
    
    @Override
    public boolean offer(T object) {
        if(size() + 1 > maxSize) {
            super.removeFirst();
        }
        return super.offer(object);
    }

}
