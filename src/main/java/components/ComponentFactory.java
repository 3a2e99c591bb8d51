package components;

import container.Container;

/** Builds a component from the container. */
public interface ComponentFactory {
    Object create(Container container);
}
