/*
 * Sample console program that greets, then prints each argument with its zero-based index.
 */
package com.example;

public class Main {
    public static void main(String[] args) {
        System.out.println("Hello from Java!");
        for (int i = 0; i < args.length; i++)
            System.out.println("argument " + i + ": " + args[i]);
    }
}
