package com.norrerel.jamaica.lang;

/**
 * Carries an AsynchronouslyInterruptedException through code that does not declare
 * InterruptedException. The interrupted exception is the cause of this error.
 */
public class AsynchronouslyInterruptedError extends Error
{
    public AsynchronouslyInterruptedError(InterruptedException e)
    {
        // The exception becomes the cause, so getCause() returns it for rethrowing.
        super(e);
    }
}
