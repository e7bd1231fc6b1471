// Stand-in for the Velocity proxy (not the real Velocity): just the host's part FinExBans needs.
package standin;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls @Subscribe methods in registration order, on the firing thread; an EventTask is run and waited for. */
final class Events implements EventManager {

    private record Handler(Object listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object plugin, Object listener) {
        // The plugin argument is never used here; Velocity looks it up among the loaded plug-ins
        // and refuses an object that is not one.
        List<Method> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            List<Method> own = new ArrayList<>(List.of(c.getDeclaredMethods()));
            own.sort(Comparator.comparing(Method::getName));
            for (Method m : own) {
                if (!m.isAnnotationPresent(Subscribe.class) || m.getParameterCount() != 1) continue;
                if (!seen.add(m.getName() + m.getParameterTypes()[0].getName())) continue;
                m.setAccessible(true);
                found.add(m);
            }
        }
        for (Method m : found) handlers.add(new Handler(listener, m));
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        // Handlers run one after another on the calling thread, in registration order with each
        // class's methods sorted by name, and the returned future is already complete; Velocity
        // orders handlers by their post order and runs them on its own event threads, completing
        // the future later.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                Object back = h.method().invoke(h.listener(), event);
                // The task runs inline before the next handler is called; Velocity runs an async
                // EventTask on another thread and carries on with the event once it finishes.
                if (back instanceof EventTask task) task.run();
            } catch (InvocationTargetException e) {
                failed(h, event, e.getCause());
            } catch (Throwable e) {
                failed(h, event, e);
            }
        }
        return CompletableFuture.completedFuture(event);
    }

    private static void failed(Handler h, Object event, Throwable e) {
        System.err.println("[standin] " + h.listener().getClass().getName() + "." + h.method().getName()
            + " failed on " + event.getClass().getSimpleName() + ":");
        e.printStackTrace();
    }
}
