package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.util.Strings;
import com.ixtetra.qbackup.util.Validators;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Binds controls to the JavaBean properties of a config object. Binding loads the property into
 * the control; from then on every change of the control is written to the bean and the change
 * callback runs. Validation covers only the bound properties, in binding order.
 *
 * @param <T> the bean type
 */
public class BeanBinder<T>
{
    private final T bean;
    private final Map<String, PropertyDescriptor> descriptors = new HashMap<>();
    private final List<String> boundProperties = new ArrayList<>();
    /**
     * May stay null; writes to the bean still happen, just without a callback.
     */
    private Runnable onChange;

    public BeanBinder(T bean)
    {
        this.bean = bean;
        try {
            // The list includes "class" from getClass(). It has no write method, so descriptor()
            // rejects binding it.
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                descriptors.put(descriptor.getName(), descriptor);
            }
        }
        catch (IntrospectionException e) {
            // Rethrown unchecked so that creating a binder needs no checked exception handling.
            throw new IllegalArgumentException(e);
        }
    }

    public T getBean()
    {
        return bean;
    }

    /**
     * Replaces the callback set before; it runs after each write to the bean.
     */
    public void setOnChange(Runnable onChange)
    {
        this.onChange = onChange;
    }

    public void bindTextField(TextField field, String property)
    {
        bindStringProperty(field.textProperty(), property);
    }

    public void bindStringProperty(StringProperty value, String property)
    {
        this.<String, String>bind(value, property, Function.identity(), Function.identity());
    }

    /**
     * For int properties; text that is not an integer is not written, so the bean keeps its last
     * number.
     */
    public void bindIntegerField(TextField field, String property)
    {
        // Only a primitive int skips a null result in bind; a boxed Integer property is set to
        // null when toModel yields null.
        this.<String, Integer>bind(field.textProperty(), property,
            number -> number == null ? null : String.valueOf(number), Strings::parseInteger);
    }

    public void bindCheckBox(CheckBox checkBox, String property)
    {
        // A null Boolean shows as unchecked; the first toggle then writes true or false, never
        // null.
        this.<Boolean, Boolean>bind(checkBox.selectedProperty(), property,
            value -> Boolean.TRUE.equals(value), Function.identity());
    }

    /**
     * @param toView  maps the property value to the combo box value
     * @param toModel maps the combo box value to the property value
     */
    public <V, P> void bindComboBox(ComboBox<V> comboBox, String property, Function<P, V> toView, Function<V, P> toModel)
    {
        bind(comboBox.valueProperty(), property, toView, toModel);
    }

    /**
     * The listener is added before the value is loaded, so loading a value that differs from the
     * control's initial one already goes through toModel and the callback; StoragePane relies on
     * this to show the form of the stored storage type.
     */
    @SuppressWarnings("unchecked")
    private <V, P> void bind(Property<V> control, String property, Function<P, V> toView, Function<V, P> toModel)
    {
        PropertyDescriptor descriptor = descriptor(property);
        // The descriptor is looked up first, so an unknown property throws before it is recorded.
        // Binding the same property twice lists it twice.
        boundProperties.add(property);
        control.addListener((observable, oldValue, newValue) -> {
            P value = toModel.apply(newValue);
            // A primitive property cannot take null; it keeps its value.
            if (value == null && descriptor.getPropertyType().isPrimitive()) {
                return;
            }
            write(descriptor, value);
            if (onChange != null) {
                onChange.run();
            }
        });
        // The cast is unchecked, so a mismatch between P and the property type surfaces as a
        // ClassCastException in toView. A value equal to the control's current one fires no
        // change, so nothing is written and the callback does not run.
        control.setValue(toView.apply((P) read(descriptor)));
    }

    /**
     * The message of the first bound property, in binding order, whose value breaks a constraint;
     * null when all are valid.
     */
    public String getValidationMessage()
    {
        String property = Validators.firstInvalidProperty(bean, boundProperties);
        if (property == null) {
            return null;
        }
        // The message is computed again from the property's current value, not taken from the
        // check above.
        return Validators.validateValue(bean.getClass(), property, read(descriptor(property)));
    }

    private PropertyDescriptor descriptor(String property)
    {
        PropertyDescriptor descriptor = descriptors.get(property);
        // Both accessors are required, because binding reads once and then writes on every change.
        if (descriptor == null || descriptor.getReadMethod() == null || descriptor.getWriteMethod() == null) {
            throw new IllegalArgumentException(bean.getClass().getName() + " has no read and write property " + property);
        }
        return descriptor;
    }

    private Object read(PropertyDescriptor descriptor)
    {
        try {
            return descriptor.getReadMethod().invoke(bean);
        }
        catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(PropertyDescriptor descriptor, Object value)
    {
        try {
            descriptor.getWriteMethod().invoke(bean, value);
        }
        catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
