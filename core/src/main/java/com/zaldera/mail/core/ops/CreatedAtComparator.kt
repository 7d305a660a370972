package com.zaldera.mail.core.ops

/** Orders queued operations by `createdAtMs`, oldest first. */
internal class CreatedAtComparator : Comparator<QueuedOp> {
    /**
     * Equal timestamps compare as zero; their relative order depends on the sort used.
     */
    override fun compare(a: QueuedOp, b: QueuedOp): Int =
        compareValues(a.createdAtMs, b.createdAtMs)
}
