/*
 * Replaces Robolectric's class-loading configuration with one that also acquires classes whose
 * names start with "sun.bob.", so the sandbox loads them next to its own Android classes. For each
 * test method the runner first builds the stock configuration. TabBarConfiguration then copies all
 * nine of its settings by reflection and changes only shouldAcquire. Every other loading decision
 * stays with the parent class.
 */
package com.dratavel.truthordare;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric never loads classes of "sun." packages into its sandbox, but the tab bar's package
 * is sun.bob.tabbar: this runner lets the sandbox load that package, so the tab bar is a View of
 * the sandbox's Android classes.
 */
public class GameTestRunner extends RobolectricTestRunner {

    public GameTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Wraps the configuration the parent runner would have used for this method, so the lists
        // it built for the method are kept unchanged.
        return new TabBarConfiguration(super.createClassLoaderConfig(method));
    }

    private static class TabBarConfiguration extends InstrumentationConfiguration {
        @SuppressWarnings("unchecked")
        TabBarConfiguration(InstrumentationConfiguration c) {
            // The private fields are read by their declared names and passed in the superclass
            // constructor's order; if a field of that name is not found, get throws and no
            // configuration is built.
            super((Map<String, String>) get(c, "classNameTranslations"), (Collection) get(c, "interceptedMethods"),
                    (Collection<String>) get(c, "instrumentedPackages"), (Collection<String>) get(c, "instrumentedClasses"),
                    (Collection<String>) get(c, "classesToNotAcquire"), (Collection<String>) get(c, "packagesToNotAcquire"),
                    (Collection<String>) get(c, "classesToNotInstrument"), (Collection<String>) get(c, "packagesToNotInstrument"),
                    (String) get(c, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            // The prefix is accepted before the parent's rules are asked, so a "sun.bob." class is
            // acquired whatever those rules say.
            return name.startsWith("sun.bob.") || super.shouldAcquire(name);
        }

        private static Object get(InstrumentationConfiguration c, String name) {
            try {
                // The field is looked up on InstrumentationConfiguration itself, because the
                // values sit in the parent's private fields, not in this subclass.
                Field field = InstrumentationConfiguration.class.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(c);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
