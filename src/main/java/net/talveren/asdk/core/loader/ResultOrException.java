/*
 * Immutable holder built by one of two constructors: the result constructor sets hasResult to
 * true, the exception constructor sets it to false, and the unused field stays null.
 */
package net.talveren.asdk.core.loader;

/**
 * What a loader hands back: either its result or the exception that stopped it.
 */
public final class ResultOrException<R, E extends Exception> {
    private final R mResult;
    private final E mException;
    /**
     * Needed because a successful result may itself be null.
     */
    private final boolean mHasResult;

    public ResultOrException(R result) {
        mResult = result;
        mException = null;
        mHasResult = true;
    }

    public ResultOrException(E exception) {
        mResult = null;
        mException = exception;
        mHasResult = false;
    }

    public boolean hasResult() {
        return mHasResult;
    }

    public R getResult() {
        return mResult;
    }

    public E getException() {
        return mException;
    }

    @Override
    public String toString() {
        return mHasResult ? "ResultOrException{result=" + mResult + "}" : "ResultOrException{exception=" + mException + "}";
    }
}
