package javax.realtime;

/**
 * An interrupt that is made pending on a thread from outside, for example by
 * RealtimeThread.interrupt(). It is an InterruptedException, so the waits that end with an
 * interrupt can deliver it.
 */
public class AsynchronouslyInterruptedException extends InterruptedException
{
  /**
   * The one generic instance, made pending by RealtimeThread.interrupt().
   */
  private static final AsynchronouslyInterruptedException _generic_ =
    new AsynchronouslyInterruptedException();

  /**
   * Each instance made here is a distinct object from getGeneric(), so a catcher can tell it apart
   * from the generic one by identity.
   */
  public AsynchronouslyInterruptedException()
  {
    super();
  }

  /**
   * Returns the generic instance that RealtimeThread.interrupt() makes pending. It is always the
   * same object, so a catcher can tell a plain interrupt of a real-time thread by identity.
   */
  public static AsynchronouslyInterruptedException getGeneric()
  {
    return _generic_;
  }
}
