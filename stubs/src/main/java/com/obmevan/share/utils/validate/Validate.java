// Replaces the com.obmevan validation utilities for the values that the project checks.
package com.obmevan.share.utils.validate;

import java.io.File;

public class Validate {

    public static boolean isValid(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isValid(Object[] values) {
        return values != null && values.length > 0;
    }

    public static boolean isValid(File file) {
        return file != null && file.exists();
    }
}
