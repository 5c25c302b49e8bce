/*
 * Holds one activity-log entry as raw numeric codes and renders it as a readable line. toString
 * prints the epoch-millisecond time as an ISO-8601 instant. It maps the operation and status codes
 * back to enum names by a linear search and prints the bare number when no constant matches.
 */
package com.ralvotec.model;

import java.time.Instant;

import unnamed.EventTypes;

/**
 * One entry of the activity log: an operation on a file and how it ended.
 */
public class LogRecord {

    public enum Status {
        SUCCESS(0),
        FAILED(1),
        ERROR(2),
        FAILED_LOCALLY(3),
        FAILED_REMOTELY(4);

        /**
         * Each stored status int is compared against these codes by statusName.
         */
        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final long time;
    private final int operation;
    private final String fileName;
    private final String path;
    private final long size;
    /**
     * Kept as a raw int rather than a Status, so statusName has to map it back.
     */
    private final int status;

    public LogRecord(long time, int operation, String fileName, String path, long size, int status) {
        this.time = time;
        this.operation = operation;
        this.fileName = fileName;
        this.path = path;
        this.size = size;
        this.status = status;
    }

    @Override
    public String toString() {
        // Example: time 0, operation 99 with no matching constant, status 1, file "a.txt", path
        // "/d", size 10 gives "1970-01-01T00:00:00Z 99 FAILED a.txt (/d, 10 bytes)".
        return Instant.ofEpochMilli(time) + " " + operationName() + " " + statusName() + " " + fileName
                + " (" + path + ", " + size + " bytes)";
    }

    private String operationName() {
        for (EventTypes.Operation value : EventTypes.Operation.values()) {
            if (value.getCode() == operation) {
                return value.name();
            }
        }
        // An unknown code is printed as its number.
        return String.valueOf(operation);
    }

    private String statusName() {
        for (Status value : Status.values()) {
            if (value.getCode() == status) {
                return value.name();
            }
        }
        return String.valueOf(status);
    }
}
