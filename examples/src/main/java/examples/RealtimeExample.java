package examples;

import java.util.concurrent.CountDownLatch;

import javax.realtime.AbsoluteTime;
import javax.realtime.AsyncEventHandler;
import javax.realtime.Clock;
import javax.realtime.LTMemory;
import javax.realtime.MemoryArea;
import javax.realtime.OneShotTimer;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;

/**
 * Example of the real-time library: a periodic real-time thread, a one shot
 * timer and a scoped memory area.
 */
public class RealtimeExample {

  public static void main(String[] args) throws InterruptedException {
    // Both real-time threads run one below the scheduler's highest priority.
    int priority = PriorityScheduler.instance().getMaxPriority() - 1;

    // A periodic thread: released every 100 ms, three times.
    RealtimeThread periodic = new RealtimeThread(new PriorityParameters(priority),
        new PeriodicParameters(new RelativeTime(100, 0))) {
      public void run() {
        // The time of the first release, taken when run begins.
        AbsoluteTime first = Clock.getRealtimeClock().getTime();
        for (int release = 1; release <= 3; release++) {
          System.out.println(getName() + ": release " + release + ", "
              + Clock.getRealtimeClock().getTime().subtract(first) + " after the first");
          // This is also called after the third line, so the thread ends at the fourth release,
          // 300 ms after the first.
          waitForNextPeriod();
        }
      }
    };
    periodic.start();
    // Joined before the timer part, so the output does not interleave.
    periodic.join();

    // A one shot timer whose handler runs 200 ms after the start.
    final CountDownLatch fired = new CountDownLatch(1);
    // The relative time counts from start(), not from construction.
    OneShotTimer timer = new OneShotTimer(new RelativeTime(200, 0),
        new AsyncEventHandler(new Runnable() {
          public void run() {
            System.out.println("timer fired at " + Clock.getRealtimeClock().getTime());
            fired.countDown();
          }
        }));
    timer.start();
    System.out.println("timer started, fires at " + timer.getFireTime());
    // Waiting for the handler to run before the timer is destroyed.
    fired.await();
    timer.destroy();

    // A scope: what its logic allocates lives in the scope until the last thread leaves it.
    final LTMemory scope = new LTMemory(16 * 1024);
    RealtimeThread user = new RealtimeThread(new PriorityParameters(priority)) {
      public void run() {
        scope.enter(new Runnable() {
          public void run() {
            StringBuilder text = new StringBuilder("made in the scope");
            System.out.println("current memory area: " + RealtimeThread.getCurrentMemoryArea());
            System.out.println(text + ", which is in " + MemoryArea.getMemoryArea(text)
                + ", " + scope.memoryConsumed() + " of " + scope.size() + " bytes used");
          }
        });
        // After enter returns, the area that was current before it is current again.
        System.out.println("after the scope: " + RealtimeThread.getCurrentMemoryArea());
      }
    };
    user.start();
    user.join();
  }
}
