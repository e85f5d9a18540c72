// Stand-in for Realm Java (io.realm.RealmObjectSchema): the columns of one table of a store and its rows, as
// a migration edits them. A new column holds null in existing rows, or the type's default when required.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {
    private final Store store;
    private final Store.Table table;

    RealmObjectSchema(Store store, Store.Table table) {
        this.store = store;
        this.table = table;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public String getClassName() { return table.name; }

    public Set<String> getFieldNames() { return new LinkedHashSet<>(table.fields.keySet()); }

    public boolean hasField(String fieldName) { return table.fields.containsKey(fieldName); }

    private RealmObjectSchema add(String fieldName, Store.Spec spec) {
        if (table.rows == null) throw new IllegalStateException("Typed tables are not edited: " + table.name);
        if (hasField(fieldName)) throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        table.fields.put(fieldName, spec);
        for (DynamicRealmObject row : table.rows) {
            row.values.put(fieldName, "list".equals(spec.type) ? new RealmList<>() : spec.required ? Store.defaultValue(spec.type) : null);
        }
        return this;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Store.Spec s = new Store.Spec();
        s.type = Store.valueType(fieldType);
        if (s.type == null) throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        s.required = fieldType.isPrimitive();
        for (FieldAttribute a : attributes) {
            if (a == FieldAttribute.REQUIRED) s.required = true;
            if (a == FieldAttribute.PRIMARY_KEY) {
                if (table.primaryKey != null) throw new IllegalStateException("A primary key is already defined for " + table.name);
                table.primaryKey = fieldName;
            }
        }
        return add(fieldName, s);
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        Store.Spec s = new Store.Spec();
        s.type = "list";
        s.element = Store.valueType(primitiveType);
        if (s.element == null) throw new IllegalArgumentException("Realm doesn't support primitive lists of this type: " + primitiveType);
        return add(fieldName, s);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        if (objectSchema == null) throw new IllegalArgumentException("Non-null 'objectSchema' required.");
        Store.Spec s = new Store.Spec();
        s.type = "list";
        s.target = objectSchema.table.name;
        return add(fieldName, s);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        if (objectSchema == null) throw new IllegalArgumentException("Non-null 'objectSchema' required.");
        Store.Spec s = new Store.Spec();
        s.type = "object";
        s.target = objectSchema.table.name;
        return add(fieldName, s);
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        if (!hasField(currentFieldName)) throw new IllegalArgumentException("Field '" + currentFieldName + "' does not exist on '" + table.name + "'.");
        if (hasField(newFieldName)) throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + newFieldName);
        Map<String, Store.Spec> fields = new LinkedHashMap<>(table.fields);
        table.fields.clear();
        fields.forEach((k, v) -> table.fields.put(k.equals(currentFieldName) ? newFieldName : k, v));
        if (currentFieldName.equals(table.primaryKey)) table.primaryKey = newFieldName;
        for (DynamicRealmObject row : table.rows) row.values.put(newFieldName, row.values.remove(currentFieldName));
        return this;
    }

    /** Required: null values become the type's default. */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        Store.Spec s = table.fields.get(fieldName);
        if (s == null) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist on '" + table.name + "'.");
        if (s.target != null || "list".equals(s.type)) return this;
        s.required = required;
        if (required) {
            for (DynamicRealmObject row : table.rows) {
                if (row.values.get(fieldName) == null) row.values.put(fieldName, Store.defaultValue(s.type));
            }
        }
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) { return setRequired(fieldName, !nullable); }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : new ArrayList<>(table.rows)) function.apply(row);
        return this;
    }
}
