/*
 * Defers one outbox item: invoking the thunk hands item to the owner's worker and returns Unit.
 */
package unnamed;

import kotlin.Unit;

public final class OutboxSyncLambda extends LambdaBase implements Thunk {
    public final OutboxOwner owner;
    public final OutboxItem item;

    public OutboxSyncLambda(OutboxOwner outboxOwner, OutboxItem outboxItem) {
        super(0);
        this.owner = outboxOwner;
        this.item = outboxItem;
    }

    @Override
    public final Object invoke() {
        this.owner.worker.process(this.item);
        return Unit.INSTANCE;
    }
}
