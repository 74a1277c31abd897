/*
 * Answers whether recordings exist for a start time, and lists those recordings.
 */
package app.sleep.data;

import app.sleep.data.store.Mp3Model;

import java.util.List;

public interface Mp3Query {
    boolean hasMp3s(long startTime);

    List<Mp3Model> getMp3s(long startTime);

}
