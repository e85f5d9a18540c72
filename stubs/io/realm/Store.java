// Stand-in for Realm Java (io.realm): not a Realm class. The store behind one RealmConfiguration: tables of
// objects kept in memory and written to one JSON file in the app's files dir (with the schema version) at
// each committed transaction. A table holds dynamic rows (DynamicRealmObject) until a typed class reads or
// writes it; from then on it holds the typed objects themselves.
// A typed field's column name is its @RealmField name, else its Gson @SerializedName (the recovered models
// kept their stored names there), else the field name; queries may name a field by column or field name.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.annotations.Required;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class Store {
    private static final Map<String, Store> OPEN = new HashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();

    final RealmConfiguration config;
    final ReentrantLock lock = new ReentrantLock();
    final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    final HashMap<Long, Object> byRid = new HashMap<>();
    private final ThreadLocal<int[]> local = ThreadLocal.withInitial(() -> new int[1]);
    private long version;
    private long nextRid = 1;
    private String committed;
    private int openCount;
    private int txDepth;
    boolean closed;

    /** A column of a table: its type, the linked table or list element type, and whether it may hold null. */
    static final class Spec {
        String type;     // string int long short byte boolean float double date object list
        String target;   // linked table (object, list of objects)
        String element;  // element type of a list of values
        boolean required;
    }

    static final class Table {
        final String name;
        String primaryKey;
        final LinkedHashMap<String, Spec> fields = new LinkedHashMap<>();
        List<DynamicRealmObject> rows = new ArrayList<>();   // while dynamic
        Class<?> type;                                       // once typed
        List<RealmObject> objects;

        Table(String name) { this.name = name; }
    }

    /** The persisted fields of a model class. */
    static final class Meta {
        final String table;
        final LinkedHashMap<String, Field> columns = new LinkedHashMap<>();
        final Map<String, Field> byName = new HashMap<>();
        final LinkedHashMap<String, Spec> specs = new LinkedHashMap<>();
        String primaryKey;

        Meta(Class<?> c) {
            table = tableOf(c);
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) continue;
                    Spec s = specOf(f);
                    if (s == null) continue;
                    f.setAccessible(true);
                    String col = columnName(f);
                    if (columns.containsKey(col)) continue;
                    columns.put(col, f);
                    byName.put(f.getName(), f);
                    specs.put(col, s);
                    if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = col;
                }
            }
        }

        Field field(String name) {
            Field f = columns.get(name);
            if (f == null) f = byName.get(name);
            if (f == null) throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + table + "'.");
            return f;
        }

        Object pk(Object o) { return get(columns.get(primaryKey), o); }
    }

    static Meta meta(Class<?> c) { return METAS.computeIfAbsent(c, Meta::new); }

    // A linked class needs only its table name here: building its Meta inside computeIfAbsent would recurse.
    static String tableOf(Class<?> c) {
        RealmClass rc = c.getAnnotation(RealmClass.class);
        return rc != null && !rc.name().isEmpty() ? rc.name() : c.getSimpleName();
    }

    static String columnName(Field f) {
        RealmField rf = f.getAnnotation(RealmField.class);
        if (rf != null && !rf.name().isEmpty()) return rf.name();
        SerializedName sn = f.getAnnotation(SerializedName.class);
        return sn != null ? sn.value() : f.getName();
    }

    static String valueType(Class<?> c) {
        if (c == String.class) return "string";
        if (c == int.class || c == Integer.class) return "int";
        if (c == long.class || c == Long.class) return "long";
        if (c == short.class || c == Short.class) return "short";
        if (c == byte.class || c == Byte.class) return "byte";
        if (c == boolean.class || c == Boolean.class) return "boolean";
        if (c == float.class || c == Float.class) return "float";
        if (c == double.class || c == Double.class) return "double";
        if (c == Date.class) return "date";
        return null;
    }

    static Spec specOf(Field f) {
        Class<?> c = f.getType();
        Spec s = new Spec();
        if (RealmObject.class.isAssignableFrom(c)) {
            s.type = "object";
            s.target = tableOf(c);
        } else if (RealmList.class.isAssignableFrom(c)) {
            s.type = "list";
            Class<?> e = elementClass(f);
            if (RealmObject.class.isAssignableFrom(e)) s.target = tableOf(e);
            else if ((s.element = valueType(e)) == null) s.element = "string";
        } else if ((s.type = valueType(c)) == null) {
            return null;
        }
        s.required = c.isPrimitive() || f.isAnnotationPresent(Required.class);
        return s;
    }

    static Class<?> elementClass(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (a instanceof Class) return (Class<?>) a;
            if (a instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) a).getRawType();
        }
        return Object.class;
    }

    static Object defaultValue(String type) {
        switch (type) {
            case "string": return "";
            case "int": return 0;
            case "long": return 0L;
            case "short": return (short) 0;
            case "byte": return (byte) 0;
            case "boolean": return false;
            case "float": return 0f;
            case "double": return 0d;
            case "date": return new Date(0);
            default: return null;
        }
    }

    /** v converted to the Java type of a value column, or null when it does not fit. */
    static Object coerce(Object v, String type) {
        if (v == null) return null;
        if (v instanceof JsonElement) v = fromJson((JsonElement) v);
        if (v instanceof Number) {
            Number n = (Number) v;
            switch (type) {
                case "int": return n.intValue();
                case "long": return n.longValue();
                case "short": return n.shortValue();
                case "byte": return n.byteValue();
                case "float": return n.floatValue();
                case "double": return n.doubleValue();
                case "date": return new Date(n.longValue());
                case "string": return v.toString();
                default: return null;
            }
        }
        if (v instanceof String) return "string".equals(type) ? v : null;
        if (v instanceof Boolean) return "boolean".equals(type) ? v : null;
        if (v instanceof Date) return "date".equals(type) ? v : "long".equals(type) ? ((Date) v).getTime() : null;
        return null;
    }

    private static Object fromJson(JsonElement e) {
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsNumber();
        return p.getAsString();
    }

    private static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof Date) return new JsonPrimitive(((Date) v).getTime());
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object v) {
        if (v == null && f.getType().isPrimitive()) return;
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E newInstance(Class<E> c) {
        try {
            Constructor<E> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A Realm model needs a constructor without arguments: " + c.getName(), e);
        }
    }

    // ---- opening and closing

    private Store(RealmConfiguration config) { this.config = config; }

    static Store open(RealmConfiguration config) {
        synchronized (OPEN) {
            String key = config.file.getAbsolutePath();
            Store s = OPEN.get(key);
            if (s == null) {
                s = new Store(config);
                s.load();
                OPEN.put(key, s);
            }
            s.openCount++;
            s.local.get()[0]++;
            return s;
        }
    }

    void release() {
        synchronized (OPEN) {
            local.get()[0]--;
            if (--openCount == 0) {
                OPEN.remove(config.file.getAbsolutePath());
                closed = true;
            }
        }
    }

    static int localCount(RealmConfiguration config) {
        synchronized (OPEN) {
            Store s = OPEN.get(config.file.getAbsolutePath());
            return s == null ? 0 : s.local.get()[0];
        }
    }

    private void load() {
        File file = config.file;
        if (!file.exists()) {
            version = config.schemaVersion;
            commit();
            return;
        }
        try {
            committed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            read(committed);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        if (version > config.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                    + " is less than last set version " + version + ".");
        }
        if (version < config.schemaVersion) {
            if (config.migration == null) {
                throw new IllegalStateException("Migration is required: schema version " + version
                        + " to " + config.schemaVersion + " and no RealmMigration is set.");
            }
            config.migration.migrate(new DynamicRealm(this), version, config.schemaVersion);
            version = config.schemaVersion;
            commit();
        }
    }

    // ---- transactions

    void transaction(Runnable body) {
        lock.lock();
        txDepth++;
        try {
            body.run();
            if (txDepth == 1) commit();
        } catch (RuntimeException | Error e) {
            if (txDepth == 1) read(committed);
            throw e;
        } finally {
            txDepth--;
            lock.unlock();
        }
    }

    void checkWrite() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed.");
        if (!lock.isHeldByCurrentThread() || txDepth == 0) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private void commit() {
        adoptLinks();
        String json = write();
        try {
            File file = config.file;
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + config.file, e);
        }
        committed = json;
    }

    // ---- typed tables

    Table typed(Class<?> c) {
        Meta m = meta(c);
        Table t = tables.get(m.table);
        if (t == null) {
            t = new Table(m.table);
            tables.put(m.table, t);
        }
        if (t.type == c) return t;
        if (t.type != null) {
            throw new IllegalStateException("Table '" + m.table + "' is used by " + t.type.getName() + " and " + c.getName());
        }
        List<DynamicRealmObject> rows = t.rows;
        t.rows = null;
        t.type = c;
        t.objects = new ArrayList<>();
        t.fields.clear();
        t.fields.putAll(m.specs);
        t.primaryKey = m.primaryKey;
        List<RealmObject> made = new ArrayList<>();
        for (DynamicRealmObject row : rows) {
            RealmObject o = (RealmObject) newInstance(c);
            o.realmStore = this;
            o.realmRid = row.rid;
            byRid.put(row.rid, o);
            t.objects.add(o);
            made.add(o);
        }
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> values = rows.get(i).values;
            for (Map.Entry<String, Field> e : m.columns.entrySet()) {
                if (!values.containsKey(e.getKey())) continue;
                Object v = typedValue(values.get(e.getKey()), e.getValue());
                if (v != null || values.get(e.getKey()) == null) set(e.getValue(), made.get(i), v);
            }
        }
        return t;
    }

    private Object typedValue(Object v, Field f) {
        Class<?> c = f.getType();
        if (v == null) return null;
        if (RealmList.class.isAssignableFrom(c)) {
            Class<?> e = elementClass(f);
            RealmList<Object> out = new RealmList<>();
            for (Object x : (List<?>) v) {
                Object y = x instanceof DynamicRealmObject ? typedObject((DynamicRealmObject) x, e) : coerce(x, valueType(e) == null ? "string" : valueType(e));
                if (y != null) out.add(y);
            }
            return out;
        }
        if (v instanceof DynamicRealmObject) return typedObject((DynamicRealmObject) v, c);
        String type = valueType(c);
        return type == null ? null : coerce(v, type);
    }

    private Object typedObject(DynamicRealmObject row, Class<?> c) {
        Object cur = byRid.get(row.rid);
        if (cur instanceof DynamicRealmObject && RealmObject.class.isAssignableFrom(c)) {
            typed(c);
            cur = byRid.get(row.rid);
        }
        return cur instanceof RealmObject ? cur : null;
    }

    boolean isManaged(RealmObject o) { return o.realmStore == this && byRid.get(o.realmRid) == o; }

    private void manage(RealmObject o, Table t) {
        o.realmStore = this;
        o.realmRid = nextRid++;
        byRid.put(o.realmRid, o);
        t.objects.add(o);
    }

    RealmObject findByPk(Table t, Object pk) {
        Meta m = meta(t.type);
        for (RealmObject o : t.objects) {
            Object v = m.pk(o);
            if (Objects.equals(v, pk) || (v instanceof Number && pk instanceof Number && ((Number) v).longValue() == ((Number) pk).longValue())) return o;
        }
        return null;
    }

    /** copyToRealm / copyToRealmOrUpdate / insertOrUpdate: the managed object for o. */
    RealmObject copyIn(RealmObject o, boolean update, boolean top, IdentityHashMap<Object, Object> seen) {
        if (isManaged(o)) return o;
        Object done = seen.get(o);
        if (done != null) return (RealmObject) done;
        Table t = typed(o.getClass());
        Meta m = meta(o.getClass());
        RealmObject target = null;
        if (m.primaryKey != null) {
            target = findByPk(t, m.pk(o));
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + m.pk(o) + " in '" + m.table + "'.");
            }
        } else if (update && top) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + o.getClass().getName());
        }
        if (target == null) {
            target = (RealmObject) newInstance(o.getClass());
            manage(target, t);
        }
        seen.put(o, target);
        for (Field f : m.columns.values()) {
            Object v = get(f, o);
            if (v instanceof RealmObject) {
                v = copyIn((RealmObject) v, update, false, seen);
            } else if (v instanceof RealmList) {
                RealmList<Object> l = new RealmList<>();
                for (Object x : (RealmList<?>) v) l.add(x instanceof RealmObject ? copyIn((RealmObject) x, update, false, seen) : x);
                v = l;
            }
            set(f, target, v);
        }
        return target;
    }

    /** copyFromRealm: a detached deep copy. */
    static Object copyOut(Object o, IdentityHashMap<Object, Object> seen) {
        if (!(o instanceof RealmObject)) return o;
        Object done = seen.get(o);
        if (done != null) return done;
        Object copy = newInstance(o.getClass());
        seen.put(o, copy);
        for (Field f : meta(o.getClass()).columns.values()) {
            Object v = get(f, o);
            if (v instanceof RealmList) {
                RealmList<Object> l = new RealmList<>();
                for (Object x : (RealmList<?>) v) l.add(copyOut(x, seen));
                v = l;
            } else {
                v = copyOut(v, seen);
            }
            set(f, copy, v);
        }
        return copy;
    }

    void delete(RealmObject o) {
        checkWrite();
        if (!isManaged(o)) throw new IllegalStateException("Object is not managed by this Realm or was deleted.");
        List<RealmObject> list = tables.get(meta(o.getClass()).table).objects;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == o) {
                list.remove(i);
                break;
            }
        }
        byRid.remove(o.realmRid);
        o.realmDeleted = true;
    }

    /** Links from managed objects to objects set after the copy: those become managed too. */
    private void adoptLinks() {
        boolean again = true;
        while (again) {
            again = false;
            for (Table t : new ArrayList<>(tables.values())) {
                if (t.type == null) continue;
                Meta m = meta(t.type);
                for (int i = 0; i < t.objects.size(); i++) {
                    RealmObject o = t.objects.get(i);
                    for (Field f : m.columns.values()) {
                        Object v = get(f, o);
                        List<?> items = v instanceof RealmList ? (List<?>) v : java.util.Collections.singletonList(v);
                        for (Object x : items) {
                            if (x instanceof RealmObject && !((RealmObject) x).realmDeleted && !isManaged((RealmObject) x)) {
                                manage((RealmObject) x, typed(x.getClass()));
                                again = true;
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- dynamic rows

    DynamicRealmObject newRow(Table t) {
        DynamicRealmObject row = new DynamicRealmObject(this, t, nextRid++);
        for (Map.Entry<String, Spec> e : t.fields.entrySet()) {
            Spec s = e.getValue();
            row.values.put(e.getKey(), "list".equals(s.type) ? new RealmList<>() : s.required ? defaultValue(s.type) : null);
        }
        byRid.put(row.rid, row);
        t.rows.add(row);
        return row;
    }

    // ---- the file

    private String write() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", version);
        root.addProperty("nextRid", nextRid);
        JsonObject jt = new JsonObject();
        for (Table t : tables.values()) {
            JsonObject o = new JsonObject();
            if (t.primaryKey != null) o.addProperty("primaryKey", t.primaryKey);
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, Spec> e : t.fields.entrySet()) {
                Spec s = e.getValue();
                JsonObject f = new JsonObject();
                f.addProperty("type", s.type);
                if (s.target != null) f.addProperty("target", s.target);
                if (s.element != null) f.addProperty("element", s.element);
                if (s.required) f.addProperty("required", true);
                fields.add(e.getKey(), f);
            }
            o.add("fields", fields);
            JsonArray rows = new JsonArray();
            if (t.type == null) {
                for (DynamicRealmObject row : t.rows) rows.add(rowJson(row.rid, t, row.values::get));
            } else {
                Meta m = meta(t.type);
                for (RealmObject x : t.objects) rows.add(rowJson(x.realmRid, t, col -> get(m.columns.get(col), x)));
            }
            o.add("rows", rows);
            jt.add(t.name, o);
        }
        root.add("tables", jt);
        return root.toString();
    }

    private JsonObject rowJson(long rid, Table t, java.util.function.Function<String, Object> value) {
        JsonObject r = new JsonObject();
        r.addProperty("_rid", rid);
        for (Map.Entry<String, Spec> e : t.fields.entrySet()) {
            Object v = value.apply(e.getKey());
            if (v instanceof Collection) {
                JsonArray a = new JsonArray();
                for (Object x : (Collection<?>) v) {
                    Object ref = ref(x);
                    if (ref != null || !(x instanceof RealmObject || x instanceof DynamicRealmObject)) a.add(toJson(ref != null ? ref : x));
                }
                r.add(e.getKey(), a);
            } else if (v instanceof RealmObject || v instanceof DynamicRealmObject) {
                r.add(e.getKey(), toJson(ref(v)));
            } else {
                r.add(e.getKey(), toJson(v));
            }
        }
        return r;
    }

    /** The row id a link is stored as; null for a deleted object. */
    private Long ref(Object x) {
        if (x instanceof RealmObject) return isManaged((RealmObject) x) ? ((RealmObject) x).realmRid : null;
        if (x instanceof DynamicRealmObject) {
            long rid = ((DynamicRealmObject) x).rid;
            return byRid.containsKey(rid) ? rid : null;
        }
        return null;
    }

    /** Replaces the whole state by the JSON text (a file, or the last commit on a rollback). */
    private void read(String json) {
        tables.clear();
        byRid.clear();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        version = root.get("schemaVersion").getAsLong();
        nextRid = root.has("nextRid") ? root.get("nextRid").getAsLong() : 1;
        List<Object[]> links = new ArrayList<>();
        for (Map.Entry<String, JsonElement> te : root.getAsJsonObject("tables").entrySet()) {
            JsonObject o = te.getValue().getAsJsonObject();
            Table t = new Table(te.getKey());
            tables.put(t.name, t);
            if (o.has("primaryKey")) t.primaryKey = o.get("primaryKey").getAsString();
            for (Map.Entry<String, JsonElement> fe : o.getAsJsonObject("fields").entrySet()) {
                JsonObject f = fe.getValue().getAsJsonObject();
                Spec s = new Spec();
                s.type = f.get("type").getAsString();
                if (f.has("target")) s.target = f.get("target").getAsString();
                if (f.has("element")) s.element = f.get("element").getAsString();
                s.required = f.has("required") && f.get("required").getAsBoolean();
                t.fields.put(fe.getKey(), s);
            }
            for (JsonElement re : o.getAsJsonArray("rows")) {
                JsonObject r = re.getAsJsonObject();
                DynamicRealmObject row = new DynamicRealmObject(this, t, r.get("_rid").getAsLong());
                nextRid = Math.max(nextRid, row.rid + 1);
                byRid.put(row.rid, row);
                t.rows.add(row);
                for (Map.Entry<String, Spec> e : t.fields.entrySet()) {
                    JsonElement v = r.get(e.getKey());
                    Spec s = e.getValue();
                    if (v == null || v.isJsonNull()) {
                        row.values.put(e.getKey(), "list".equals(s.type) ? new RealmList<>() : null);
                    } else if (s.target != null) {
                        links.add(new Object[]{row, e.getKey(), v});
                    } else if ("list".equals(s.type)) {
                        RealmList<Object> l = new RealmList<>();
                        for (JsonElement x : v.getAsJsonArray()) l.add(coerce(x, s.element));
                        row.values.put(e.getKey(), l);
                    } else {
                        row.values.put(e.getKey(), coerce(v, s.type));
                    }
                }
            }
        }
        for (Object[] l : links) {
            DynamicRealmObject row = (DynamicRealmObject) l[0];
            JsonElement v = (JsonElement) l[2];
            if (v.isJsonArray()) {
                RealmList<Object> list = new RealmList<>();
                for (JsonElement x : v.getAsJsonArray()) {
                    Object target = x.isJsonNull() ? null : byRid.get(x.getAsLong());
                    if (target != null) list.add(target);
                }
                row.values.put((String) l[1], list);
            } else {
                row.values.put((String) l[1], byRid.get(v.getAsLong()));
            }
        }
    }
}
