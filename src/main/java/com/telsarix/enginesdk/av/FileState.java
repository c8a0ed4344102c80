/*
 * Holds an immutable snapshot of one file's progress through a scan: its path, nesting depth, type
 * code and two result codes, along with a table of stage codes. A FileState can only be made
 * through its nested Builder, whose setters chain and whose build call copies the values across
 * once.
 */
package com.telsarix.enginesdk.av;

public class FileState {

    /**
     * Stage codes come in pairs that share a tens digit, with START ending in 0 and DONE in 1; the
     * cloud scanner stage adds a third code, 52, for a request that has been sent.
     */
    public static final int STATE_ANALYZER_DONE = 21;
    public static final int STATE_ANALYZER_START = 20;

    public static final int STATE_CLOUD_SCANNER_DONE = 51;
    public static final int STATE_CLOUD_SCANNER_REQUEST_SEND = 52;
    public static final int STATE_CLOUD_SCANNER_START = 50;
    public static final int STATE_EXTRACTOR_DONE = 41;
    public static final int STATE_EXTRACTOR_START = 40;
    public static final int STATE_SCANNER_DONE = 31;
    public static final int STATE_SCANNER_START = 30;
    public static final int STATE_SEND_SERVER_DONE = 61;
    public static final int STATE_SEND_SERVER_START = 60;
    public static final int STATE_SIGNATURE_SCANNER_DONE = 11;
    public static final int STATE_SIGNATURE_SCANNER_START = 10;

    public final String path;
    public final int depth;
    public final int fileType;
    public final int scanResult;
    public final int taskResult;

    /**
     * Private, so Builder.build is the only way to create one; any value the builder was never
     * given keeps its default, 0 for the ints and null for path.
     */
    private FileState(Builder builder) {
        this.path = builder.path;
        this.depth = builder.depth;
        this.fileType = builder.fileType;
        this.scanResult = builder.scanResult;
        this.taskResult = builder.taskResult;
    }

    @Override
    public String toString() {
        // The trailing super.toString adds Object's class name and hash code, which tells separate
        // instances apart in log output.
        return "file path: " + this.path +
               ", file type: " + this.fileType +
               ", current depth: " + this.depth +
               ", scan result: " + this.scanResult +
               ", task result: " + this.taskResult +
               ", " + super.toString();
    }

    public static class Builder {

        private int depth;
        private int fileType;
        private String path;
        private int scanResult;
        private int taskResult;

        public FileState build() {
            return new FileState(this);
        }

        public Builder setDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder setFileType(int fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setScanResult(int scanResult) {
            this.scanResult = scanResult;
            return this;
        }

        public Builder setTaskResult(int taskResult) {
            this.taskResult = taskResult;
            return this;
        }
    }
}
