package javax.realtime;

/**
 * Marks the event handler thread that currently runs in a memory area (the slot kept by
 * {@link MemoryArea}). The slot only needs the identity of the object, so the type carries no
 * state of its own.
 */
class EventThreadInMA {
}
