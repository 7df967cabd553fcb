/*
 * Holds one method that prints a fixed greeting to standard output.
 */
package com.bravevex.rmsis.model;

/**
 * Hello world!
 */
public class App {
    public void hello() {
        System.out.println("Hello World!");
    }
}
