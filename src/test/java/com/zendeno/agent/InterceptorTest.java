/*
 * Tests of the interceptor layer. Some tests launch Main in a separate JVM with a custom
 * InterceptorProvider and read the snapshot. Others call the InstrumentationCallee and LockManager
 * hooks directly in the test JVM and check the engine calls that Run.calls collects or the
 * payloads in Run.snapshot. The nested classes are fixtures: payload-recording interceptors,
 * classes of each component type and a request with fixed URL parts.
 */
package com.zendeno.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.interceptor.InterceptionMethod;
import com.zendeno.api.agent.interceptor.Interceptor;
import com.zendeno.api.agent.interceptor.InterceptorProvider;
import com.zendeno.api.agent.interceptor.PayloadInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.EJBLocalObject;
import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.HttpJspPage;

import org.junit.Test;

public class InterceptorTest {

    static final String SERVLET = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    /**
     * Named by the zendeno.interceptorProvider property. The order Timed, Own, Bare decides the
     * IDs the agent hands out: 1 for Timed and 2 for Bare, while Own keeps its own 100.
     */
    public static class Providers implements InterceptorProvider {
        public Interceptor[] getInterceptors() {
            return new Interceptor[] {new Timed(), new Own(), new Bare()};
        }
    }

    /** Records a payload per call, described by its first parameter. */
    public static class Timed extends Interceptor {
        public InterceptionMethod[] getInterceptionMethods() {
            return new InterceptionMethod[] {new InterceptionMethod("app.Service", "call", "(Ljava/lang/String;)V")};
        }
        public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object[] params) {
            // The payload type is this interceptor's agent ID, 1 here. The description comes from
            // the first parameter, giving "description=called with x" in the test.
            createPayloadInfo(_this).setDescription("called with " + params[0]);
        }
        public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
            // getPayloadInfo removes the payload that enter stored for the same _this on this
            // thread, so each enter is matched by one exit.
            PayloadInfo payloadInfo = getPayloadInfo(_this);
            payloadInfo.calculateTime();
            payloadInfo.addToCallTree(true, false);
        }
        public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
        }
    }

    /** Records its payloads without a description. */
    public static class Bare extends Timed {
        /**
         * Bare reuses Timed's exit, so its payload is timed the same way but its description stays
         * empty.
         */
        public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object[] params) {
            createPayloadInfo(_this);
        }
    }

    public static class Own extends ClassInterceptor {
        /**
         * The fixed ID 100 appears in this interceptor's engine registration in place of an
         * agent-assigned one.
         */
        public short getId() {
            return 100;
        }
    }

    static class Page extends HttpServlet {
    }

    static class Jsp implements HttpJspPage {
    }

    /**
     * Bean reaches EJBLocalObject only through this interface, so it gets component type 3 and
     * this interface's name is reported. DirectBean, which implements EJBLocalObject directly,
     * gets 0.
     */
    interface Local extends EJBLocalObject {
    }

    static class Bean implements Local {
    }

    static class DirectBean implements EJBLocalObject {
    }

    /**
     * Passed to the URL interceptor as the first servlet parameter. Its query mixes a parameter to
     * keep, one to drop and one that only shares the kept name as a prefix.
     */
    public static class Request {
        public String getRequestURI() {
            return "/shop";
        }
        public String getQueryString() {
            return "a=1&kept=1&keptx=2";
        }
        public String getServletPath() {
            return "/servlet";
        }
    }

    @Test
    public void builtInInterceptorsAreRegisteredWithTheEngine() throws Exception {
        // The servlet entries carry a null class name, leaving the choice of classes to the
        // engine; the last two registrations come with no method list, under -5 and 0.
        Run.assertInOrder(Run.snapshot(false),
            "registerAnnotationMethods [[javax.jms.MessageListener, onMessage, (Ljavax/jms/Message;)V], [javax.jms.MessageProducer, send, (Ljavax/jms/Message;)V]] -2 1 null",
            "registerAnnotationMethods [[java.sql.Statement, execute, (Ljava/lang/String;)Z], ",
            "registerAnnotationMethods [[javax.naming.Context, lookup, (Ljava/lang/String;)Ljava/lang/Object;]] -3 1 null",
            "registerAnnotationMethods [[null, service, " + SERVLET + "], [null, _jspService, " + SERVLET + "]] -4 2 null",
            "registerAnnotationMethods null -5 1 null", "registerAnnotationMethods null 0 0 null");
    }

    @Test
    public void providedInterceptorsGetIdsAndRecordPayloads() throws Exception {
        File snapshot = Run.temp(".txt");
        String output = Run.launch(new String[0], new String[] {"-Dzendeno.interceptorProvider=com.zendeno.agent.InterceptorTest$Providers"},
            "com.zendeno.agent.Main", "hook", "1,2", snapshot.getPath());
        assertTrue(output, output.contains("ZendeNo> Registering interceptor com.zendeno.agent.InterceptorTest$Own"));
        List<String> lines = Run.lines(snapshot);
        String methods = "registerAnnotationMethods [[app.Service, call, (Ljava/lang/String;)V]] ";
        // Registrations follow the provider's order: Timed as 1, Own as 100 and Bare as 2.
        Run.assertInOrder(lines, methods + "1 1 null", "registerAnnotationMethods null 100 1 null", methods + "2 1 null");
        // The last two snapshot lines are the payloads of Timed and Bare, from one call each.
        assertTrue(lines.toString(), lines.get(lines.size() - 2).matches("payload type=1 description=called with x count=1 time=\\d+"));
        assertTrue(lines.toString(), lines.get(lines.size() - 1).matches("payload type=2 description= count=1 time=\\d+"));
    }

    @Test
    public void missingProviderIsReportedAndTheAgentGoesOn() throws Exception {
        String output = Run.launch(new String[0], new String[] {"-Dzendeno.interceptorProvider=no.Such"}, "com.zendeno.agent.Main");
        assertTrue(output, output.contains("ZendeNo> Error: could not register custom interceptors"));
        // A provider class that cannot be loaded is reported, and Main still goes on to print its
        // output.
        assertTrue(output, output.contains("main on main"));
    }

    /**
     * Imitates an instrumented method. It enters hook id with param as the only parameter, sleeps
     * millis so the call has a measurable time, then exits with a null throwable.
     */
    static void call(int id, Object _this, Object param, long millis) throws Exception {
        InstrumentationCallee.__zendeno_annotationEnterMethod(id, "C", "m", "()V", _this, new Object[] {param});
        Thread.sleep(millis);
        InstrumentationCallee.__zendeno_annotationExitMethod(null, id, "C", "m", "()V", _this);
    }

    @Test
    public void jdbcJmsAndJndiCallsBecomeTimedPayloads() throws Exception {
        // Two identical statements merge into one payload with count=2.
        call(-1, "statement", "SELECT 1", 5);
        call(-1, "statement", "SELECT 1", 5);
        call(-2, "producer", "message 0", 0);
        // Only the call made while this resolver is registered gets the resolved description.
        Controller.registerJMSResolver(message -> "resolved " + message);
        call(-2, "producer", "message 1", 0);
        Controller.registerJMSResolver(null);
        call(-3, "context", "java:comp/env/jdbc/db", 0);
        List<String> payloads = Run.snapshot(true);
        String sql = payloads.stream().filter(line -> line.startsWith("payload type=-1 description=SELECT 1 count=2 time=")).findFirst().get();
        // Two 5 ms sleeps add up to at least 10 ms, which is 10000000 in the nanoseconds the
        // payload time is given in.
        assertTrue(sql, Long.parseLong(sql.substring(sql.lastIndexOf('=') + 1)) >= 10000000L);
        for (String payload : new String[] {"type=-2 description=message 0 count=1", "type=-2 description=resolved message 1 count=1", "type=-3 description=java:comp/env/jdbc/db count=1"}) {
            assertTrue(payloads.toString(), payloads.stream().anyMatch(line -> line.startsWith("payload " + payload + " time=")));
        }
    }

    @Test
    public void threadsExceptionalMethodsAndClassDescriptionsReachTheEngine() throws Exception {
        Thread thread = new Thread("old");
        List<String> calls = Run.calls(() -> {
            thread.setName("renamed");
            // Exiting Thread.setName through hook -6 reports the thread with its new name to the
            // engine.
            InstrumentationCallee.__zendeno_annotationExitMethod(null, -6, "java.lang.Thread", "setName", "(Ljava/lang/String;)V", thread);
            call(-8, null, null, 0);
            InstrumentationCallee.__zendeno_annotationEnterMethod(-8, "C", "m", "()V", null, null);
            // A normal exit and an exit with a throwable each yield an enterExceptionalMethod and
            // exitExceptionalMethod pair.
            InstrumentationCallee.__zendeno_annotationExitMethod(new RuntimeException(), -8, "C", "m", "()V", null);
            // For hook -5, the _this argument becomes the description of a type -5 payload with
            // time 0.
            InstrumentationCallee.__zendeno_annotationEnterMethod(-5, "C", "m", "()V", "class description", null);
        });
        assertTrue(calls.get(0), calls.get(0).startsWith("setThreadName Thread[renamed,") && calls.get(0).endsWith(" renamed"));
        assertEquals(List.of("enterExceptionalMethod", "exitExceptionalMethod", "enterExceptionalMethod", "exitExceptionalMethod"), calls.subList(1, 5));
        assertTrue(Run.snapshot(true).contains("payload type=-5 description=class description count=1 time=0"));
    }

    @Test
    public void servletRequestsOpenOneUrlAnnotationWithRetainedParameters() throws Exception {
        UrlInterceptor interceptor = (UrlInterceptor) Agent.getInterceptor(-4);
        Page page = new Page();
        // Only parameters named exactly kept or other are retained, so a=1&kept=1&keptx=2 becomes
        // ?kept=1.
        interceptor.configure("kept, other");
        List<String> calls = Run.calls(() -> {
            InstrumentationCallee.__zendeno_annotationEnterMethod(-4, "Page", "service", SERVLET, page, new Object[] {new Request(), null});
            // This inner call on the same page opens no second annotation; the test expects four
            // engine calls in all.
            call(-4, page, new Request(), 0);
            InstrumentationCallee.__zendeno_annotationExitMethod(null, -4, "Page", "service", SERVLET, page);
            // The resolver's return value becomes the text after "URL:".
            Controller.registerHTTPRequestResolver((url, query) -> "resolved " + url);
            call(-4, page, new Request(), 0);
            Controller.registerHTTPRequestResolver(null);
            interceptor.configure(null);
            call(-4, page, new Request(), 0);
        });
        assertEquals(4, calls.size());
        assertEquals("enterAnnotationMethod URL: /shop?kept=1", calls.get(0));
        assertTrue(calls.get(1).startsWith("exitAnnotationMethod "));
        assertEquals("enterAnnotationMethod URL: resolved /shop", calls.get(2));
    }

    @Test
    public void componentTypes() {
        StringBuffer name = new StringBuffer();
        assertEquals(1, Agent.getComponentType(Page.class));
        assertEquals(2, Agent.getComponentType(Jsp.class));
        assertEquals(3, Agent.getComponentType(Bean.class, name));
        assertEquals(Local.class.getName(), name.toString());
        assertEquals(0, Agent.getComponentType(DirectBean.class));
    }

    @Test
    public void hooksReachTheEngineWhileTheirRecordingIsOn() throws Exception {
        // The sync object of a lock still held by a finished thread, so parking on it reports that
        // thread as the owner.
        Object sync = field(ReentrantLock.class, "sync").get(owned());
        List<String> calls = Run.calls(() -> {
            // Before recording starts this hook reaches no engine call; the first recorded line
            // comes from the next enterMethod.
            InstrumentationCallee.__zendeno_enterMethod((short) -1, (short) 3, (short) 0);
            Controller.startCPURecording(true);
            // The two shorts combine as the second times 65536 plus the unsigned first: 3 × 65536
            // + 65535 = 262143. By the same rule, enterConstructor(2, 3) gives 196610 and
            // netIOMethod(1, 1) gives 65537.
            InstrumentationCallee.__zendeno_enterMethod((short) -1, (short) 3, (short) 7);
            InstrumentationCallee.__zendeno_enterConstructor((short) 2, (short) 3, (short) 0);
            InstrumentationCallee.__zendeno_linenumber_hint((short) 12);
            InstrumentationCallee.__zendeno_exceptionHandlerMethod((short) 2, (short) 3);
            InstrumentationCallee.__zendeno_exitMethod((short) -1, (short) 3);
            // An int[2][3] is reported as its two int[] rows and then the outer int[][].
            InstrumentationCallee.registerArrayAllocation(new int[2][3], 2);
            Controller.stopCPURecording();
            Controller.stopAllocRecording();
            // With CPU and allocation recording stopped, this exit and the allocation below reach
            // no engine call, while netIOMethod still does.
            InstrumentationCallee.__zendeno_exitMethod((short) -1, (short) 3);
            InstrumentationCallee.registerAllocation("off");
            InstrumentationCallee.__zendeno_netIOMethod((short) 1, (short) 1);
            InstrumentationCallee.__zendeno_registerClass(Page.class);
            // Registering the same class twice reports its component type once.
            InstrumentationCallee.__zendeno_registerClass(Page.class);
            LockManager.__zendeno_sleep(1);
            LockManager.__zendeno_parkEnter(sync);
            LockManager.__zendeno_parkEnter(new Object());
        });
        assertEquals(List.of("enterMethod 262143 7 false", "enterMethod 196610 0 true", "lineNumberHint 12", "exceptionHandlerMethod 196610",
            "exitMethod 262143", "registerAllocation class [I", "registerAllocation class [I", "registerAllocation class [[I", "netIOMethod 65537",
            "registerComponentType " + Page.class.getName() + " 1"), calls.subList(0, 10));
        assertTrue(calls.get(10).startsWith("handleSleep Thread[main,") && calls.get(10).endsWith(" true"));
        // Parking on the lock's sync names main as the waiter and owner as the holder; parking on
        // a plain object is reported as a wait.
        assertTrue(calls.get(12), calls.get(12).matches("registerContendedEnter Thread\\[main,.* Thread\\[owner,.*"));
        assertTrue(calls.get(13), calls.get(13).startsWith("registerWait Thread[main,"));
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The owner thread locks and ends without unlocking, and a ReentrantLock stays owned by that
     * thread after it finishes.
     */
    static ReentrantLock owned() throws Exception {
        ReentrantLock lock = new ReentrantLock();
        Thread owner = new Thread(lock::lock, "owner");
        owner.start();
        owner.join();
        return lock;
    }
}
