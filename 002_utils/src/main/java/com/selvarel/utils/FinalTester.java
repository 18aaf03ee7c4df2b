/*
 * Declares an entry point whose main method does nothing when run.
 */
package com.selvarel.utils;

public class FinalTester {

    public static void main(String args[]) throws Exception {
    }
}
