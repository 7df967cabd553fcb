package com.bravevex.service;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for generic CRUD operations shared by all managers
 *
 */
public interface GenericManager<T, PK extends Serializable> {

    /**
     * PK is the type of each entity's id and must be Serializable.
     */
    List<T> getAll();

    T get(PK id);

    T save(T object);

    void remove(PK id);

    List<T> search(String searchTerm, Class refClass);
}
