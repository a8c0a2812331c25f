/*
 * Stand-in for Realm's RealmQuery, kept in memory for running under Robolectric. Conditions are
 * ANDed by default; or() starts a new AND-chain in the current group, so AND binds tighter than
 * OR. Each group (the whole query or a beginGroup/endGroup) is an OR of AND-chains.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RealmQuery<E> {

    final Realm realm;
    final Class<E> clase;
    /** Open groups; each is a list of AND-chains joined by OR. */
    private final Deque<List<List<Predicate<Object>>>> grupos = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clase) {
        this.realm = realm;
        this.clase = clase;
        grupos.push(nuevoGrupo());
    }

    private static List<List<Predicate<Object>>> nuevoGrupo() {
        List<List<Predicate<Object>>> grupo = new ArrayList<>();
        grupo.add(new ArrayList<Predicate<Object>>());
        return grupo;
    }

    private RealmQuery<E> agregar(Predicate<Object> c) {
        List<List<Predicate<Object>>> grupo = grupos.peek();
        grupo.get(grupo.size() - 1).add(c);
        return this;
    }

    private static boolean evaluar(List<List<Predicate<Object>>> grupo, Object obj) {
        return grupo.stream().anyMatch(cadena -> cadena.stream().allMatch(c -> c.test(obj)));
    }

    public RealmQuery<E> equalTo(String campo, String valor) {
        return igual(campo, valor, true);
    }

    public RealmQuery<E> equalTo(String campo, Integer valor) {
        return igual(campo, valor, true);
    }

    public RealmQuery<E> notEqualTo(String campo, String valor) {
        return igual(campo, valor, false);
    }

    private RealmQuery<E> igual(String campo, Object valor, boolean esIgual) {
        return agregar(obj -> Objects.equals(valor, Realm.leerCampo(obj, campo)) == esIgual);
    }

    public RealmQuery<E> contains(String campo, String texto, Case casing) {
        return agregar(obj -> {
            Object valor = Realm.leerCampo(obj, campo);
            if (valor == null || casing == Case.SENSITIVE) {
                return valor != null && valor.toString().contains(texto);
            }
            return valor.toString().toLowerCase(Locale.ROOT).contains(texto.toLowerCase(Locale.ROOT));
        });
    }

    public RealmQuery<E> beginGroup() {
        grupos.push(nuevoGrupo());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> grupo = grupos.pop();
        return agregar(obj -> evaluar(grupo, obj));
    }

    public RealmQuery<E> or() {
        grupos.peek().add(new ArrayList<Predicate<Object>>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Runs the query now over the stored objects, keeping their insertion order. */
    List<E> ejecutar() {
        return realm.todos(clase).stream().filter(obj -> evaluar(grupos.getLast(), obj))
                .collect(Collectors.toList());
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> filas = ejecutar();
        return filas.isEmpty() ? null : filas.get(0);
    }

    public Number max(String campo) {
        Number max = null;
        for (E obj : ejecutar()) {
            Number valor = (Number) Realm.leerCampo(obj, campo);
            if (valor != null && (max == null || valor.doubleValue() > max.doubleValue())) {
                max = valor;
            }
        }
        return max;
    }
}
