package com.ixtetra.qbackup.util;

import com.ixtetra.qbackup.resources.I18n;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.MessageInterpolator;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * Bean Validation of config objects. The {serialize.*} message templates are looked up in the
 * I18n validation bundles: ValidationMessagesCli for beanMessage, ValidationMessages for the
 * rest. ParameterMessageInterpolator then fills in constraint attributes such as {min}; there is
 * no EL on the class path. Violations are sorted by property path, so the first one is stable.
 * Every method returns null when nothing is violated.
 */
public final class Validators {
    /**
     * matches() tests the whole template, so only a template that is exactly one {serialize.*} key
     * gets the bundle text. A key inside longer text is left to ParameterMessageInterpolator.
     */
    private static final Pattern BUNDLE_KEY = Pattern.compile("\\{(serialize\\.[^{}]+)\\}");
    /**
     * Ties on one path fall back to the template, so the order is total. Class-level violations
     * have an empty path and sort first.
     */
    private static final Comparator<ConstraintViolation<?>> BY_PATH = Comparator
            .comparing((ConstraintViolation<?> v) -> v.getPropertyPath().toString())
            .thenComparing(ConstraintViolation::getMessageTemplate);

    /**
     * Must stay above validator and cliValidator: static fields initialise in textual order, and
     * createValidator reads factory.
     */
    private static final ValidatorFactory factory = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory();
    private static final Validator validator = createValidator(I18n.validationMessagesBundle);
    private static final Validator cliValidator = createValidator(I18n.validationMessagesCliBundle);

    private Validators() {
    }

    /**
     * Message of the first violation, with the command-line wording.
     */
    public static String beanMessage(Object bean) {
        return firstMessage(cliValidator.validate(bean));
    }

    /**
     * Message of the first violation, with the window wording.
     */
    public static String validationMessage(Object bean) {
        return firstMessage(validator.validate(bean));
    }

    /**
     * Checks the given properties in list order and returns the property path of the first
     * violation found (not its message).
     */
    public static String firstInvalidProperty(Object bean, List<String> properties) {
        for (String property : properties) {
            // Only this property's constraints run, so a violation elsewhere on the bean never
            // ends the loop.
            ConstraintViolation<?> violation = first(validator.validateProperty(bean, property));
            if (violation != null) {
                return violation.getPropertyPath().toString();
            }
        }
        return null;
    }

    /**
     * Message of the first violation that value would cause as the given property of type.
     */
    public static <T> String validateValue(Class<T> type, String property, Object value) {
        return firstMessage(validator.validateValue(type, property, value));
    }

    private static String firstMessage(Set<? extends ConstraintViolation<?>> violations) {
        ConstraintViolation<?> violation = first(violations);
        return violation == null ? null : violation.getMessage();
    }

    private static ConstraintViolation<?> first(Collection<? extends ConstraintViolation<?>> violations) {
        return violations.stream().min(BY_PATH).orElse(null);
    }

    private static Validator createValidator(ResourceBundle bundle) {
        // Both validators share the factory's configuration and differ only in the interpolator.
        return factory.usingContext().messageInterpolator(new BundleInterpolator(bundle)).getValidator();
    }

    /**
     * Replaces a template that is a single {serialize.*} key with the bundle text, then lets
     * ParameterMessageInterpolator fill in the parameters.
     */
    private static final class BundleInterpolator implements MessageInterpolator {
        private final ResourceBundle bundle;
        private final MessageInterpolator parameters = new ParameterMessageInterpolator();

        BundleInterpolator(ResourceBundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public String interpolate(String template, Context context) {
            // Without a locale the JVM default is used; the bundle stays the same either way.
            return interpolate(template, context, Locale.getDefault());
        }

        @Override
        public String interpolate(String template, Context context, Locale locale) {
            Matcher matcher = BUNDLE_KEY.matcher(template);
            String message = matcher.matches() ? I18n.getString(bundle, matcher.group(1)) : template;
            return parameters.interpolate(message, context, locale);
        }
    }
}
