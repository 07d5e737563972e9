/*
 * Static hooks that instrumented code calls into; the call tree, allocation and annotation hooks
 * first check their recording flag before handing data to native methods or to the agent. Call
 * tree hooks pack a 16-bit method id and class id into one int, allocation hooks register objects
 * and descend into nested arrays, and annotation hooks look up an interceptor by index and route
 * enter, normal exit or exception exit to it. Class registration records a component type and
 * display name once per class name. The class loader pair decides on, and then performs, loading
 * agent classes through the system class loader.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.Interceptor;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * The methods in this class are called from instrumented program code
 * as hooks that record runtime information.
 */
public final class InstrumentationCallee {

    /**
     * Read on each allocation hook; setAllocRecording is its only writer and also mirrors the
     * value into a field on Object when JVMTI is used.
     */
    private static boolean allocRecording = false;

    private static boolean callTreeRecording = false;

    private static boolean annotationRecording = false;

    /**
     * Class names already handled by __zendeno_registerClass, so later calls with the same name
     * return early.
     */
    private static WeakCache componentDetectionCache =
        new WeakCache();

    private static ClassLoader systemClassLoader;

    
    /**
     * Looked up once by reflection on java.lang.Object and kept, then written on every change of
     * allocation recording.
     */
    private static Field zendenoCallAgentField;

    /**
     * Set after any failure in looking up or writing the field, which stops further attempts for
     * the life of the class.
     */
    private static boolean callAgentFieldNotFound = false;

    private static final String ZENDENO_CALL_AGENT_FIELD_NAME =
        "zendenoCallAgent";

    /**
     * Registers an allocation with the runtime library
     */
    public static void registerAllocation(Object obj) {
        // obj must be non-null, since its runtime class is passed along.
        if (allocRecording) {
            registerAllocation0(obj, obj.getClass());
        }
    }
    
    public static void registerArrayAllocation(Object obj, int dimensionCount) {
        if (allocRecording) {
            // Inner arrays are registered before the outer one: for new int[3][4] with
            // dimensionCount 2, the three int[] rows go first, then the int[][]. Each nested
            // element must be non-null, because registering it calls getClass on it.
            if (dimensionCount > 1) {
                Object[] o = (Object[])obj;
                for (int i = 0; i < o.length; ++i) {
                    registerArrayAllocation(o[i], dimensionCount - 1);
                }
            }
            
            registerAllocation0(obj, obj.getClass());
        }
    }
    private static native void registerAllocation0(Object obj, Class<?> type);
    
    public static boolean isCallTreeRecording() {
        return callTreeRecording;
    }
    
    public static void setCallTreeRecording(boolean ctr) {
        callTreeRecording = ctr;
    }
    
    public static void setAnnotationRecording(boolean recording) {
        annotationRecording = recording;
    }
    
    static void setAllocRecording(final boolean ar) {
        // The field is resolved only on first use, inside doPrivileged because setAccessible may
        // need permission; any exception, including a missing field, sets callAgentFieldNotFound
        // so the lookup is never retried.
        if (Agent.isJvmtiUsed() && !callAgentFieldNotFound) {
            try {
                if (zendenoCallAgentField == null) {
	                AccessController.doPrivileged(new PrivilegedExceptionAction() {
	                    public Object run() throws NoSuchFieldException {
	                        zendenoCallAgentField =
	                             Object.class.getDeclaredField(ZENDENO_CALL_AGENT_FIELD_NAME);
	                        zendenoCallAgentField.setAccessible(true);
	                        return null;
	                    }
	                });
                
                }
                // A null receiver works only for a static field.
                zendenoCallAgentField.setBoolean(null, ar);
            }
            catch (Exception e) {
                callAgentFieldNotFound = true;
            }
        }
        // Set whether or not the Object field could be updated, so the Java-side allocation hooks
        // follow ar in every case.
        allocRecording = ar;
    }
    
    static boolean isAllocRecording() {
        return allocRecording;
    }

    
    private InstrumentationCallee() {

    }

    

    //CALL TREE
    //method and class ids are packed into one int, the class id in the high 16 bits

    public static void __zendeno_linenumber_hint(short line) {
        if (callTreeRecording) {
            lineNumberHint(line);
        }
    }

    public static void __zendeno_enterConstructor(short methodID,
                                                          short classID,
                                                          short methodInformation) {
        if (callTreeRecording) {
            // The mask keeps a negative methodID from spreading sign bits into the class half:
            // methodID -1 and classID 3 give 0x0000ffff | 0x00030000 = 0x0003ffff.
            enterMethod(methodID & 0xffff | classID << 16, methodInformation, true);
        }
    }

    public static void __zendeno_filter_enterMethod(short methodID,
                                                      short classID,
                                                      short newFilterStatus) {
        if (callTreeRecording) {
            enterFilteredMethod(methodID & 0xffff | classID << 16, newFilterStatus);
        }
    }

