/*
 * Loads the native profiling library and wires a profiling agent into the running JVM. A static
 * initializer registers interceptor method lists with native code, starts daemon threads for
 * communication and trigger setup, and publishes Perf counters. init() then runs once, from the
 * main-class launcher or the attach path, to turn on annotation recording, optionally register the
 * JMX controller MBean, warm up the filter calls and start the sampler. Interceptors are
 * identified by IDs: getInterceptor maps fixed negative IDs to built-in fields, while other IDs
 * are kept in two mirrored maps filled during registration. Helpers classify classes as servlet,
 * JSP or EJB components, and executeMain either defers to native code or runs the application's
 * main on its own thread.
 */
package com.zendeno.agent;

import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.B.HeapDumper;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.api.agent.interceptor.InterceptionMethod;
import com.zendeno.api.agent.interceptor.Interceptor;
import com.zendeno.api.agent.interceptor.InterceptorProvider;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.rmi.registry.LocateRegistry;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import jdk.internal.agent.ConnectorAddressLink;
import jdk.internal.perf.Perf;
import jdk.internal.vm.VMSupport;
import sun.management.counter.Units;
import sun.management.counter.Variability;

/**
 * All members are static and the private constructor blocks instances; JMX_SERVER_PORT,
 * JMX_PASSWORD_FILE and MBEAN_DELAY are not declared here, so they come from the Settings
 * interface.
 */
public class Agent implements Settings {
    /**
     * Published unchanged as the zendeno.protocol Perf string in registerAgentProperty.
     */
    public static final String PROTOCOL_VERSION = "32";

    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";
    /**
     * Used both by the communication thread started in the static initializer and by the one that
     * startOfflineListener starts.
     */
    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";

    /**
     * These names are compared with Class.getName() results, so no servlet, JSP or EJB class has
     * to be loadable by the agent itself.
     */
    private static final String CLASS_SERVLET = "javax.servlet.http.HttpServlet";
    private static final String INTERFACE_JSP = "javax.servlet.jsp.HttpJspPage";
    private static final String INTERFACE_EJB_LOCAL_OBJECT =
        "javax.ejb.EJBLocalObject";
    private static final String INTERFACE_EJB_OBJECT = "javax.ejb.EJBObject";
    private static final String INTERFACE_EJB_LOCAL_HOME =
        "javax.ejb.EJBLocalHome";
    private static final String INTERFACE_EJB_HOME = "javax.ejb.EJBHome";

    /**
     * Its value is parsed with the Boolean constructor, so only "true" in any case turns JVMTI
     * mode on, and a missing variable gives false.
     */
    private static final String ENVNAME_ZENDENO_JVMTI = "ZENDENO_JVMTI";

    /**
     * Names an InterceptorProvider class that registerAllAnnotationMethods loads through the
     * system class loader.
     */
    private static final String INTERCEPTOR_PROPERTY_NAME =
        "zendeno.interceptorProvider";

    /**
     * Maps an Integer ID to an Interceptor; interceptorToId holds the reverse mapping, and both
     * are written together at every registration.
     */
    private static HashMap idToInterceptor = new HashMap();
    private static HashMap interceptorToId = new HashMap();
    /**
     * Maps a trigger interceptor's interception description to its ID, so that updateConfig can
     * reuse an ID instead of drawing a new one when a reloaded config produces the same
     * description.
     */
    private static HashMap triggerInterceptorDescriptionToId = new HashMap();

    /**
     * Next ID for interceptors that are not BuiltInInterceptor; it starts at 1 and is capped at
     * Short.MAX_VALUE because IDs are narrowed to short before they reach native code.
     */
    private static int nextInterceptorId = 1;

    private static Interceptor jdbcInterceptor = new JdbcInterceptor();
    private static Interceptor jmsInterceptor = new JmsInterceptor();
    private static Interceptor jndiInterceptor = new JndiInterceptor();
    /**
     * Declared as UrlInterceptor rather than Interceptor because updateConfig calls its
     * updateConfig method.
     */
    private static UrlInterceptor urlInterceptor = new UrlInterceptor();
    private static Interceptor classInterceptor = new ClassInterceptor();
    private static Interceptor exceptionalMethodInterceptor = new ExceptionalMethodInterceptor();
    private static Interceptor triggerInterceptor =
        TriggerInterceptor.getInstance();
    private static Interceptor threadInterceptor = new ThreadInterceptor();

