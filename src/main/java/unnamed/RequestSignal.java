/*
 * Value that pairs a request number with a Signal, with equality and hashing based on both fields.
 */
package unnamed;

public final class RequestSignal {
  public final int requestNo;
  public final Signal signal;

  public RequestSignal(int requestNo, Signal signal) {
    this.requestNo = requestNo;
    this.signal = signal;
  }

  @Override
  public final String toString() {
    return "RequestSignal(requestNo=" + requestNo + ", signal=" + signal + ")";
  }

  @Override
  public final int hashCode() {
    int result = Integer.hashCode(requestNo);
    // E.g. requestNo 3 hashes to 3, so the result is 93 plus the signal's hash code.
    result = result * 31 + signal.hashCode();
    return result;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof RequestSignal)) {
      return false;
    } else {
      RequestSignal that = (RequestSignal) other;
      // Request numbers are compared first; the signals are compared only when the numbers match.
      if (requestNo != that.requestNo) {
        return false;
      } else {
        return ObjectUtils.equal(signal, that.signal);
      }
    }
  }
}
