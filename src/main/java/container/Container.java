package container;

import java.util.Map;

/** The components of an app, by class. */
public class Container {
    private final Map<Class<?>, Object> components;

    public Container(Map<Class<?>, Object> components) {
        this.components = components;
    }

    public Object get(Class<?> type) {
        return components.get(type);
    }
}
