/*
 * Closing-state value carrying an optional camera error code, with value equality based on that
 * code.
 */
package unnamed;

public final class CameraStateClosing extends CameraState {
  public final CameraErrorCode cameraErrorCode;

  public CameraStateClosing(CameraErrorCode cameraErrorCode) {
    this.cameraErrorCode = cameraErrorCode;
  }

  @Override
  public final String toString() {
    StringBuilder builder = (new StringBuilder()).append("CameraStateClosing(cameraErrorCode=");
    return builder.append(cameraErrorCode).append(')').toString();
  }

  @Override
  public final int hashCode() {
    // Hashes only the code field and gives 0 for a null error code; equals compares the error
    // codes through ObjectUtils.equal.
    return cameraErrorCode == null ? 0 : Integer.hashCode(cameraErrorCode.value);
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof CameraStateClosing)) {
      return false;
    } else {
      CameraStateClosing that = (CameraStateClosing) other;
      return ObjectUtils.equal(cameraErrorCode, that.cameraErrorCode);
    }
  }
}
