/*
 * Holds a fixed array of application names; its entry point does nothing.
 */
package com.rallavex;

public class CompareAir {

    public static final String[] apps = {"dws", "cip", "das", "asp", "bde", "afp", "arctic", "jobserver",
            "amg", "tse"};

    public static void main(String[] args) {
    }
}
