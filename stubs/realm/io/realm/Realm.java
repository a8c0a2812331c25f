/*
 * Stand-in for Realm's Realm class, kept in memory for running under Robolectric. One store per
 * class loader: a map from model class to its stored objects in insertion order.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import io.realm.annotations.PrimaryKey;

@SuppressWarnings("unchecked")
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Every caller on every thread gets this one instance, unlike Realm, which gives each thread
     * its own.
     */
    private static final Realm INSTANCIA = new Realm();

    private final Map<Class<?>, ArrayList<Object>> tablas = new HashMap<>();
    /** Grows on every change, so RealmResults knows when to run its query again. */
    private long version;
    private boolean enTransaccion;

    private Realm() {
    }

    /**
     * Does nothing here, and getDefaultInstance works without it, whereas Realm needs init first.
     */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return INSTANCIA;
    }

    /** The store is shared and lives as long as its class loader, so closing releases nothing. */
    public void close() {
    }

    public <E> RealmQuery<E> where(Class<E> clase) {
        return new RealmQuery<>(this, clase);
    }

    /**
     * Never waits for another thread's transaction, unlike Realm, which blocks until that one
     * ends.
     */
    public synchronized void beginTransaction() {
        enTransaccion = true;
    }

    /**
     * Ends without checking that a transaction was begun, unlike Realm, which throws.
     */
    public synchronized void commitTransaction() {
        enTransaccion = false;
        version++;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Commits even when the transaction throws, so its changes stay, unlike Realm, which
            // cancels them.
            commitTransaction();
        }
    }

    public synchronized <E> E copyToRealmOrUpdate(E obj) {
        revisarTransaccion();
        ArrayList<Object> tabla = tabla(obj.getClass());
        if (tabla.stream().anyMatch(guardado -> guardado == obj)) {
            return obj;
        }
        Field llave = llave(obj.getClass());
        // A class with no primary key gets a new copy appended here, unlike Realm, which throws.
        if (llave != null) {
            Object valor = leer(llave, obj);
            for (Object guardado : tabla) {
                if (Objects.equals(valor, leer(llave, guardado))) {
                    // Updated in place, so references already handed out see the new values.
                    copiarCampos(obj, guardado);
                    return (E) guardado;
                }
            }
        }
        E copia = copiaProfunda(obj);
        tabla.add(copia);
        return copia;
    }

    public synchronized <E> E copyFromRealm(E obj) {
        return copiaProfunda(obj);
    }

    public synchronized void deleteAll() {
        revisarTransaccion();
        tablas.clear();
        version++;
    }

    synchronized long version() {
        return version;
    }

    /** A snapshot of the stored objects of the class, in insertion order. */
    synchronized <E> List<E> todos(Class<E> clase) {
        return new ArrayList<>((List<E>) tabla(clase));
    }

    synchronized void borrar(Class<?> clase, List<?> objetos) {
        revisarTransaccion();
        Set<Object> quitar = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        quitar.addAll(objetos);
        tabla(clase).removeIf(quitar::contains);
        version++;
    }

    private void revisarTransaccion() {
        if (!enTransaccion) {
            throw new IllegalStateException("Cambio a Realm fuera de una transacción");
        }
    }

    private ArrayList<Object> tabla(Class<?> clase) {
        return tablas.computeIfAbsent(clase, c -> new ArrayList<>());
    }

    private static Field llave(Class<?> clase) {
        for (Field f : campos(clase)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    /** Instance fields of the class and its superclasses, made accessible. */
    private static List<Field> campos(Class<?> clase) {
        List<Field> campos = new ArrayList<>();
        for (Class<?> c = clase; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    campos.add(f);
                }
            }
        }
        return campos;
    }

    /** Reads a field by name, walking superclasses; used by RealmQuery. */
    static Object leerCampo(Object obj, String nombre) {
        for (Field f : campos(obj.getClass())) {
            if (f.getName().equals(nombre)) {
                return leer(f, obj);
            }
        }
        throw new IllegalArgumentException("Campo inexistente: " + nombre + " en " + obj.getClass().getName());
    }

    private static Object leer(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E copiaProfunda(E obj) {
        try {
            Constructor<?> constructor = obj.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copia = (E) constructor.newInstance();
            copiarCampos(obj, copia);
            return copia;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies every field of origen into destino, deep-copying RealmLists and RealmObjects. */
    private static void copiarCampos(Object origen, Object destino) {
        for (Field f : campos(origen.getClass())) {
            try {
                f.set(destino, copiarValor(f.get(origen)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object copiarValor(Object valor) {
        if (valor instanceof RealmList) {
            RealmList<Object> lista = new RealmList<>();
            for (Object elemento : (RealmList<?>) valor) {
                lista.add(copiarValor(elemento));
            }
            return lista;
        }
        return valor instanceof RealmObject ? copiaProfunda(valor) : valor;
    }
}
