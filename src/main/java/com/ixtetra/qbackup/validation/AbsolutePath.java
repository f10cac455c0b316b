package com.ixtetra.qbackup.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be an absolute path on this platform. Null and empty values pass;
 * pair with @NotEmpty to require a value.
 */
@Documented
@Constraint(validatedBy = AbsolutePathValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AbsolutePath {
    // Plain text rather than a {serialize.*} key, so the bundle lookup leaves it as is unless a
    // usage sets its own message.
    String message() default "must be an absolute path";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
