/*
 * Test doubles for the platform interfaces, made as dynamic proxies: each answers the methods it
 * is given by name, and the others with null, false, zero or an empty collection.
 */
package app.ixvatia.pulse.testing;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Interface doubles answered by method name. */
public final class Fakes {
    private Fakes() {
    }

    /**
     * {@code answers} alternates method names and answers; an answer is a constant, or a
     * {@code Function<Object[], Object>} of the call's arguments.
     */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Object... answers) {
        Map<String, Object> byName = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) byName.put((String) answers[i], answers[i + 1]);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (byName.containsKey(name)) {
                Object answer = byName.get(name);
                return answer instanceof Function<?, ?> f ? ((Function<Object[], Object>) f).apply(args) : answer;
            }
            return switch (name) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName() + " double";
                default -> empty(method.getReturnType(), proxy, type);
            };
        });
    }

    private static Object empty(Class<?> type, Object proxy, Class<?> self) {
        if (type == boolean.class) return false;
        if (type == int.class || type == long.class) return type == int.class ? (Object) 0 : (Object) 0L;
        if (type == Optional.class) return Optional.empty();
        if (Collection.class.isAssignableFrom(type)) return List.of();
        // Builders answer with themselves, so chained calls carry on.
        if (type.isAssignableFrom(self)) return proxy;
        return null;
    }

    /** Waits up to five seconds for work on another thread. */
    public static void await(BooleanSupplier done) {
        long until = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > until) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
