package com.company.core.worker.data;

/**
 * A cursor over the byte ranges of an item: start and size of the current chunk; the size drops
 * to the remainder at the end and to 0 once the whole item is covered.
 */
public class Chunk {

    private final long totalSize;
    private long start;
    private long chunkSize;

    public Chunk(long totalSize, long chunkSize) {
        this.totalSize = totalSize;
        // A chunk size above the item's size is cut to it, so an item of size 0 starts with an
        // empty chunk.
        this.chunkSize = Math.min(chunkSize, totalSize);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getStart() {
        return start;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(long chunkSize) {
        // Counted from the current start, so a chunk never reaches past the end of the item.
        this.chunkSize = Math.min(chunkSize, totalSize - start);
    }

    public void next() {
        start += chunkSize;
        // Example: total 2500, size 1024 gives starts 0, 1024, 2048 with sizes 1024, 1024, 452,
        // then start 2500 with size 0.
        chunkSize = Math.min(chunkSize, totalSize - start);
    }

    /**
     * The value of a Range header, as "bytes=0-1023".
     */
    public String getAsRange() {
        return "bytes=" + start + "-" + (start + chunkSize - 1);
    }

    /**
     * The value of a Content-Range header, as "bytes 0-1023/4096".
     */
    public String getAsContentRange() {
        return "bytes " + start + "-" + (start + chunkSize - 1) + "/" + totalSize;
    }
}
