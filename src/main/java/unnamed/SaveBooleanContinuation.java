/*
 * Coroutine body that stores a boolean preference in one of two modes chosen by the constructor.
 * Mode 0 writes flag under a string key into the SharedPreferences of a PreferenceStore and
 * returns the result of commit(). Mode 1 passes a PrefKey and flag to a PreferenceUpdater supplied
 * as the coroutine's input and returns Unit. apply builds a fresh instance through create and runs
 * invokeSuspend on that copy, so the instance apply is called on never runs its own body.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SaveBooleanContinuation extends CoroutineLambda implements BinaryFunction {
   /**
    * Holds the PreferenceStore in mode 0; in mode 1 it stays null until create sets it to the
    * input, which invokeSuspend then casts to PreferenceUpdater.
    */
   public Object receiver;

   /**
    * Holds a String key in mode 0 and a PrefKey in mode 1.
    */
   public final Object value;

   // Selects which of the two suspend blocks this instance runs.
   public final int state;

   public final boolean flag;

   public SaveBooleanContinuation(PreferenceStore store, String key, boolean flag, Continuation continuation) {
      super(2, continuation);
      this.state = 0;
      this.receiver = store;
      this.value = key;
      this.flag = flag;
   }

   public SaveBooleanContinuation(PrefKey key, boolean flag, Continuation continuation) {
      super(2, continuation);
      this.state = 1;
      this.value = key;
      this.flag = flag;
   }

   @Override
   public final Object apply(Object input, Object completion) {
      switch (state) {
         case 0:
            SaveBooleanContinuation continuation = (SaveBooleanContinuation) create(input, (Continuation) completion);
            return continuation.invokeSuspend(Unit.INSTANCE);

         default:
            SaveBooleanContinuation saveBooleanContinuation = (SaveBooleanContinuation) create(input, (Continuation) completion);
            return saveBooleanContinuation.invokeSuspend(Unit.INSTANCE);
      }
   }

   @Override
   public final Continuation create(Object input, Continuation completion) {
      switch (state) {
         case 0: {
            // Mode 0 ignores the input and reuses the stored PreferenceStore.
            return new SaveBooleanContinuation((PreferenceStore) receiver, (String) value, flag, completion);
         }

         default: {
            SaveBooleanContinuation saveBooleanContinuation = new SaveBooleanContinuation((PrefKey) value, flag, completion);
            saveBooleanContinuation.receiver = input;
            return saveBooleanContinuation;
         }
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      switch (state) {
         case 0:
            kotlin.ResultKt.throwOnFailure(result);
            // commit() writes synchronously and returns whether the write succeeded; that boolean
            // becomes the coroutine's result.
            return ((PreferenceStore) receiver).sharedPreferences().edit().putBoolean((String) value, flag).commit();
         default:
            PreferenceUpdater updater = (PreferenceUpdater) receiver;
            kotlin.ResultKt.throwOnFailure(result);
            updater.update((PrefKey) value, flag);

            return Unit.INSTANCE;
      }
   }
}