    /**
     * Starts true in JVMTI mode, so executeMain then hands control to native code instead of
     * starting its own main thread.
     */
    private static boolean newMainThreadCreated;
    private static boolean initialized;

    /**
     * Kept here because call-tree recording has to stay on while either CPU or allocation
     * recording still needs it; allocation state is kept in InstrumentationCallee.
     */
    private static boolean cpuRecording = false;

    private static boolean jvmtiUsed = false;

    private static com.zendeno.api.agent.mbean.Controller controller =
        new com.zendeno.api.agent.mbean.Controller();

    /**
     * When this system property is true, neither the static initializer nor init does anything.
     */
    private static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";

    static {
        // Every step sits inside a catch of Throwable, so a failure is printed and does not make
        // class initialization of Agent fail.
        if (!Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD))
            try {
                // calls LibraryLoader.load()
                try {
                    // A SecurityException from getenv is swallowed and leaves JVMTI mode off.
                    jvmtiUsed = new Boolean(System.getenv(ENVNAME_ZENDENO_JVMTI)).booleanValue();
                } catch (Throwable t) {}
                newMainThreadCreated = jvmtiUsed;
                String libName = jvmtiUsed ? "jprofilerti" : "zendeno";
                // LibraryLoader.load() is skipped for JVMTI agents
                if (!jvmtiUsed) LibraryLoader.load(libName,
                        System.getProperty("java.library.path")
                    );

                LockManager.prepare();

                // Runs before the communication thread starts, so native code holds the
                // interceptor method lists before communication begins.
                registerAllAnnotationMethods();

                // Daemon, so this thread does not keep the JVM alive after the application ends;
                // it communicates with the Java collector and a shift value of 0.
                new Thread(COMM_THREAD_NAME) {
                    { setDaemon(true); }
                    public void run() {
                        enterCommunication(AnnotationHandler.getJavaCollector(), 0);
                    }
                }.start();

                if (!Boolean.getBoolean("zendeno.monitoring") &&
                    "mixed mode".equals(System.getProperty("java.vm.info")))
                   System.err.println(
                    "ZendeNo> Hotspot compiler enabled");

                // Trigger setup runs on its own daemon thread so the static initializer does not
                // wait for it.
                new Thread("_zendeno_trigger_initializer") {
                    { setDaemon(true); }
                    public void run() {
                        TriggerManager.initialize();
                    }
                }.start();

                registerAgentProperty();

                // The list is empty when the VM arguments cannot be read, and then no warning is
                // printed.
                List dangerousArgs = getDangerousVMParameters();
                if (dangerousArgs.size() > 0) {
                    System.err.println("ZendeNo> WARNING: Dangerous VM parameters detected: " +
                            dangerousArgs);
                    System.err.println("ZendeNo> The profiling interface of the JVM might crash for certain operations");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
    }

//-----------------------------------------------------------------------------
// native methods
    static native void writeData(long address, byte[] buffer,
        int length, int dataNr);
    public static native int getSnapshotId(byte[] buffer, long shift);
    /**
     * Called with shift value 0 from the static initializer and with 3 from startOfflineListener.
     */
    static native void enterCommunication(Object collector, int shiftValue);
    private synchronized static native void agentMainThreadStarted();
    /**
     * Returns a name that registerAnnotationMethods(Interceptor) hands to built-in interceptors;
     * the call with null, 0, 0 and null is made at the end of each registration pass.
     */
    private static native String
        registerAnnotationMethods(String[][] methods,
            int interceptorId, int interceptionType,
            String interceptionDescription);
    static native void registerComponentType(String classname, int type);
    static native void registerDisplayName(String className, String methodName,
        int id);
    static native void addBookmark(String text);
    static native void setThreadName(Thread thread, String name);
    private static native boolean hasConfig();
    public static native int getConfig(Object[] payload);
    public static native void setOverrideThreadStatus(int threadStatus);
    public static native void resetOverrideThreadStatus();
    private static native boolean isOffline();
    private static native int getPort();

    static native void enterExceptionalMethod();
    static native void exitExceptionalMethod();
//-----------------------------------------------------------------------------

    static void updateConfig() {
        // registers the config of the URL splitter at the same time
        ConfigElement sessionElement = TriggerManager.updateConfig();

        // A failure to apply the URL-splitting part of the new config is printed and does not stop
        // the trigger interceptors below from being registered.
        if (urlInterceptor != null)
            try {
                urlInterceptor.updateConfig(sessionElement);
            } catch (IOException e) {
                System.err.println("Could not update URL splitting config:");
                e.printStackTrace();
            }

        // Trigger interceptors are rebuilt from the new config. One whose description was
        // registered before reuses the stored ID: if description "X" got 5 earlier, the new
        // instance is mapped to 5, idToInterceptor's entry for 5 now points to it, and the old
        // instance stays as a key in interceptorToId. Only unseen descriptions draw a fresh ID.
        List triggerInterceptors =
            TriggerInterceptor.getInstance().getInterceptors();
        for (int i = 0; i < triggerInterceptors.size(); i++) {
            Interceptor interceptor = (Interceptor) triggerInterceptors.get(i);
            String interceptionDescription =
                interceptor.getInterceptionDescription();
            // Interceptors without a description are neither mapped nor registered.
            if (interceptionDescription != null) {
                Integer id = (Integer) triggerInterceptorDescriptionToId.get(
                    interceptionDescription);
                if (id == null)
                    registerNewTriggerInterceptor(interceptor);
                else {
                    // The reuse path updates only the Java maps and does not call native
                    // registration again for this description.
                    interceptorToId.put(interceptor, id);
                    idToInterceptor.put(id, interceptor);
                }
            }
        }
        registerAnnotationMethods(null, 0, 0, null);
    }

    static void registerMBean() {
        // A plain string comparison: "1.4.2" sorts before "1.5", while "1.8.0" and "11" sort after
        // it, because '1' is greater than '.' in the second position.
        if (System.getProperty("java.version").compareTo("1.5") >= 0)
            try {
                // When the JVM's own JMX remote port is set, the controller goes into the platform
                // MBean server and no separate connector is started.
                boolean useVM = System.getProperty("com.sun.management.jmxremote.port") != null;
                boolean useOwnServer = JMX_SERVER_PORT > 0 && !useVM;
                // A separate MBean server is used only for an own connector on a positive
                // JMX_SERVER_PORT.
                MBeanServer mbeanServer = (useOwnServer && !useVM) ? MBeanServerFactory.createMBeanServer("zendeno") :
                    ManagementFactory.getPlatformMBeanServer();
                ObjectName controllerName = new ObjectName(
                    "com.zendeno.api.agent.mbean:type=Controller");

                // If registration throws, for example because the name is already registered, the
                // outer catch ends the method before any connector is started.
                mbeanServer.registerMBean(controller, controllerName);
                if (useOwnServer) {
                    Map environment = new HashMap();
                    // The file is handed to the JMX connector for authentication; a missing or
                    // unreadable file stops here, leaving the MBean registered but no connector
                    // started.
                    if (JMX_PASSWORD_FILE.length() > 0) {
                        File pwFile = new File(JMX_PASSWORD_FILE);
                        if (pwFile.isFile() && pwFile.canRead()) {
                            environment.put("jmx.remote.x.password.file",
                                    JMX_PASSWORD_FILE);
                        } else {
                            System.err.println("ZendeNo> WARNING: JMX password file " + pwFile.getPath() + " cannot be found.");
                            // The connector server is not started without the authentication
                            // that was asked for.
                            return;
                        }
                    } else {
                        // With no password file configured the connector still starts, with an
                        // empty environment.
                        System.err.println("ZendeNo> WARNING: No authentication for JMX server specified.");
                        System.err.println("ZendeNo> Pass -Dzendeno.jmxPasswordFile=[file] to set up authentication");
                    }
                    JMXConnectorServer jcs;
                    // The first attempt assumes an RMI registry is already listening on
                    // JMX_SERVER_PORT; on any failure one is created there and the start is tried
                    // once more, and a second failure goes to the outer catch.
                    try {
                        jcs = startMBeanServer(mbeanServer, environment);
                    } catch (Throwable t) {
                        LocateRegistry.createRegistry(JMX_SERVER_PORT);
                        jcs = startMBeanServer(mbeanServer, environment);
                    }
                    System.err.println("ZendeNo> JMX server started, use jpcontroller to connect");
                    // Export errors are swallowed inside publishConnectorAddress and do not stop
                    // the running connector.
                    publishConnectorAddress(jcs);
                }
            } catch (Exception e) {
                // Errors from MBean setup are silent unless zendeno.showMBeanErrors is set.
                if (Boolean.getBoolean("zendeno.showMBeanErrors")) {
                    e.printStackTrace();
                }
            }
    }

    private static JMXConnectorServer startMBeanServer(
            MBeanServer mbeanServer, Map environment) throws IOException {
        JMXServiceURL address = new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://localhost:" + JMX_SERVER_PORT + "/jmxrmi");
        JMXConnectorServer jcs =
            JMXConnectorServerFactory.newJMXConnectorServer(
                address, environment, mbeanServer);
        jcs.start();
        return jcs;
    }

    private static void publishConnectorAddress(JMXConnectorServer jcs) {
        try {
            // Any exception from the export is swallowed, so the connector keeps running without a
            // published address.
            ConnectorAddressLink.export(jcs.getAddress().toString());
        } catch (Exception e) {
        }
    }

    static boolean isJvmtiUsed() {
        return jvmtiUsed;
    }

    static long getAvailablePermGen() {
        return Sampler.getAvailablePermGen();
    }

    public static void startOfflineListener(final int port) {
        new Thread(COMM_THREAD_NAME) {
            { setDaemon(true); }

            public void run() {
                enterCommunication(OfflineListener.start(port), 3);
            }
        }.start();
    }

    static boolean setAllocRecording(boolean on, boolean realTime) {
        // The allocation flag is set first so that setCpuRecording sees the current value.
        // Switching on enables call-tree recording only in real-time mode; switching off disables
        // it only if CPU recording is off too. Example: CPU on, allocation turned off, so the call
        // tree stays on. The returned value is the resulting call-tree state.
        InstrumentationCallee.setAllocRecording(on);
        if (on) {
            if (realTime)
                InstrumentationCallee.setCallTreeRecording(true);
        } else {
            if (!cpuRecording)
                InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    static boolean setCpuRecording(boolean on, boolean realTime) {
        // Mirror of setAllocRecording: turning CPU recording off keeps the call tree on while
        // allocation recording is still active.
        cpuRecording = on;
        if (on) {
            if (realTime)
                InstrumentationCallee.setCallTreeRecording(true);
        } else {
            if (!InstrumentationCallee.isAllocRecording())
                InstrumentationCallee.setCallTreeRecording(false);
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    static boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCpuRecording() {
        return cpuRecording;
    }

    static String triggerHprofDump(String filename, boolean binary) {
        // A relative name is resolved against the working directory, so the returned path names
        // the written file wherever the caller runs; "heap.hprof" under /work becomes
        // "/work/heap.hprof". Null is returned when HeapDumper reports failure.
        filename = new File(filename).getAbsolutePath();
        if (HeapDumper.dump(
                     filename, binary, false))
            return filename;
        else
            return null;
    }

    static Interceptor getInterceptor(int id) {
        // IDs -1 to -8 map to the fixed built-in fields; any other ID is looked up in
        // idToInterceptor, and an unknown ID gives null.
        switch (id) {
            case -1: return jdbcInterceptor;
            case -2: return jmsInterceptor;
            case -3: return jndiInterceptor;
            case -4: return urlInterceptor;
            case -5: return classInterceptor;
            case -6: return threadInterceptor;
            case -7: return triggerInterceptor;
            case -8: return exceptionalMethodInterceptor;
            default:
                return (Interceptor) idToInterceptor.get(new Integer(id));
        }
    }

    public static void initFromMainClass(String mainClassName) {
        // Checked here as well so that the startup banner is not printed when loading is disabled;
        // a null class name skips only the banner.
        if (Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD)) return;
        if (mainClassName != null) {
            System.err.println("ZendeNo> Starting " + mainClassName + " ...");
            System.err.println("");
        }
        init();
    }

    static void initAttach() {
        init();
        // Printed even when init returned early because it had already run or loading is disabled.
        System.err.println("ZendeNo> Attach mode initialized");
    }

    public static void initFromController() {
    }

    public static Integer getInterceptorId(Interceptor interceptor) {
        // Gives null for the built-in fields registered in registerAllAnnotationMethods, since
        // those take their ID from getId() and are never put into this map.
        return (Integer) interceptorToId.get(interceptor);
    }

    /**
     * Only the first call does any work, even if that call then returns early because of
     * zendeno.noload.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        if (Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD)) return;

        // Annotation recording is switched on before the timing warm-up and the sampler start.
        InstrumentationCallee.setAnnotationRecording(true);

        // With a nonzero MBEAN_DELAY the MBean is not registered here.
        if (MBEAN_DELAY == 0) registerMBean();
        // The filter calls are warmed up before the sampler thread starts.
        initTiming();

        new Sampler(SAMPLER_THREAD_NAME).startConditional();
    }

    private static List getDangerousVMParameters() {
        List result = new ArrayList();
        try {
            // sun.jvm.args is split on single spaces and each token is matched by prefix, so
            // "-XX:+UseConcMarkSweepGC" is reported but "-XX:-UseParNewGC" is not. Any Throwable,
            // including failure to reach the internal VMSupport class, leaves whatever was
            // collected so far.
            String vmArgs = VMSupport.getAgentProperties().getProperty("sun.jvm.args");
            if (vmArgs != null && vmArgs.trim().length() > 0) {
                StringTokenizer tokenizer = new StringTokenizer(vmArgs, " ");
                while (tokenizer.hasMoreTokens()) {
                    String arg = tokenizer.nextToken();
                    if (arg.startsWith("-XX:+UseParNewGC") ||
                        arg.startsWith("-XX:+UseConcMarkSweepGC")) {
                        result.add(arg);
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return result;
    }

    /**
     * Holds the ByteBuffer returned by Perf.createString, so later calls rewrite the same counter
     * instead of creating it again.
     */
    private static Object connectedBuffer;

    /**
     * Publishes a Perf flag telling whether a GUI is currently connected.
     */
    static void registerConnectionAgentProperty(boolean connected) {
        boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            if (connectedBuffer == null) {
                Perf perf = Perf.getPerf();
                // Capacity 10 leaves room for "false" (5 bytes) plus its terminator.
                connectedBuffer = perf.createString("zendeno.guiConnected",
                    Variability.VARIABLE.intValue(), Units.STRING.intValue(),
                    String.valueOf(connected),
                    10
                );
            } else {
                ByteBuffer bb = (ByteBuffer) connectedBuffer;
                bb.position(0);
                // Written in place from position 0; after "false" is replaced by "true" the buffer
                // reads t,r,u,e,0,0, and the zero byte written next ends the string before any
                // leftover bytes.
                bb.put(String.valueOf(connected).getBytes());
                bb.put((byte) 0);
            }
            if (debug) {
                System.err.println("Connection property published");
            }
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Connection property not published");
                t.printStackTrace();
            }
        }
    }

    /**
     * Sets a flag to Perf that the agent is loaded
     */
    private static void registerAgentProperty() {
        boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            // All four counters are CONSTANT, so their values are fixed at creation; isOffline and
            // getPort are read from native code once, here. Failures of the internal Perf API are
            // silent unless zendeno.debugAgentMonitor is set.
            Perf perf = Perf.getPerf();
            perf.createString("zendeno.loaded", Variability.CONSTANT.intValue(),
                Units.STRING.intValue(),
                "true"
            );
            perf.createString("zendeno.offline", Variability.CONSTANT.intValue(),
                 Units.STRING.intValue(),
                 String.valueOf(isOffline())
             );
             perf.createString("zendeno.port", Variability.CONSTANT.intValue(),
                 Units.STRING.intValue(),
                 String.valueOf(getPort())
             );
            perf.createString("zendeno.protocol",
                    Variability.CONSTANT.intValue(),
                    Units.STRING.intValue(), PROTOCOL_VERSION);
            if (debug) {
                System.err.println("Agent properties published");
            }
        } catch (Throwable t) {
            if (debug) {
                System.err.println("Agent properties not published");
                t.printStackTrace();
            }
        }
    }

    private static void registerAllAnnotationMethods() {
        // These built-ins take their IDs from getId() and are not entered into the ID maps.
        registerAnnotationMethods(jmsInterceptor);
        registerAnnotationMethods(jdbcInterceptor);
        registerAnnotationMethods(jndiInterceptor);
        registerAnnotationMethods(urlInterceptor);
        registerAnnotationMethods(classInterceptor);

        final String interceptorProvider =
            System.getProperty(INTERCEPTOR_PROPERTY_NAME);
        try {
            if (interceptorProvider != null) {
                // The provider class is loaded and initialized through the system class loader
                // inside doPrivileged; a checked exception from it arrives as
                // PrivilegedActionException and lands in the Throwable handler below.
                Interceptor[] interceptors = (Interceptor[])
                    AccessController.doPrivileged(
                        new PrivilegedExceptionAction() {
                            public Object run()
                                throws ClassNotFoundException,
                                    IllegalAccessException,
                                    InstantiationException {
                                return ((InterceptorProvider)
                                    Class.forName(interceptorProvider,
                                        true,
                                        ClassLoader.getSystemClassLoader()
                                    ).newInstance()).getInterceptors();
                            }
                        }
                    );
                for (int i = 0; i < interceptors.length; i++) {
                    Interceptor interceptor = interceptors[i];
                    System.err.println(
                        "ZendeNo> Registering interceptor " +
                        interceptor.getClass().getName());
                    // Once the counter has passed 32767, every further interceptor from the
                    // provider is skipped with a message, built-in ones included, since the check
                    // comes before the built-in test.
                    if (nextInterceptorId > Short.MAX_VALUE) {
                        System.err.println("ZendeNo> Error: only " +
                            Short.MAX_VALUE +
                            " custom interceptors are supported");
                        continue;
                    }
                    Integer id;
                    if (interceptor instanceof BuiltInInterceptor) {
                        // A built-in interceptor's ID comes from getId() and does not advance
                        // nextInterceptorId, so it can match an ID handed out by the counter.
                        id = new Integer(((BuiltInInterceptor) interceptor).getId());
                    } else {
                        id = new Integer(nextInterceptorId++);
                    }
                    // The maps are filled before native registration because
                    // registerAnnotationMethods(Interceptor) reads a non-built-in interceptor's ID
                    // back from interceptorToId.
                    interceptorToId.put(interceptor, id);
                    idToInterceptor.put(id, interceptor);

                    registerAnnotationMethods(interceptor);
                }
            }

            // register the trigger interceptors when a config is present
            if (!AttachManager.attachMode && hasConfig()) {
                // At startup trigger interceptors are registered only outside attach mode and when
                // native code reports a config; those without a description are skipped.
                List triggerInterceptors =
                    TriggerInterceptor.getInstance().getInterceptors();
                for (int i = 0; i < triggerInterceptors.size(); i++) {
                    Interceptor interceptor = (Interceptor) triggerInterceptors.get(i);
                    if (interceptor.getInterceptionDescription() != null)
                        registerNewTriggerInterceptor(interceptor);
                }
            }
        } catch (Throwable t) {
            // A failure stops the remaining custom and trigger registrations, but the closing
            // native call after this block still runs.
            System.err.println("ZendeNo> Error: could not register custom interceptors");
            System.err.println("ZendeNo> " + t);
            t.printStackTrace();
        }
        registerAnnotationMethods(null, 0, 0, null);
    }

    private static void registerNewTriggerInterceptor(Interceptor interceptor) {
        Integer id;

        // Same cap as for provider interceptors; past it the interceptor gets no ID and no entries
        // in the maps.
        if (nextInterceptorId > Short.MAX_VALUE) {
            System.err.println("ZendeNo> Error: only " +
                Short.MAX_VALUE +
                " custom interceptors are supported");
            return;
        }
        if (interceptor instanceof BuiltInInterceptor) {
            id = new Integer(((BuiltInInterceptor) interceptor).getId());
        } else {
            id = new Integer(nextInterceptorId++);
        }
        interceptorToId.put(interceptor, id);
        idToInterceptor.put(id, interceptor);
        // Recording the description is what lets updateConfig reuse this ID later.
        triggerInterceptorDescriptionToId.put(
            interceptor.getInterceptionDescription(), id);
        // No method list is sent for a trigger interceptor; native code receives only its ID,
        // interception type 1 and its description.
        registerAnnotationMethods(null, id.intValue(), 1,
            interceptor.getInterceptionDescription());
    }

    private static void registerAnnotationMethods(Interceptor interceptor) {
        // Each InterceptionMethod becomes a {class name, method name, signature} triple; a null
        // array from the interceptor is passed to native code as null.
        InterceptionMethod[] interceptionMethods =
            interceptor.getInterceptionMethods();
        String[][] methodNames = null;
        if (interceptionMethods != null) {
            methodNames =
                new String[interceptionMethods.length][];
            for (int j = 0; j < interceptionMethods.length; j++) {
                InterceptionMethod interceptionMethod =
                    interceptionMethods[j];
                methodNames[j] = new String[] {
                    interceptionMethod.getClassName(),
                    interceptionMethod.getMethodName(),
                    interceptionMethod.getMethodSignature()
                };
            }
        }

        short id;
        // Type 1 is kept for every interceptor that is not BuiltInInterceptor.
        int interceptorType = 1;

        if (interceptor instanceof BuiltInInterceptor) {
            BuiltInInterceptor builtInInterceptor = (BuiltInInterceptor) interceptor;
            id = builtInInterceptor.getId();
                interceptorType = builtInInterceptor.getInterceptionType();
        } else {
            // Interceptors that are not built-in must already have an ID in interceptorToId, assigned
            // when they were registered; otherwise the unboxing here throws a
            // NullPointerException.
            id = ((Integer) interceptorToId.get(interceptor)).shortValue();
        }
        String interceptionDescription =
            interceptor.getInterceptionDescription();
        // Built-in interceptors are configured with the name native code returns, after their
        // methods have been registered.
        String interceptorName = registerAnnotationMethods(methodNames, id,
            interceptorType, interceptionDescription);
        // Built-in interceptors are given the name the native side returns for them.
        if (interceptor instanceof BuiltInInterceptor) {
            ((BuiltInInterceptor) interceptor)
                .configure(interceptorName);
        }
    }

    private static void initTiming() {
        // warm up the filter enter/exit calls
        for (int i = 0; i < 10; i++) {
            InstrumentationCallee.__zendeno_filter_enterMethod(
                (short) 1, (short) 0, (short) 0);
            InstrumentationCallee.__zendeno_filter_exitMethod((short) 0,
                (short) 0);
        }
    }

    public static boolean executeMain(Class mainClass, String[] args) {
        // Returns false only when it has started its own main thread. Otherwise it notifies native
        // code and returns true: either a main thread already exists (JVMTI mode or a repeated
        // call) or creating the thread threw SecurityException.
        if (newMainThreadCreated) {
            agentMainThreadStarted();
            return true;
        }
        // Set before the thread starts, so any later call takes the native path.
        newMainThreadCreated = true;
        try {
            new MainThread(mainClass, args).start();
            return false;
        } catch (SecurityException e) {
            agentMainThreadStarted();
            return true;
        }
    }

    private static class MainThread extends Thread {
        private Class mainClass;
        private String[] args;

        public MainThread(Class mainClass, String[] args) {
            // Named "main" so the application thread carries the usual main-thread name.
            super("main");
            this.mainClass = mainClass;
            this.args = args;
        }

        public void run() {
            final Class[] mainParamClasses = new Class[] {
                String[].class
            };
            // The String[] is wrapped in an Object[] so invoke passes it as the single main
            // argument instead of spreading its elements.
            Object[] arguments = new Object[] { args };

            try {
                // make the main() method accessible for apps that define main() in
                // less accessible ways (e.g. public class in package visible scope)
                PrivilegedExceptionAction privesc =
                    new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            // getDeclaredMethod finds only a main declared on mainClass itself,
                            // not one inherited from a superclass.
                            Method method =
                                mainClass.getDeclaredMethod("main",
                                    mainParamClasses);
                            method.setAccessible(true);
                            return method;
                        }
                    };
                Method main = (Method) AccessController.doPrivileged(privesc);
                // Invoked with a null receiver, so main has to be static; exceptions thrown inside
                // main are unwrapped and their own stack traces printed.
                main.invoke(null, arguments);
            } catch (InvocationTargetException e) {
                e.getTargetException().printStackTrace();
            } catch (PrivilegedActionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static boolean checkEjb3(Class cls) {
        // The set is filled completely before it is assigned to the volatile field, so another
        // thread never sees a partly built set; at worst two threads each build one.
        if (ejbAnnotationClassNames == null) {
            Set names = new HashSet();
            names.add("javax.ejb.Stateful");
            names.add("javax.ejb.Stateless");
            names.add("javax.ejb.MessageDriven");
            names.add("javax.ejb.Singleton");
            ejbAnnotationClassNames = names;
        }

        // getAnnotations includes inherited annotations, and only the four EJB component
        // annotations above count.
        for (int i = 0; i < cls.getAnnotations().length; i++) {
            String className =
                cls.getAnnotations()[i].annotationType().getName();
            if (ejbAnnotationClassNames.contains(className))
                return true;
        }
        return false;
    }

    private static volatile Set ejbAnnotationClassNames;

    static int getComponentType(Class cls) {
        return getComponentType(cls, null);
    }

    static int getComponentType(Class cls, StringBuffer componentClassName) {
        // Interfaces are checked before the superclass. Implementing an interface that is or
        // extends HttpJspPage gives 2; one extending EJBObject or EJBLocalObject gives 3; one
        // extending EJBHome or EJBLocalHome gives 4; a direct HttpServlet superclass gives 1;
        // otherwise the superclass is checked recursively, and 0 means no match. Example: Foo
        // extends Base extends HttpServlet yields 1 on the second level.
        if (cls == null) return 0;
        if (cls.isInterface()) return 0;
        Class[] ifls = cls.getInterfaces();
        for (int i = 0; i < ifls.length; i++) {
            Class iface = ifls[i];
            if (interfaceIsOrExtends(iface, INTERFACE_JSP))
                return 2;
            else if (interfaceExtends(iface, INTERFACE_EJB_LOCAL_OBJECT) ||
                interfaceExtends(iface, INTERFACE_EJB_OBJECT)) {
                // The matching EJB interface's name is appended only for results 3 and 4.
                if (componentClassName != null)
                    componentClassName.append(iface.getName());
                return 3;
            } else if (interfaceExtends(iface, INTERFACE_EJB_LOCAL_HOME) ||
                interfaceExtends(iface, INTERFACE_EJB_HOME)) {
                if (componentClassName != null)
                    componentClassName.append(iface.getName());
                return 4;
            }
        }
        Class superClass = cls.getSuperclass();
        // Reached at java.lang.Object, whose superclass is null, ending the recursion with 0.
        if (superClass == null) return 0;
        if (superClass.getName().equals(CLASS_SERVLET))
            return 1;
        return getComponentType(superClass, componentClassName);
    }

    private static boolean interfaceIsOrExtends(Class iface,
        String interfaceName) {
        if (iface.getName().equals(interfaceName)) return true;
        // Walks the interface hierarchy depth-first together with interfaceExtends, stopping at
        // the first match.
        return interfaceExtends(iface, interfaceName);
    }

    private static boolean interfaceExtends(Class iface, String interfaceName) {
        Class[] ifls = iface.getInterfaces();
        for (int i = 0; i < ifls.length; i++)
            if (interfaceIsOrExtends(ifls[i], interfaceName))
                return true;
        return false;
    }

    public static void main(String[] args) {
        // Running this class directly only prints a notice and starts nothing.
        System.out.println("NOTE: The instructions for remote profiling have changed.");
        System.out.println("      Please see the help under remote sessions invocation table");
        System.out.println("      on how to proceed.");
    }

    private Agent() {
    }
}
