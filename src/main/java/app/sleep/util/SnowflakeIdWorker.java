/*
 * Builds 64-bit ids from three parts. The milliseconds since twepoch sit above a 5-bit datacenter
 * id, a 5-bit worker id and a 12-bit sequence that counts ids within one millisecond. nextId is
 * synchronized, so calls on one instance take turns with the shared sequence and lastTimestamp.
 */
package app.sleep.util;

/**
 * 雪花算法工具类
 */
public class SnowflakeIdWorker {

    private final long sequenceBits = 12L;
    private final long workerIdShift = sequenceBits;       // 机器ID左移的位数
    long workerIdBits = 5L;
    long datacenterIdBits = 5L;
    private long workerId;        // 机器ID
    private long datacenterId;    // 数据中心ID
    private long sequence = 0L;   // 序列号
    private long lastTimestamp = -1L; // 上次生成ID的时间戳
    /**
     * Instance fields initialize in declaration order, so workerIdBits is already 5 here. ~(-1L <<
     * 5) keeps the low 5 bits set, giving 31, and sequenceMask is 4095 in the same way.
     */
    private final long maxWorkerId = ~(-1L << workerIdBits);
    private final long maxDatacenterId = ~(-1L << datacenterIdBits);
    private final long sequenceMask = ~(-1L << sequenceBits);   // 序列号的最大值
    private final long datacenterIdShift = sequenceBits + workerIdBits;         // 数据中心ID左移的位数
    private final long timestampLeftShift = sequenceBits + workerIdBits + datacenterIdBits; // 时间戳左移的位数
    private final long twepoch = 1420041600000L; // 设置一个时间戳

    /**
     * 初始化
     *
     * @param workerId      机器ID (范围: 0-31)
     * @param datacenterId  数据中心ID (范围: 0-31)
     */
    public SnowflakeIdWorker(long workerId, long datacenterId) {
        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
        }
        if (datacenterId > maxDatacenterId || datacenterId < 0) {
            throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %d or less than 0", maxDatacenterId));
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    /**
     * 获取下一个ID
     *
     * @return 唯一ID
     */
    public synchronized long nextId() {
        long timestamp = timeGen();
        // A clock reading earlier than the last id's timestamp makes this throw, and no id is
        // produced.
        if (timestamp < lastTimestamp) {
            throw new RuntimeException(String.format(
                    "Clock moved backwards.  Refusing to generate id for %d milliseconds",
                    lastTimestamp - timestamp));
        }
        if (lastTimestamp == timestamp) {
            // In the same millisecond, 4095 + 1 masks to 0. That means the sequence is used up, so
            // the method waits for the next millisecond and restarts at sequence 0.
            sequence = (sequence + 1) & sequenceMask;
            if (sequence == 0) {
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0;
        }
        // The timestamp starts at bit 12 + 5 + 5 = 22. For example, timestamp - twepoch = 1 with
        // datacenterId 1, workerId 1 and sequence 0 gives (1<<22)|(1<<17)|(1<<12) = 4329472.
        lastTimestamp = timestamp;
        // 移位并通过或运算拼到一起组成64位的ID
        return ((timestamp - twepoch) << timestampLeftShift)
                | (datacenterId << datacenterIdShift)
                | (workerId << workerIdShift)
                | sequence;
    }

    protected long tilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        // Busy-waits, calling timeGen again and again, until the clock passes the given
        // millisecond.
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    protected long timeGen() {
        return System.currentTimeMillis();
    }

}
