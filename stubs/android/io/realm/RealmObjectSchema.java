// Stand-in for Realm Java's io.realm.RealmObjectSchema, used only inside migrations, which the
// in-memory store never runs.
package io.realm;

public abstract class RealmObjectSchema {
    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType);

    public abstract RealmObjectSchema transform(Function function);

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
