package com.ixtetra.qbackup.validation;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Text that does not parse as a path on this platform is invalid.
 */
public class AbsolutePathValidator implements ConstraintValidator<AbsolutePath, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Paths.get("") would give an empty, non-absolute path, so empty text is let through here
        // to match the annotation's rule.
        if (value == null || value.isEmpty()) {
            return true;
        }
        try {
            // The result depends on the platform: "/data" is absolute on Unix but not on Windows,
            // which needs a drive or UNC root.
            return Paths.get(value).isAbsolute();
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
