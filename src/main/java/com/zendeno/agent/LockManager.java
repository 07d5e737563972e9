/*
 * Reports thread blocking to native code: sleeps, and parks on a blocker object, which are classed
 * either as contention on a lock or as a wait. The class depends on whether the blocker's class,
 * or one of its superclasses, declares a Thread field named owner or exclusiveOwnerThread. That
 * field is found by reflection and cached per class. prepare fills the cache ahead of time for
 * common lock classes and maps other synchronizer classes to an entry with no field, so parks on
 * them count as waits.
 */
package com.zendeno.agent;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class LockManager {

    /**
     * Maps each class to its OwnerFieldInfo; an entry whose owner is null marks a class known to
     * have no usable owner field.
     */
    private static WeakCache classToOwnerFieldInfo =
        new WeakCache();

    private static native void registerContendedEnter(Thread blocker, Thread blockee, Object lockObject);

    private static native void registerContendedEntered(Thread blocker, Object lockObject);
    
    public native static void registerWait(Thread waiter, Object lockObject);

    public native static void registerWaited(Thread waiter, Object lockObject);
    
    public native static void handleSleep(Thread sleeper, boolean sleeps);
    
    public static void __zendeno_sleep(long millis) throws InterruptedException {
        Thread currentThread = Thread.currentThread();
        // The finally block reports the end of the sleep even when Thread.sleep is interrupted.
        try {
            handleSleep(currentThread, true);
            Thread.sleep(millis);
        }
        finally {
            handleSleep(currentThread, false);
        }
    }


    public static void __zendeno_parkEnter(Object blocker) {
        Field owner = getOwnerField(blocker);
        // With an owner field the park counts as contention, and the lock's current owner is
        // reported as the blocking thread; otherwise it is a wait on blocker.
        if (owner != null) {
            registerContendedEnter(Thread.currentThread(), getOwner(blocker, owner), blocker);
        }
        else {
            registerWait(Thread.currentThread(), blocker);
        }
    }

    public static void __zendeno_parkExit(Object blocker) {
        Field owner = getOwnerField(blocker);
        // Uses the same classification as __zendeno_parkEnter, so enter and exit are reported as
        // the same kind of event.
        if (owner != null) {
            registerContendedEntered(Thread.currentThread(), blocker);
        }
        else {
            registerWaited(Thread.currentThread(), blocker);
        }
    }

    private static Thread getOwner(Object object, Field owner) {
        if (owner != null) {
            try {
                // An inaccessible field yields null, so the contention is reported with no known
                // blocking thread.
                return (Thread)owner.get(object);
            }
            catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    private static Field getOwnerField(Object syncer) {
        if (syncer == null) {
            // A null blocker is treated as having no owner field, so the park is reported as a
            // wait.
            return null;
        }
        return getOwnerFieldForClass(syncer.getClass()).owner;
    }

    /**
     * Get the cached info about the reflection field that holds the
     * thread owning instances of the given class.
     */
    private static OwnerFieldInfo getOwnerFieldForClass(final Class cls) {
        OwnerFieldInfo offi = (OwnerFieldInfo)classToOwnerFieldInfo.get(cls);
        if (offi == null) {
            // On a miss the search runs inside doPrivileged because it calls setAccessible; the
            // result is cached even when owner is null, so later lookups for cls skip the walk.
            offi = (OwnerFieldInfo)AccessController.doPrivileged(
               new PrivilegedAction() {
                   public Object run() {
                       return findOwnerField(cls);
                   }
               }
            );
            classToOwnerFieldInfo.put(cls, offi);
        }
        return offi;
    }

    private static OwnerFieldInfo findOwnerField(Class cls) {
        OwnerFieldInfo offi = new OwnerFieldInfo();
        Class superClass = cls;
        // Walks up from cls, trying owner and then exclusiveOwnerThread in each class before
        // moving to its superclass. For example, if only the superclass declares
        // exclusiveOwnerThread of type Thread, both lookups fail on cls, the walk moves up, and
        // that field is returned. The walk also stops when getField sets superClass to null or
        // when it passes Object.
        while (offi.owner == null && superClass != null) {
            try {
                superClass = getField(superClass, offi, "owner");
            }
            catch (NoSuchFieldException e) {
                try {
                    superClass = getField(superClass, offi, "exclusiveOwnerThread");
                }
                catch (NoSuchFieldException e1) {
                    superClass = superClass.getSuperclass();
                }
            }
        }
        return offi;
    }

    private static Class getField(Class superClass, OwnerFieldInfo offi, String fieldName) throws NoSuchFieldException {
        offi.owner = superClass.getDeclaredField(fieldName);
        // A field with the right name but a type other than Thread, or one that cannot be made
        // accessible, ends the search with no owner instead of looking further up.
        if (offi.owner.getType() != Thread.class) {
            offi.owner = null;
            superClass = null;
        }
        else {
            try {
                offi.owner.setAccessible(true);
            }
            catch (SecurityException se) {
                offi.owner = null;
                superClass = null;
            }
        }
        return superClass;
    }

    /**
     * Called to initialize classToOwnerFieldInfo.
     * With the result the field to get for intercepted locks
     * does not have to be calculated at each lock.
     */
    static void prepare() {
        // The four lock classes get their field looked up now, so the first lock on them does not
        // pay for reflection. The first missing class aborts everything after it, but entries
        // stored before it are kept.
        try {
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));


            // One shared entry with a null owner marks these synchronizer classes as having no
            // owner, so parks on them are reported as waits and no field search runs for them.
            OwnerFieldInfo jdk6OwnerFieldInfo = new OwnerFieldInfo();

            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.FutureTask$Sync"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"), jdk6OwnerFieldInfo);

            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"), jdk6OwnerFieldInfo);

            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), jdk6OwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), jdk6OwnerFieldInfo);

            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Exchanger$Node"), jdk6OwnerFieldInfo);
        }
        catch (ClassNotFoundException e) {
        }
    }

    /**
     * Holds the owner field, or null when the class has none; wrapping it in an object lets a
     * negative result be cached too.
     */
    private static class OwnerFieldInfo {
        Field owner;
    }

}
