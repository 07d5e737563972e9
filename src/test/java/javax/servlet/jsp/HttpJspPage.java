package javax.servlet.jsp;

/** Test data: an interface of that name, as servlet containers have it. */
public interface HttpJspPage {
}
