/*
 * An immutable value describing a camera that has closed: its id, the close reason, retry count
 * and time, the exception, the time spent opening, active and closing, and an error code. equals
 * compares all nine fields and hashCode folds all nine, so two closures are interchangeable only
 * if every field matches. hashCode needs cameraId and cameraClosedReason to be non-null, while the
 * other seven fields may be null.
 */
package unnamed;

/**
 * Camera state of a camera that has been closed.
 */
public final class CameraStateClosed extends CameraState {
    public final String cameraId;
    public final CameraClosedReason cameraClosedReason;
    /**
     * May be null, and hashes as 0 in that case.
     */
    public final Integer cameraRetryCount;
    public final NanoDuration cameraRetryDurationNs;
    /**
     * Compared with ObjectUtils.equal, so equality depends on the exception's own equals.
     */
    public final Throwable cameraException;
    public final NanoDuration cameraOpenDurationNs;
    public final NanoDuration cameraActiveDurationNs;
    public final NanoDuration cameraClosingDurationNs;
    public final CameraErrorCode cameraErrorCode;

    public CameraStateClosed(final String cameraId,
                             final CameraClosedReason cameraClosedReason,
                             final Integer cameraRetryCount,
                             final NanoDuration cameraRetryDurationNs,
                             final Throwable cameraException,
                             final NanoDuration cameraOpenDurationNs,
                             final NanoDuration cameraActiveDurationNs,
                             final NanoDuration cameraClosingDurationNs,
                             final CameraErrorCode cameraErrorCode) {
        this.cameraId = cameraId;
        this.cameraClosedReason = cameraClosedReason;
        this.cameraRetryCount = cameraRetryCount;
        this.cameraRetryDurationNs = cameraRetryDurationNs;
        this.cameraException = cameraException;
        this.cameraOpenDurationNs = cameraOpenDurationNs;
        this.cameraActiveDurationNs = cameraActiveDurationNs;
        this.cameraClosingDurationNs = cameraClosingDurationNs;
        this.cameraErrorCode = cameraErrorCode;
    }

    /**
     * Checks identity first, then each field in declaration order, stopping at the first mismatch.
     * The reason is compared by reference, and the other fields are compared through
     * ObjectUtils.equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraStateClosed)) return false;
        final CameraStateClosed that = (CameraStateClosed) o;
        if (!ObjectUtils.equal(this.cameraId, that.cameraId)) return false;
        if (cameraClosedReason != that.cameraClosedReason) return false;
        if (!ObjectUtils.equal(this.cameraRetryCount, that.cameraRetryCount)) return false;
        if (!ObjectUtils.equal(this.cameraRetryDurationNs, that.cameraRetryDurationNs)) return false;
        if (!ObjectUtils.equal(this.cameraException, that.cameraException)) return false;
        if (!ObjectUtils.equal(this.cameraOpenDurationNs, that.cameraOpenDurationNs)) return false;
        if (!ObjectUtils.equal(this.cameraActiveDurationNs, that.cameraActiveDurationNs))
            return false;
        if (!ObjectUtils.equal(this.cameraClosingDurationNs, that.cameraClosingDurationNs))
            return false;
        if (!ObjectUtils.equal(this.cameraErrorCode, that.cameraErrorCode)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running hash by 31 and adds the next field's hash, with null
        // counting as 0. Example: with hash h after the reason and a null retry count, the next
        // value is 31*h. Durations add Long.hashCode of their value, and the error code adds its
        // int value.
        int hash = cameraId.hashCode();
        hash = 31 * hash + cameraClosedReason.hashCode();
        hash = 31 * hash + (cameraRetryCount == null ? 0 : cameraRetryCount.hashCode());
        hash = 31 * hash + (cameraRetryDurationNs == null ? 0 :
                Long.hashCode(cameraRetryDurationNs.value));
        hash = 31 * hash + (cameraException == null ? 0 : cameraException.hashCode());
        hash = 31 * hash + (cameraOpenDurationNs == null ? 0 :
                Long.hashCode(cameraOpenDurationNs.value));
        hash = 31 * hash + (cameraActiveDurationNs == null ? 0 :
                Long.hashCode(cameraActiveDurationNs.value));
        hash = 31 * hash + (cameraClosingDurationNs == null ? 0 :
                Long.hashCode(cameraClosingDurationNs.value));
        hash = 31 * hash + (cameraErrorCode == null ? 0 : Integer.hashCode(cameraErrorCode.value));
        return hash;
    }

    @Override
    public String toString() {
        // The id is printed through IdFormatter rather than raw. Other fields use string
        // concatenation, so a null field prints as null.
        return "CameraStateClosed("
                + "cameraId=" + IdFormatter.format(cameraId) + ", "
                + "cameraClosedReason=" + cameraClosedReason + ", "
                + "cameraRetryCount=" + cameraRetryCount + ", "
                + "cameraRetryDurationNs=" + cameraRetryDurationNs + ", "
                + "cameraException=" + cameraException + ", "
                + "cameraOpenDurationNs=" + cameraOpenDurationNs + ", "
                + "cameraActiveDurationNs=" + cameraActiveDurationNs + ", "
                + "cameraClosingDurationNs=" + cameraClosingDurationNs + ", "
                + "cameraErrorCode=" + cameraErrorCode + ")";
    }
}
