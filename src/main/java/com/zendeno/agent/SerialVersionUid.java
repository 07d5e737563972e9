/*
 * Computes the default serialVersionUID of a class by calling ObjectStreamClass's private
 * computeDefaultSUID through reflection.
 */
package com.zendeno.agent;

import java.io.ObjectStreamClass;
import java.lang.reflect.Method;

class SerialVersionUid {

    /**
     * The serialVersionUID that serialization computes for a class that declares none.
     */
    static long computeDefault(Class cl) {
        try {
            // setAccessible is needed because the method is private; any failure in the lookup,
            // the access or the call is rethrown as InternalError carrying the cause's text.
            Method method = ObjectStreamClass.class.getDeclaredMethod("computeDefaultSUID", new Class[] {Class.class});
            method.setAccessible(true);
            return ((Long) method.invoke(null, new Object[] {cl})).longValue();
        } catch (Exception e) {
            throw new InternalError(e.toString());
        }
    }
}
