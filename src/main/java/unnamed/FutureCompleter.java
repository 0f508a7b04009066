/*
 * Completes the future that FutureAdapter.getFuture created: with a value, with a failure, or
 * cancelled. Only the first completion counts; later ones return false.
 */
package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

public final class FutureCompleter {
    final Target future = new Target();
    Object tag;

    public boolean set(Object value) {
        return future.set(value);
    }

    public boolean setException(Throwable failure) {
        return future.setException(failure);
    }

    public boolean setCancelled() {
        return future.cancel(false);
    }

    /** The future itself; toString names it by the resolver's label while it is pending. */
    final class Target extends AbstractFuture<Object> implements ResultFuture {
        @Override
        protected boolean set(Object value) {
            return super.set(value);
        }

        @Override
        protected boolean setException(Throwable failure) {
            return super.setException(failure);
        }

        @Override
        protected String pendingToString() {
            return "tag=[" + tag + "]";
        }
    }
}
