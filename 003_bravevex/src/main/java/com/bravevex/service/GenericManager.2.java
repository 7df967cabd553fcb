package com.bravevex.service;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for generic CRUD operations shared by all managers
 *
 */ 
public interface GenericManager <T, PK extends Serializable> {

    public List<T> getAll();
    public T get(PK id);
    public T save(T object);
    public void remove(PK id);

    public List<T> search(String searchTerm, Class clazz);
}
