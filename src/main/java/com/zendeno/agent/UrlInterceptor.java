/*
 * Intercepts servlet service and JSP _jspService calls to label web requests. On enter, for
 * receivers whose component type is 1 or 2, it reads the request URI and query by reflection and
 * either keeps only the configured query parameters or asks a resolver. It then opens an
 * annotation named after the URL for the outermost request on the thread, and for type 2 it also
 * registers the servlet path as the class's display name. Two per-thread stacks track nesting, so
 * exit, whether normal or exceptional, closes the annotation only when the outermost call returns.
 */
package com.zendeno.agent;

import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.api.agent.Controller.HTTPRequestResolver;
import com.zendeno.api.agent.interceptor.InterceptionMethod;
import com.zendeno.api.agent.interceptor.ThreadLocalStack;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class UrlInterceptor extends BuiltInInterceptor {

    public static final String SERVLET_METHOD = "service";

    /**
     * Method names are paired with JVM descriptors; both take an HttpServletRequest and an
     * HttpServletResponse and return void.
     */
    public static final String SERVLET_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    public static final String JSP_METHOD = "_jspService";

    public static final String JSP_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    /**
     * Per-thread nesting of intercepted calls while URL recording is on: the outermost entry is a
     * Long annotation handle, nested entries are the URL string, and an empty string stands for a
     * request whose URL could not be found.
     */
    private ThreadLocalStack urlStack = new ThreadLocalStack();

    /**
     * Per-thread depth of type 2 calls; only emptiness matters, so null is pushed.
     */
    private ThreadLocalStack servletStack = new ThreadLocalStack();

    private String[] retainedParameters;
    
    private boolean urlRetentionEnabled;

    /**
     * Shared by all instances; when set, it replaces retainedQuery in building the displayed URL.
     */
    private static HTTPRequestResolver requestResolver;

    public static void setResolver(HTTPRequestResolver resolver) {
        requestResolver = resolver;
    }

    public short getId() {
        return -4;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{new InterceptionMethod(SERVLET_METHOD, SERVLET_SIGNATURE), new InterceptionMethod(JSP_METHOD, JSP_SIGNATURE)};
    }

    public int getInterceptionType() {
        return 2;
    }

    public void configure(String retainedParams) {
        if (retainedParams != null) {
            StringTokenizer st = new StringTokenizer(retainedParams, ",");
            ArrayList params = new ArrayList();
            while (st.hasMoreTokens()) {
                // Each name gets a trailing = so a match covers the whole name: "id, page" becomes
                // id= and page=, and a token idx=3 does not match id=.
                params.add(st.nextToken().trim() + "=");
            }
            retainedParameters = (String[]) params.toArray(new String[params.size()]);
            // Any non-null string turns URL recording on, even one with no tokens, which leaves
            // the list empty and drops the whole query.
            urlRetentionEnabled = true;
        }
        else {
            urlRetentionEnabled = false;
        }
    }

    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
        if (_this == null) {
            return;
        }
        int id = Agent.getComponentType(_this.getClass());
        if (id == 1 || id == 2) {
            try {
                //HttpServletRequest is the first parameter
                final Object httpServletRequest = params[0];
                if (httpServletRequest != null) {
                    if (urlRetentionEnabled) {
                    	String displayURL;
                    	try {
	                    	final Method methods[] = new Method[2]; 
	                    	// The two methods are resolved on the request's runtime class by
	                    	// reflection, inside doPrivileged because setAccessible is called.
	                    	AccessController.doPrivileged(new PrivilegedExceptionAction() {
								public Object run() throws NoSuchMethodException {
							        methods[0] = httpServletRequest.getClass().getMethod("getRequestURI", BuiltInInterceptor.NO_PARAMETER_TYPES);
							        methods[0].setAccessible(true);
							        methods[1] = httpServletRequest.getClass().getMethod("getQueryString", BuiltInInterceptor.NO_PARAMETER_TYPES);
							        methods[1].setAccessible(true);
									return null;
								}
	                    	});
    						String requestURI = (String)methods[0].invoke(httpServletRequest, NO_ARGUMENTS);
							String query = (String)methods[1].invoke(httpServletRequest, NO_ARGUMENTS);
                            if (requestResolver == null) {
                                displayURL = requestURI + retainedQuery(query);
                            }
                            else {
                                displayURL = requestResolver.getSignificantPart(requestURI, query);
                            }
						}
						catch (Throwable t) {
							displayURL = null;
						}

                        // A push happens even for an unknown URL, which keeps pushes balanced with
                        // the pops in exitRequest.
                        if (displayURL == null) {
                            //no URL could be determined
                            //ignore this web transaction
                            urlStack.push("");
                        }
                        else {
                            // Only the outermost call on the thread opens an annotation, labelled
                            // URL: followed by the display URL; nested calls push the string, so
                            // exit knows not to close anything for them.
                            if (urlStack.isEmpty()) {
                                long handle = AnnotationHandler.enterAnnotationMethod("URL: " + displayURL);
                                urlStack.push(new Long(handle));
                            }
                            else {
                                urlStack.push(displayURL);
                            }
                        }
                    }
                    if (id == 2) {
                        // The servlet path is looked up only for the outermost type 2 call on the
                        // thread, and failures are ignored.
                        if (servletStack.isEmpty()) {
                        	try {
								Method method = (Method)AccessController.doPrivileged(new PrivilegedExceptionAction() {
									public Object run() throws NoSuchMethodException {
								        Method method = httpServletRequest.getClass().getMethod("getServletPath", BuiltInInterceptor.NO_PARAMETER_TYPES);
								        method.setAccessible(true);
										return method;
									}
		                    	});
								String servletPath = (String)method.invoke(httpServletRequest, NO_ARGUMENTS);
								if (servletPath != null) {
									Agent.registerDisplayName(_this.getClass().getName(), servletPath, 2);
								}
                        	}
                        	catch (Throwable t) {
                        	}
                        }
                        // Pushed for every type 2 request, so the stack depth matches the number
                        // of open calls.
                        servletStack.push(null);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the tokens of query that start with a retained name: with id= and page= retained,
     * id=5&x=1&page=2 gives ?id=5&page=2, and a query that keeps nothing gives an empty string.
     */
    private String retainedQuery(String query) {
        if (query == null || retainedParameters == null || retainedParameters.length == 0) {
            return "";
        }
        StringTokenizer st = new StringTokenizer(query, "&");
        StringBuffer buffer = new StringBuffer();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            for (int i = 0; i < retainedParameters.length; ++i) {
                if (token.startsWith(retainedParameters[i])) {
                    if (buffer.length() > 0) {
                        buffer.append('&');
                    }
                    buffer.append(token);
                    break;
                }
            }
        }
        String retainedPart = buffer.toString();
        if (retainedPart.length() == 0) {
            return "";
        }
        return "?" + retainedPart;
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {

        if (_this == null) {
            return;
        }
        exitRequest(_this);
    }

    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
        if (_this == null) {
            return;
        }
        exitRequest(_this);
    }

    /**
     * Mirrors interceptionEnter: an annotation is closed only when the pop empties the stack and
     * the popped entry is a handle; a nested String, or an empty string for an unknown URL, closes
     * nothing.
     */
    private void exitRequest(Object _this) {
        int id = Agent.getComponentType(_this.getClass());
        if (id == 1 || id == 2) {
            if (urlRetentionEnabled) {
                if (!urlStack.isEmpty()) {
                    Object popped = urlStack.pop();
                    if (urlStack.isEmpty()) {
                        if (popped instanceof Long) {
                            AnnotationHandler.exitAnnotationMethod(((Long)popped).longValue());
                        }
                    }
                }
            }
            if (id == 2) {
                if (!servletStack.isEmpty()) {
                    servletStack.pop();
                }
            }
        }
    }

    public void updateConfig(ConfigElement session) throws IOException {
        Vector annotations = ElementUtils.getChild(session, "annotations").getChildren();
        for (int i = 0; i < annotations.size(); ++i) {
            ConfigElement annotation = (ConfigElement)annotations.get(i);
            // The first annotation whose type attribute is "4" decides, and its enabled attribute
            // defaults to true; without such an entry the current setting stays.
            if (annotation.getAttribute("type").equals(String.valueOf(4))) {
                urlRetentionEnabled = annotation.getBooleanAttribute("enabled", Boolean.TRUE.toString(), Boolean.FALSE.toString(), true);
                break;
            }
        }
        if (urlRetentionEnabled) {
            String urlRetainedParameters = session.getAttribute("urlRetainedParameters");
            // A missing attribute keeps the previously configured parameter list, and when
            // recording is disabled configure is not called at all.
            if (urlRetainedParameters != null) {
                configure(urlRetainedParameters.trim());
            }
        }
    }
}
