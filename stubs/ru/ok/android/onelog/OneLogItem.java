// Stand-in for the OK OneLog analytics library's event (ru.ok.android.onelog.OneLogItem and its
// Builder): an immutable item that log() queues on its collector.
package ru.ok.android.onelog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OneLogItem {

    private final String collector;
    private final int type;
    private final String operation;
    private final int count;
    private final long time;
    private final Map<String, String> custom;

    private OneLogItem(Builder b) {
        collector = b.collector;
        type = b.type;
        operation = b.operation;
        count = b.count;
        time = b.time;
        custom = Collections.unmodifiableMap(new LinkedHashMap<>(b.custom));
    }

    public static Builder builder() {
        return new Builder();
    }

    public void log() {
        OneLog.log(this);
    }

    public String getCollector() {
        return collector;
    }

    public String getOperation() {
        return operation;
    }

    public Map<String, String> getCustom() {
        return custom;
    }

    @Override
    public String toString() {
        return collector + "/" + operation + " type=" + type + " count=" + count + " time=" + time + " " + custom;
    }

    public static final class Builder {
        private String collector;
        private int type;
        private String operation;
        private int count;
        private long time;
        private final Map<String, String> custom = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder setCollector(String collector) {
            this.collector = collector;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setOperation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        public Builder setCustom(String key, String value) {
            custom.put(key, value);
            return this;
        }

        public OneLogItem build() {
            if (collector == null || operation == null) {
                throw new IllegalStateException("collector and operation are required");
            }
            return new OneLogItem(this);
        }

        public void log() {
            build().log();
        }
    }
}
