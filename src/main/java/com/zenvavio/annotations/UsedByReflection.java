package com.zenvavio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Use this annotation to mark methods, fields and constructors that are used by reflection at runtime.
 *
 * Automated code tools cannot detect these usages properly and as a result may give 'unused' warnings or style warnings - worse they may
 * delete the code, since it appears unused.
 *
 * So ... use it where your IDE or tool (findbugs etc) complains about unused members which are referred to by reflection at runtime.
 *
 * Specify a '@value' for this annotation to document the usage. Note that the @value can be
 * omitted for convenience but use with care and consider providing a comment with
 * the annotation (since annotation values cannot be made mandatory) to explain its purpose.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface UsedByReflection {
    // The retention is RUNTIME, so this value can be read back through reflection. It may also be
    // used on fields and constructors as well as on methods.
    String value() default "";                              // Use to document usage
    // An empty array is the default, and it places no restriction on which classes make the calls.
    Class[] fromClasses() default {};                       // When restricted to specific client classes only
}
