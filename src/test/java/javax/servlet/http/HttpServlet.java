package javax.servlet.http;

/** Test data: a class of that name, as servlet containers have it. */
public class HttpServlet {
}