    public static void __zendeno_filter_exitMethod(short methodID,
                                                     short classID) {
        if (callTreeRecording) {
            exitFilteredMethod(methodID & 0xffff | classID << 16);
        }
    }

    public static void __zendeno_enterMethod(short methodID,
                                                     short classID,
                                                     short methodInformation) {
        if (callTreeRecording) {
            enterMethod(methodID & 0xffff | classID << 16, methodInformation, false);
        }
    }

    static native void enterMethod(int methodAndClassID,
                                   short methodInformation,
                                   boolean constructor);

    static native void exitMethod(int methodAndClassID);

    static native void enterFilteredMethod(int methodAndClassID,
                                           short newFilterStatus);

    static native void exitFilteredMethod(int methodAndClassID);

    public static void __zendeno_exitMethod(short methodID,
                                              short classID) {
        if (callTreeRecording) {
            exitMethod(methodID & 0xffff | classID << 16);
        }
    }

    public static void __zendeno_netIOMethod(short methodID, short classID) {
        // Unlike the other call tree hooks, this one does not check callTreeRecording and always
        // calls the native method.
        netIOMethod(methodID & 0xffff | classID << 16);
    }

    static native void netIOMethod(int methodAndClassID);

    static native void lineNumberHint(short lineNumber);

    public static void __zendeno_exceptionHandlerMethod(short methodID, short classID) {
        if (callTreeRecording) {
            exceptionHandlerMethod(methodID & 0xffff | classID << 16);
        }
    }

    static native void exceptionHandlerMethod(int methodAndClassID);

    //ANNOTATIONS

    public static void __zendeno_annotationEnterMethod(int interceptorIndex, String className, String methodName, String methodDesc, Object object, Object[] params) {
        if (annotationRecording) {
            Interceptor interceptor = Agent.getInterceptor(interceptorIndex);
            if (interceptor != null) {
                try {
                    interceptor.interceptionEnter(object, className, methodName, methodDesc, params);
                }
                catch(Throwable t) {
                    // Interceptor failures are printed and swallowed so they never propagate into
                    // the instrumented method.
                    t.printStackTrace();
                }
            }
        }
    }

    public static void __zendeno_annotationExitMethod(Object retVal, int interceptorIndex, String className, String methodName, String methodDesc, Object object) {
        if (annotationRecording) {
            Interceptor interceptor = Agent.getInterceptor(interceptorIndex);
            if (interceptor != null) {
                try {
                    // A Throwable in retVal goes to interceptionExceptionExit; any other value,
                    // including null, goes to interceptionExit.
                    if (retVal != null && retVal instanceof Throwable) {
                        interceptor.interceptionExceptionExit(object, className, methodName, methodDesc, (Throwable)retVal);
                    }
                    else {
                        interceptor.interceptionExit(object, className, methodName, methodDesc, retVal);
                    }
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Registers the component type and display name of a class,
     * once per class name.
     */
    public static void __zendeno_registerClass(Class type) {
        
        try {
            if (type == null) {
                return;
            }
            String name = type.getName();
            // The name is cached before the component lookup, so a class whose lookup throws is
            // not tried again on later calls.
            if (componentDetectionCache.get(name) == null) {
                componentDetectionCache.put(name, Boolean.TRUE);
            }
            else {
                //class was already registered, nothing to do
                return;
            }
        
            int id = Agent.getComponentType(type);
            // A component type of 0 leaves the class unregistered.
            if (id != 0) {
                Agent.registerComponentType(type.getName(), id);
                StringBuffer componentName = new StringBuffer();
                // This overload writes a name into componentName; an empty buffer means no display
                // name is registered.
                Agent.getComponentType(type, componentName);
                if (componentName.length() > 0) {
                    Agent.registerDisplayName(type.getName(), componentName.toString(), id);
                }
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        
        
    }
    
    //SERIAL VERSION UID
    public static long __zendeno_computeDefaultSUID(Class cl) {
        return SerialVersionUid.computeDefault(cl);
    }

    public static boolean __zendeno_useSystemClassLoader(Object loader, String className) {
        if (systemClassLoader == null) {
            // Cached lazily on the first call.
            systemClassLoader = ClassLoader.getSystemClassLoader();
        }
        // True only when a real ClassLoader other than the system one asks for a class whose name
        // starts with com.zendeno.agent; for example, the system loader itself, or a class in
        // another package, gives false.
        return loader instanceof ClassLoader && systemClassLoader != loader && className.startsWith("com.zendeno.agent");
    }

    public static Class __zendeno_loadClass(String className) throws ClassNotFoundException {
        // This depends on __zendeno_useSystemClassLoader having run first, because that call
        // sets systemClassLoader.
        return systemClassLoader.loadClass(className);
    }
}
