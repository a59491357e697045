package com.norrerel.util;

/**
 * Checks that stay in force whether or not the VM runs with assertions
 * enabled. A condition that does not hold throws an AssertionError, so it
 * passes through code that catches only exceptions.
 */
public final class Assertions
{
    /** Only static methods; there are no instances. */
    private Assertions() {throw new InternalError("This class must not be instantiated");}

    /**
     * Precondition of a method: its arguments and the state it is called in.
     *
     * @param precondition must be true
     * @throws AssertionError if precondition is false
     */
    public static void require(boolean precondition)
    {
        // A plain if, not an assert statement, so the check holds even with assertions disabled.
        if (!precondition)
            throw new AssertionError("precondition failed");
    }

    /**
     * Two preconditions of a method; the message tells which one failed.
     *
     * @param first must be true
     * @param second must be true
     * @throws AssertionError if first or second is false
     */
    public static void require(boolean first, boolean second)
    {
        // The first one that fails is reported, for example "precondition 2 failed" when only
        // second is false.
        if (!first)
            throw new AssertionError("precondition 1 failed");
        // Reached only when first holds, so with both false the message names precondition 1.
        if (!second)
            throw new AssertionError("precondition 2 failed");
    }

    /**
     * Internal consistency: a condition that holds unless this code or
     * the VM is wrong.
     *
     * @param condition must be true
     * @throws AssertionError if condition is false
     */
    public static void check(boolean condition)
    {
        // Its own message, so a failure tells a broken internal condition apart from a caller's
        // broken precondition.
        if (!condition)
            throw new AssertionError("check failed");
    }
}
