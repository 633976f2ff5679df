/*
 * Contract for a startup component: getDependencies names initializer classes that must run first,
 * then create builds the value from a context.
 */
package app.startup;

import android.content.Context;

import java.util.List;

public interface Initializer<T> {

    T create(Context context);

    List<Class<? extends Initializer<?>>> getDependencies();
}
