package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

import org.junit.jupiter.api.Test;

/**
 * Memory budgets. The JDK gives no point to call a handler on each allocation, so the test
 * calls handle(obj) with each new object, as the VM does for the thread the budget is set for.
 */
class MemoryBudgetTest {

    /** Forbids further allocation when the budget is empty, while forbid is set. */
    static final class Budget extends MemoryBudget {
        int empty;
        boolean forbid = true;

        Budget(Thread t, long n) {
            super(t, n);
        }

        @Override
        public void budgetEmpty() {
            empty++;
            if (forbid) {
                forbidAllocation();
            }
        }
    }

    @Test
    void budgetChargesObjectsRefusesWhenEmptyAndGetsCollectedSizesBack() throws InterruptedException {
        Thread me = Thread.currentThread();
        Object a = new byte[1000];
        Object b = new byte[1000];
        long size = LowLevelRTSJ.getObjectSize(a);
        // Room for two objects but not a third. Example: if size is 1016, the budget is 2540, a
        // and b use 2032, and c would bring it to 3048.
        Budget budget = new Budget(me, 2 * size + size / 2);
        assertSame(a, budget.handle(a));
        assertSame(b, budget.handle(b));
        assertEquals(2 * size, budget.usedBudget());

        // a and b are still reachable: the collector cannot help, budgetEmpty forbids
        Object c = new byte[1000];
        assertNull(budget.handle(c));
        assertEquals(1, budget.empty);
        assertEquals(2 * size, budget.usedBudget()); // the refused object is not charged
        // While allocation stays forbidden, a further refusal does not call budgetEmpty again.
        assertNull(budget.handle(c));
        assertEquals(1, budget.empty);

        budget.allowAllocation();
        // From here budgetEmpty only counts, so handle can succeed once the collected sizes are
        // back.
        budget.forbid = false;
        ReferenceQueue<Object> collected = new ReferenceQueue<>();
        // Phantom references show when a and b have actually been collected.
        Reference<?>[] refs = { new PhantomReference<>(a, collected), new PhantomReference<>(b, collected) };
        a = null;
        b = null;
        // At most 100 rounds of collection, each with a 100 ms wait, ending once both references
        // are enqueued.
        for (int found = 0, i = 0; found < refs.length && i < 100; i++) {
            System.gc();
            found += collected.remove(100) != null ? 1 : 0;
        }
        assertSame(c, budget.handle(c)); // the sizes of a and b came back
        assertEquals(1, budget.empty);
        assertTrue(budget.usedBudget() <= budget.budget(), budget.usedBudget() + " > " + budget.budget());
        budget.destroy();
    }

    /** Threads charge their budgets while another thread gets the collected sizes back for them. */
    @Test
    void sizesComeBackWhileThreadsAllocate() throws InterruptedException {
        Budget[] budgets = new Budget[4];
        Thread[] threads = new Thread[budgets.length];
        for (int i = 0; i < threads.length; i++) {
            // A one-element array lets the lambda reach the budget, which is created only after
            // the thread object.
            Budget[] mine = { null };
            threads[i] = new Thread(() -> {
                for (int k = 0; k < 200_000; k++) {
                    mine[0].handle(new byte[16]);
                }
            });
            // With Long.MAX_VALUE these budgets never run empty.
            budgets[i] = mine[0] = new Budget(threads[i], Long.MAX_VALUE);
            threads[i].start();
        }
        Budget empty = new Budget(Thread.currentThread(), 0); // each handle gets sizes back
        empty.forbid = false;
        long used = 1;
        // Up to 10 rounds, stopping once every budget is back to zero.
        for (int i = 0; i < 10 && used != 0; i++) {
            for (Thread t : threads) {
                // handle is called until each thread ends, so collected sizes are handed back
                // while the threads still allocate.
                while (t.isAlive()) {
                    empty.handle(new Object());
                }
            }
            empty.handle(new Object());
            used = 0;
            for (Budget b : budgets) {
                used += b.usedBudget();
            }
        }
        assertEquals(0, used);
    }

    /** A budget needs a thread and n >= 0. */
    @Test
    void rulesOfBudgets() {
        assertThrows(IllegalArgumentException.class, () -> new Budget(null, 10));
        assertThrows(IllegalArgumentException.class, () -> new Budget(Thread.currentThread(), -1));
    }
}
