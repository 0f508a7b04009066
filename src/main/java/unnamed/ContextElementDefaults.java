/*
 * The get, minusKey and plus that a single context element shares with every other: an element
 * is the context holding only itself. Contexts of several elements are kept as an ordered list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ContextElementDefaults {
    // The context without elements, left when an element's own key is removed.
    public static final ExecutionContext EMPTY = new Elements(new ArrayList<>());

    private ContextElementDefaults() {
    }

    public static ContextElement get(ContextElement element, ContextKey key) {
        return element.getKey() == key ? element : null;
    }

    public static ExecutionContext minusKey(ContextElement element, ContextKey key) {
        return element.getKey() == key ? EMPTY : element;
    }

    // The elements of context replace those of left under the same key and come after the rest.
    public static ExecutionContext plus(ExecutionContext left, ExecutionContext context) {
        List<ContextElement> elements = new ArrayList<>();
        left.fold(elements, ContextElementDefaults::add);
        context.fold(elements, ContextElementDefaults::add);
        return of(elements);
    }

    private static Object add(Object list, Object element) {
        @SuppressWarnings("unchecked")
        List<ContextElement> elements = (List<ContextElement>) list;
        ContextKey key = ((ContextElement) element).getKey();
        elements.removeIf(old -> old.getKey() == key);
        elements.add((ContextElement) element);
        return elements;
    }

    private static ExecutionContext of(List<ContextElement> elements) {
        if (elements.isEmpty()) {
            return EMPTY;
        }
        return elements.size() == 1 ? elements.get(0) : new Elements(elements);
    }

    private static final class Elements implements ExecutionContext {
        private final List<ContextElement> elements;

        Elements(List<ContextElement> elements) {
            this.elements = elements;
        }

        @Override
        public ContextElement get(ContextKey key) {
            for (ContextElement element : elements) {
                if (element.getKey() == key) {
                    return element;
                }
            }
            return null;
        }

        @Override
        public Object fold(Object initial, BinaryFunction operation) {
            Object result = initial;
            for (ContextElement element : elements) {
                result = operation.apply(result, element);
            }
            return result;
        }

        @Override
        public ExecutionContext plus(ExecutionContext context) {
            return ContextElementDefaults.plus(this, context);
        }

        @Override
        public ExecutionContext minusKey(ContextKey key) {
            List<ContextElement> rest = new ArrayList<>(elements);
            rest.removeIf(element -> element.getKey() == key);
            return of(rest);
        }
    }
}
