// Stand-in for Google Play services' com.google.android.gms.tasks.Task: a finished operation,
// with its result or its failure.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
