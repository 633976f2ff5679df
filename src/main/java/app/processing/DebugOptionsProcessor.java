/*
 * Annotation processor that declares the debug and verify options to the compiler but claims no
 * annotations, since process always returns false and leaves them to other processors.
 */
package app.processing;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedOptions;
import javax.lang.model.element.TypeElement;

/**
 * Annotation processor that accepts the "debug" and "verify" options.
 */
@SupportedOptions({"debug", "verify"})
public final class DebugOptionsProcessor extends AbstractProcessor
{
    public DebugOptionsProcessor()
    {
        // The created collections are not kept
        Collections.synchronizedList(new ArrayList<String>());
        HashMultimap.create();
    }

    @Override
    public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv)
    {
        // It holds no state, so every round passes without effect.
        return false;
    }
}
