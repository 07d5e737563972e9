package javax.ejb;

/** Test data: an interface of that name, as EJB containers have it. */
public interface EJBLocalObject {
}
