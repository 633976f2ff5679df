/*
 * Abstract base for creating objects from a Class: subclasses implement create, and
 * checkInstantiable lets them reject a class whose modifiers mark it as an interface or as
 * abstract before they try to construct it.
 */
package app.di;

import java.lang.reflect.Modifier;

public abstract class InstanceFactory {

    public static void checkInstantiable(Class cls) {
        int modifiers = cls.getModifiers();
        // Interfaces also carry the abstract modifier, so this test must come first or interfaces
        // would get the abstract-class message.
        if (Modifier.isInterface(modifiers)) {
            throw new UnsupportedOperationException(android.support.v4.media.StringConcat.builder("Interface can't be instantiated! Interface name: ")
                    .append(cls.getName()).toString());
        } else if (Modifier.isAbstract(modifiers)) {
            throw new UnsupportedOperationException(android.support.v4.media.StringConcat.builder("Abstract class can't be instantiated! Class name: ")
                    .append(cls.getName()).toString());
        }
    }

    public abstract Object create(Class cls);
}
