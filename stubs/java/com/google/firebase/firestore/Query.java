// Stand-in for Cloud Firestore's Query (com.google.firebase:firebase-firestore is not served here).
// Filters, ordering and limits follow Firestore: values compare by Firestore's type order, numbers as
// numbers whatever their Java type; a document lacking a filtered or ordered field is left out; without
// orderBy the results come by an inequality field, then by document id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final class Filter {
        final String field;
        final String op;
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        boolean inequality() {
            return op.equals(">") || op.equals(">=") || op.equals("<=");
        }

        boolean matches(Object fieldValue) {
            switch (op) {
                case "==":
                    return Values.compare(fieldValue, value) == 0;
                case "array-contains":
                    if (fieldValue instanceof List) {
                        for (Object element : (List<?>) fieldValue) {
                            if (Values.compare(element, value) == 0) {
                                return true;
                            }
                        }
                    }
                    return false;
                case "in":
                    for (Object candidate : (List<?>) value) {
                        if (Values.compare(fieldValue, candidate) == 0) {
                            return true;
                        }
                    }
                    return false;
                default:
                    if (Values.typeOrder(fieldValue) != Values.typeOrder(value)) {
                        return false;
                    }
                    int c = Values.compare(fieldValue, value);
                    switch (op) {
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        default:
                            return c <= 0;
                    }
            }
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Filter> filters, List<Order> orders, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query where(String field, String op, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, op, Values.serialize(value)));
        return new Query(firestore, path, more, orders, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        // An empty list is accepted here and matches nothing, unlike Firestore, which throws
        // IllegalArgumentException for an empty in list.
        return where(field, "in", values);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(field, direction));
        return new Query(firestore, path, filters, more, limit);
    }

    public Query limit(long limit) {
        // Any value is taken. A negative one means no limit and zero gives no documents, whereas
        // Firestore throws IllegalArgumentException for a limit that is not positive.
        return new Query(firestore, path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        // Always answers from the in-memory store and never fails, while Firestore's get() may go
        // to the server and can fail when it is unreachable.
        return firestore.task(new QuerySnapshot(run()), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(null, this, listener);
    }

    List<DocumentSnapshot> run() {
        List<Order> sort = new ArrayList<>(orders);
        if (sort.isEmpty()) {
            for (Filter filter : filters) {
                if (filter.inequality()) {
                    sort.add(new Order(filter.field, Direction.ASCENDING));
                    break;
                }
            }
        }
        List<DocumentSnapshot> result = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.entrySet()) {
                String documentPath = entry.getKey();
                int slash = documentPath.lastIndexOf('/');
                if (!documentPath.substring(0, slash).equals(path)) {
                    continue;
                }
                Map<String, Object> data = entry.getValue();
                boolean matches = true;
                for (Filter filter : filters) {
                    Object value = Values.get(data, filter.field);
                    if (value == Values.MISSING || !filter.matches(value)) {
                        matches = false;
                        break;
                    }
                }
                for (Order order : sort) {
                    if (Values.get(data, order.field) == Values.MISSING) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    result.add(new DocumentSnapshot(documentPath.substring(slash + 1), data));
                }
            }
        }
        boolean lastDescending = !sort.isEmpty() && sort.get(sort.size() - 1).direction == Direction.DESCENDING;
        Collections.sort(result, (a, b) -> {
            for (Order order : sort) {
                int c = Values.compare(Values.get(a.data, order.field), Values.get(b.data, order.field));
                if (c != 0) {
                    return order.direction == Direction.DESCENDING ? -c : c;
                }
            }
            int c = a.id.compareTo(b.id);
            return lastDescending ? -c : c;
        });
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }
}
